/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.tools.api.command.semantic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.resource.ResourceSet;

public final class RemoveDanglingReferences {
	private RemoveDanglingReferences() {
	}

	/** Unsets every reference to an object that is in no resource (and not a proxy). */
	public static void removeDanglingReferences(ResourceSet resourceSet) {
		List<EObject> objects = new ArrayList<>();
		for (Iterator<Notifier> it = resourceSet.getAllContents(); it.hasNext();) {
			Notifier next = it.next();
			if (next instanceof EObject) {
				objects.add((EObject) next);
			}
		}
		for (EObject object : objects) {
			for (EReference reference : object.eClass().getEAllReferences()) {
				if (reference.isContainment() || reference.isContainer() || !reference.isChangeable() || reference.isDerived()
						|| !object.eIsSet(reference)) {
					continue;
				}
				if (reference.isMany()) {
					@SuppressWarnings("unchecked")
					List<EObject> values = (List<EObject>) object.eGet(reference, false);
					values.removeIf(RemoveDanglingReferences::dangling);
				} else if (dangling((EObject) object.eGet(reference, false))) {
					object.eUnset(reference);
				}
			}
		}
	}

	private static boolean dangling(EObject value) {
		return value != null && !value.eIsProxy() && value.eResource() == null;
	}
}
