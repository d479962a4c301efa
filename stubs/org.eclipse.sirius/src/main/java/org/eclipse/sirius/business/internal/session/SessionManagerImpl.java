/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.internal.session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.SessionManager;
import org.eclipse.sirius.business.api.session.factory.SessionFactory;
import org.eclipse.sirius.tools.api.SiriusPlugin;

/** The open sessions; sessions add themselves when they open and remove themselves when they close. */
public class SessionManagerImpl implements SessionManager {
	private final List<Session> sessions = new CopyOnWriteArrayList<>();

	public void add(Session session) {
		if (session != null && !sessions.contains(session)) {
			sessions.add(session);
		}
	}

	public void remove(Session session) {
		sessions.remove(session);
	}

	public Collection<Session> getSessions() {
		return new ArrayList<>(sessions);
	}

	public Session getSession(EObject semanticElement) {
		Resource resource = semanticElement == null ? null : semanticElement.eResource();
		if (resource == null) {
			return null;
		}
		for (Session session : sessions) {
			if (session.getTransactionalEditingDomain() != null
					&& session.getTransactionalEditingDomain().getResourceSet() == resource.getResourceSet()) {
				return session;
			}
		}
		for (Session session : sessions) {
			if (session.getSemanticResources().contains(resource) || session.getAllSessionResources().contains(resource)) {
				return session;
			}
		}
		return null;
	}

	public Session getExistingSession(URI sessionResourceURI) {
		if (sessionResourceURI == null) {
			return null;
		}
		for (Session session : sessions) {
			Resource resource = session.getSessionResource();
			if (resource != null && sessionResourceURI.equals(resource.getURI())) {
				return session;
			}
		}
		return null;
	}

	public Session getSession(URI sessionResourceURI, IProgressMonitor monitor) {
		Session session = getExistingSession(sessionResourceURI);
		if (session == null) {
			try {
				session = SessionFactory.INSTANCE.createSession(sessionResourceURI, monitor);
				session.open(monitor);
			} catch (CoreException e) {
				SiriusPlugin.getDefault().error(e.getMessage(), e);
				session = null;
			}
		}
		return session;
	}
}
