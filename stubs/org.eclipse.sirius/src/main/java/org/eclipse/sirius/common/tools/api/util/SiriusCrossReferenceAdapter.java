/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.common.tools.api.util;

public interface SiriusCrossReferenceAdapter {
	void disableResolveProxy();

	void enableResolveProxy();
}
