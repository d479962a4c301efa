/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.viewpoint;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface DRepresentationElement extends IdentifiedElement, DSemanticDecorator {
	String getName();

	void setName(String name);

	EList<EObject> getSemanticElements();
}
