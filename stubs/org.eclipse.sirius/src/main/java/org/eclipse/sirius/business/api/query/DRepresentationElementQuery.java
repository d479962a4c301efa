/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.api.query;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.sirius.viewpoint.DRepresentation;
import org.eclipse.sirius.viewpoint.DRepresentationElement;

public class DRepresentationElementQuery {
	private final DRepresentationElement element;

	public DRepresentationElementQuery(DRepresentationElement element) {
		this.element = element;
	}

	public DRepresentation getParentRepresentation() {
		EObject current = element;
		while (current != null && !(current instanceof DRepresentation)) {
			current = current.eContainer();
		}
		return (DRepresentation) current;
	}
}
