/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.diagram.sequence;

import org.eclipse.sirius.diagram.DSemanticDiagram;

public interface SequenceDDiagram extends DSemanticDiagram {
}
