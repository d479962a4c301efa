/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.viewpoint;

import org.eclipse.emf.ecore.EObject;

public interface DAnalysisCustomData extends EObject {
	String getKey();

	void setKey(String key);

	EObject getData();

	void setData(EObject data);
}
