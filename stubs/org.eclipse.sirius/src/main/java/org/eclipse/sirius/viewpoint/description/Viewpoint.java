/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.viewpoint.description;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface Viewpoint extends EObject {
	String getName();

	void setName(String name);

	EList<RepresentationDescription> getOwnedRepresentations();
}
