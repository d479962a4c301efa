/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.diagram;

import org.eclipse.sirius.viewpoint.DSemanticDecorator;

public interface DSemanticDiagram extends DDiagram, DSemanticDecorator {
}
