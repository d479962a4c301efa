/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.diagram;

import org.eclipse.emf.ecore.EObject;

public interface EdgeTarget extends EObject {
}
