/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.diagram.sequence.description;

import org.eclipse.sirius.diagram.description.DiagramDescription;

public interface SequenceDiagramDescription extends DiagramDescription {
}
