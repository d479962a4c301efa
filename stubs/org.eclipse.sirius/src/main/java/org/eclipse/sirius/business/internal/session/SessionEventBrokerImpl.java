/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.internal.session;

import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListenerImpl;
import org.eclipse.sirius.business.api.query.SiriusReferenceFinder;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.SessionEventBroker;
import org.eclipse.sirius.business.internal.session.danalysis.SiriusReferenceFinderImpl;

/** Post-commit listener of a session: forgets what the reference finder cached. */
public class SessionEventBrokerImpl extends ResourceSetListenerImpl implements SessionEventBroker {
	private Session session;

	public SessionEventBrokerImpl(Session session) {
		this.session = session;
	}

	@Override
	public boolean isPostcommitOnly() {
		return true;
	}

	@Override
	public void resourceSetChanged(ResourceSetChangeEvent event) {
		// Clearing the reference finder's cache is this broker's only reaction to a commit, while
		// Sirius's broker also runs model change triggers.
		if (session != null) {
			SiriusReferenceFinder finder = session.getSiriusReferenceFinder();
			if (finder instanceof SiriusReferenceFinderImpl) {
				((SiriusReferenceFinderImpl) finder).clearCache();
			}
		}
	}

	public void dispose() {
		session = null;
	}
}
