package fr.brarivan.dsl.viewpoint.collab.internal.signal;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.api.protocol.CollabClientProtocol;
import fr.brarivan.dsl.viewpoint.collab.common.user.protocol.OpenIDAuthenticationInfo;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.net4j.channel.ChannelException;
import org.eclipse.net4j.connector.IConnector;

/**
 * Helper class: This will call the OpenIDConnect protocol.
 *
 */
public class OpenIDConnectProtocolHelper {

	IConnector connector;
	String repositoryName;

	/**
	 * Creates the helper.
	 * 
	 * @param connector The connector.
	 * @param repositoryName The repository name.
	 */
	public OpenIDConnectProtocolHelper(IConnector connector, String repositoryName) {
		this.connector = connector;
		this.repositoryName = repositoryName;
	}

	/**
	 * Sends the GetOpenIDAuthenticationInfoRequest, returns back the OpenIDAuthenticationInfo received
	 * as a response.
	 * <p>If something goes wrong the result will be 'disabled'.</p>
	 * 
	 * @return the OpenIDAuthenticationInfo.
	 */
	public OpenIDAuthenticationInfo getOpenIDAuthenticationInfo() {
		// Starts as disabled so that any failure below still returns a usable value instead of
		// null.
		OpenIDAuthenticationInfo result = OpenIDAuthenticationInfo.disabled();
		try {
			// A new protocol instance is built on the connector for each call.
			CollabClientProtocol ccp = new CollabClientProtocol(this.connector);
			GetOpenIDAuthenticationInfoRequest getOpenIDAuthenticationInfoRequest = new GetOpenIDAuthenticationInfoRequest(ccp, repositoryName);
			result = getOpenIDAuthenticationInfoRequest.send();
		} catch (ChannelException e) {
			// Channel failures are logged only for debug, as they mean the server side cannot
			// answer; the disabled result is kept.
			CDOSiriusActivator.getDefault().logForDebug(e.getMessage(), e);
		} catch (Exception e) {
			// Any other failure is logged as an error but still yields the disabled result.
			CDOSiriusActivator.getDefault().log(IStatus.ERROR, e.getMessage(), e);
		}
		return result;
	}

}
