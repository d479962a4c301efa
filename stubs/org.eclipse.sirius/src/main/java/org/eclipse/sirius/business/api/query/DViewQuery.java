/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.api.query;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.sirius.viewpoint.DRepresentationDescriptor;
import org.eclipse.sirius.viewpoint.DView;

public class DViewQuery {
	private final DView view;

	public DViewQuery(DView view) {
		this.view = view;
	}

	/** The representations of the view that are already loaded (raw list of DRepresentation). */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List getLoadedRepresentations() {
		List result = new ArrayList();
		for (DRepresentationDescriptor descriptor : view.getOwnedRepresentationDescriptors()) {
			if (descriptor.isLoadedRepresentation() && descriptor.getRepresentation() != null) {
				result.add(descriptor.getRepresentation());
			}
		}
		return result;
	}
}
