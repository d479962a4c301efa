/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.ecore.extender.business.api.permission;

import java.util.Collection;

import org.eclipse.emf.ecore.EObject;

public interface IAuthorityListener {
	void notifyIsLocked(Collection<EObject> instances);

	void notifyIsReleased(Collection<EObject> instances);
}
