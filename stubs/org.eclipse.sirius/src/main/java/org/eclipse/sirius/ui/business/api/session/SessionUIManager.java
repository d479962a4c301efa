/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.ui.business.api.session;

import org.eclipse.sirius.business.api.session.Session;

/** Headless: no session is ever open in an editor. */
public interface SessionUIManager {
	SessionUIManager INSTANCE = session -> null;

	IEditingSession getUISession(Session session);
}
