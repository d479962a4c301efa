/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.diagram.business.api.query;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.sirius.diagram.DDiagram;
import org.eclipse.sirius.ext.base.Option;
import org.eclipse.sirius.viewpoint.DRepresentation;

public class EObjectQuery {
	private final EObject eObject;

	public EObjectQuery(EObject eObject) {
		this.eObject = eObject;
	}

	/** The representation containing the object (or the object itself). */
	public Option<DRepresentation> getRepresentation() {
		EObject current = eObject;
		while (current != null && !(current instanceof DRepresentation)) {
			current = current.eContainer();
		}
		return Option.of((DRepresentation) current);
	}

	public Option<DDiagram> getParentDiagram() {
		Option<DRepresentation> representation = getRepresentation();
		return representation.some() && representation.get() instanceof DDiagram ? Option.newSome((DDiagram) representation.get()) : Option.<DDiagram> newNone();
	}
}
