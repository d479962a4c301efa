/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.internal.image;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.sirius.diagram.WorkspaceImage;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DRepresentation;
import org.eclipse.sirius.viewpoint.DRepresentationDescriptor;
import org.eclipse.sirius.viewpoint.DView;

public final class ImageDependenciesAnnotationHelper {
	private ImageDependenciesAnnotationHelper() {
	}

	/** The projects (other than the analysis' own) holding the workspace images of the loaded representations of the analysis. */
	public static Set<String> getAllImageProjectsDirectDependencies(DAnalysis analysis) {
		Set<String> projects = new LinkedHashSet<>();
		for (DView view : analysis.getOwnedViews()) {
			for (DRepresentationDescriptor descriptor : view.getOwnedRepresentationDescriptors()) {
				DRepresentation representation = descriptor.isLoadedRepresentation() ? descriptor.getRepresentation() : null;
				if (representation == null) {
					continue;
				}
				for (Iterator<EObject> it = representation.eAllContents(); it.hasNext();) {
					EObject next = it.next();
					if (next instanceof WorkspaceImage && ((WorkspaceImage) next).getWorkspacePath() != null) {
						String path = ((WorkspaceImage) next).getWorkspacePath();
						String first = path.startsWith("/") ? path.substring(1) : path;
						if (first.contains("/")) {
							projects.add(first.substring(0, first.indexOf('/')));
						}
					}
				}
			}
		}
		URI uri = analysis.eResource() == null ? null : analysis.eResource().getURI();
		if (uri != null && uri.isPlatformResource() && uri.segmentCount() > 1) {
			projects.remove(URI.decode(uri.segment(1)));
		}
		return projects;
	}
}
