/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.api.query;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.sirius.viewpoint.DRepresentationDescriptor;

public class DRepresentationDescriptorQuery {
	private final DRepresentationDescriptor descriptor;

	public DRepresentationDescriptorQuery(DRepresentationDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	/** Valid: a resolved target in a resource and a reachable representation. */
	public boolean isRepresentationValid() {
		EObject target = descriptor.getTarget();
		return target != null && !target.eIsProxy() && target.eResource() != null && isRepresentationReachable(false);
	}

	/** Reachable: loaded, or (loadIfNeeded) loadable, or at least its resource exists. */
	public boolean isRepresentationReachable(boolean loadIfNeeded) {
		if (descriptor.getRepPath() == null) {
			return false;
		}
		if (descriptor.isLoadedRepresentation()) {
			return true;
		}
		if (loadIfNeeded) {
			return descriptor.getRepresentation() != null;
		}
		Resource own = descriptor.eResource();
		URI uri = descriptor.getRepPath().getResourceURI();
		if (own == null || own.getResourceSet() == null || uri == null) {
			return false;
		}
		if (uri.isRelative() && own.getURI() != null) {
			uri = uri.resolve(own.getURI());
		}
		return own.getResourceSet().getURIConverter().exists(uri.trimFragment(), null);
	}
}
