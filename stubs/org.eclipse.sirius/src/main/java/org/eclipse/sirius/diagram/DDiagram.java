/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.diagram;

import org.eclipse.emf.common.util.EList;
import org.eclipse.sirius.diagram.description.DiagramDescription;
import org.eclipse.sirius.viewpoint.DRepresentation;

public interface DDiagram extends DRepresentation {
	DiagramDescription getDescription();

	void setDescription(DiagramDescription description);

	EList<DDiagramElement> getOwnedDiagramElements();
}
