/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.ecore.extender.business.api.permission.exception;

import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

public class LockedInstanceException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final List<EObject> lockedElements;

	public LockedInstanceException(String message) {
		super(message);
		this.lockedElements = List.of();
	}

	public LockedInstanceException(EObject... lockedElements) {
		super("Locked elements: " + Arrays.toString(lockedElements));
		this.lockedElements = Arrays.asList(lockedElements);
	}

	public List<EObject> getLockedElements() {
		return lockedElements;
	}
}
