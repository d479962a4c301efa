/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.diagram.description;

import org.eclipse.sirius.viewpoint.description.RepresentationDescription;

public interface DiagramDescription extends RepresentationDescription {
}
