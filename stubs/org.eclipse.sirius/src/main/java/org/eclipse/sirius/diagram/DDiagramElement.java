/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.diagram;

import org.eclipse.sirius.viewpoint.DRepresentationElement;

public interface DDiagramElement extends DRepresentationElement {
}
