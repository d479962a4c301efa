/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.tools.api.permission;

import java.util.Collection;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.sirius.ecore.extender.business.api.permission.IAuthorityListener;
import org.eclipse.sirius.viewpoint.DRepresentation;

/** Listener of the lock state of one representation (editor side); it remembers whether the representation is locked. */
public class DRepresentationPermissionStatusListener implements IAuthorityListener {
	private final DRepresentation representation;

	private boolean locked;

	public DRepresentationPermissionStatusListener(DRepresentation representation) {
		this.representation = representation;
	}

	public DRepresentation getRepresentation() {
		return representation;
	}

	public boolean isLocked() {
		return locked;
	}

	public void notifyIsLocked(Collection<EObject> instances) {
		if (instances.contains(representation)) {
			locked = true;
		}
	}

	public void notifyIsReleased(Collection<EObject> instances) {
		if (instances.contains(representation)) {
			locked = false;
		}
	}
}
