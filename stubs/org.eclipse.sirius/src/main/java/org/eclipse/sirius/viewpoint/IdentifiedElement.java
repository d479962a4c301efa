/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.viewpoint;

import org.eclipse.emf.ecore.EObject;

public interface IdentifiedElement extends EObject {
	String getUid();

	void setUid(String uid);
}
