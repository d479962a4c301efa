/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.viewpoint;

import org.eclipse.emf.ecore.EObject;

public interface DSemanticDecorator extends EObject {
	EObject getTarget();

	void setTarget(EObject target);
}
