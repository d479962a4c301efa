/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.api.session.factory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.internal.session.SessionFactoryImpl;

/** Creates (not opens) the session of a representations file. Contributed through org.eclipse.sirius.sessionFactory (element sessionFactory, attribute class). */
public interface SessionFactory {
	SessionFactory INSTANCE = SessionFactoryImpl.contributedOrDefault();

	Session createSession(URI sessionResourceURI, IProgressMonitor monitor) throws CoreException;
}
