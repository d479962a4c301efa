/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.api.session;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.sirius.business.api.session.factory.SessionFactory;

/** Creates the representations file (an empty DAnalysis) if it does not exist, opens a session on it and saves it. */
public class DefaultLocalSessionCreationOperation {
	private final URI sessionResourceURI;

	private final IProgressMonitor monitor;

	private Session session;

	public DefaultLocalSessionCreationOperation(URI sessionResourceURI, IProgressMonitor monitor) {
		this.sessionResourceURI = sessionResourceURI;
		this.monitor = monitor != null ? monitor : new NullProgressMonitor();
	}

	public void execute() throws CoreException {
		session = SessionFactory.INSTANCE.createSession(sessionResourceURI, monitor);
		if (session != null) {
			session.open(monitor);
			session.save(monitor);
		}
	}

	public Session getCreatedSession() {
		return session;
	}
}
