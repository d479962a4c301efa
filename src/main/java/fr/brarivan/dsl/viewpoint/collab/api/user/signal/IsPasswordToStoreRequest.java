/*
 * Sends a repository name to the server and returns the server's one-boolean reply saying whether
 * that repository's user password is to be stored. The net4j base class calls requesting to write
 * the request, then confirming to read the reply.
 */
package fr.brarivan.dsl.viewpoint.collab.api.user.signal;

import fr.brarivan.dsl.viewpoint.collab.api.protocol.CollabClientProtocol;

import org.eclipse.net4j.signal.RequestWithConfirmation;
import org.eclipse.net4j.util.io.ExtendedDataInputStream;
import org.eclipse.net4j.util.io.ExtendedDataOutputStream;

/**
 * Client-side request asking the server whether the user password of the given repository is to be
 * stored.
 * 
 */
public class IsPasswordToStoreRequest extends RequestWithConfirmation<Boolean> {

	String repositoryName;

	public IsPasswordToStoreRequest(CollabClientProtocol protocol,
			String repositoryName) {
		// Signal id 201 is what the protocol uses to dispatch this request to its handler.
		super(protocol, (short) 201);
		this.repositoryName = repositoryName;
	}

	@Override
	protected void requesting(ExtendedDataOutputStream out) throws Exception {
		out.writeString(repositoryName);

	}

	@Override
	protected Boolean confirming(ExtendedDataInputStream in) throws Exception {
		// Reads exactly one boolean, matching the single string written in requesting.
		return in.readBoolean();
	}

}
