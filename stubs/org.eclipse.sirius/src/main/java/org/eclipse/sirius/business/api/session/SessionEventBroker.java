/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.api.session;

public interface SessionEventBroker {
	void dispose();
}
