/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.api.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.sirius.business.api.dialect.DialectManager;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.SessionManager;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DRepresentation;
import org.eclipse.sirius.viewpoint.DRepresentationDescriptor;
import org.eclipse.sirius.viewpoint.DView;

public class DRepresentationQuery {
	private final DRepresentation representation;

	public DRepresentationQuery(DRepresentation representation) {
		this.representation = representation;
	}

	/** The descriptor (of the session, else of any analysis in the resource set) whose repPath points to the representation. */
	public DRepresentationDescriptor getRepresentationDescriptor() {
		Session session = SessionManager.INSTANCE.getSession(representation);
		Collection<DRepresentationDescriptor> candidates = new ArrayList<>();
		if (session != null) {
			candidates.addAll(DialectManager.INSTANCE.getAllRepresentationDescriptors(session));
		} else if (representation.eResource() != null && representation.eResource().getResourceSet() != null) {
			for (Resource resource : new ArrayList<Resource>(representation.eResource().getResourceSet().getResources())) {
				for (EObject root : resource.getContents()) {
					if (root instanceof DAnalysis) {
						for (DView view : ((DAnalysis) root).getOwnedViews()) {
							candidates.addAll(view.getOwnedRepresentationDescriptors());
						}
					}
				}
			}
		}
		for (DRepresentationDescriptor descriptor : candidates) {
			if (matches(descriptor)) {
				return descriptor;
			}
		}
		return null;
	}

	public DRepresentationDescriptor findDescriptorFromAnalysis(DAnalysis analysis) {
		for (DView view : analysis.getOwnedViews()) {
			for (DRepresentationDescriptor descriptor : view.getOwnedRepresentationDescriptors()) {
				if (matches(descriptor)) {
					return descriptor;
				}
			}
		}
		return null;
	}

	private boolean matches(DRepresentationDescriptor descriptor) {
		if (descriptor.getRepPath() != null && descriptor.getRepPath().getResourceURI() != null) {
			return Objects.equals(descriptor.getRepPath().getResourceURI().fragment(), representation.getUid());
		}
		return descriptor.isLoadedRepresentation() && descriptor.getRepresentation() == representation;
	}

	/** The auto-refresh preference of the representation's session. */
	public boolean isAutoRefresh() {
		Session session = SessionManager.INSTANCE.getSession(representation);
		return session != null && session.getSiriusPreferences().isAutoRefresh();
	}
}
