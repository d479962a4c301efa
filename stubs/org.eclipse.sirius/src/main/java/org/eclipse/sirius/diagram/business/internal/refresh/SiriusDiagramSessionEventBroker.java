/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.diagram.business.internal.refresh;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.sirius.business.api.session.Session;

/** One broker per session. */
public final class SiriusDiagramSessionEventBroker {
	private static final Map<Session, SiriusDiagramSessionEventBroker> BROKERS = new WeakHashMap<>();

	private final Session session;

	private SiriusDiagramSessionEventBroker(Session session) {
		this.session = session;
	}

	public static synchronized SiriusDiagramSessionEventBroker getInstance(Session session) {
		return BROKERS.computeIfAbsent(session, SiriusDiagramSessionEventBroker::new);
	}

	public Session getSession() {
		return session;
	}
}
