/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.api.session;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.sirius.business.internal.session.SessionManagerImpl;

public interface SessionManager {
	SessionManager INSTANCE = new SessionManagerImpl();

	void add(Session session);

	void remove(Session session);

	Collection<Session> getSessions();

	Session getSession(EObject semanticElement);

	Session getExistingSession(URI sessionResourceURI);

	Session getSession(URI sessionResourceURI, IProgressMonitor monitor);
}
