/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.ui.business.api.session;

import org.eclipse.sirius.business.api.session.Session;

public interface IEditingSession {
	Session getSession();

	void close();
}
