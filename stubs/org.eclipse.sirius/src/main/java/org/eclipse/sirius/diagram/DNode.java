/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.diagram;

import org.eclipse.emf.ecore.EObject;

public interface DNode extends DDiagramElement, EdgeTarget {
	EObject getOwnedStyle();

	void setOwnedStyle(EObject style);
}
