/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.internal.representation;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.sirius.business.api.query.FileQuery;
import org.eclipse.sirius.viewpoint.DRepresentation;

/** Local rule: representations live in the resource of their view (the aird); .srm files are representation files. */
public class DRepLocationRuleForLocalResource implements DRepLocationRule {
	public boolean providesURI(DRepresentation representation, Resource dViewResource) {
		return dViewResource != null && dViewResource.getURI() != null && !"cdo".equals(dViewResource.getURI().scheme());
	}

	public URI getResourceURI(DRepresentation representation, Resource dViewResource) {
		return dViewResource.getURI();
	}

	/** <folder of the aird>/.representations/<uid>.srm, numbered if that resource already exists. */
	protected URI getDedicatedRepResourceURI(DRepresentation representation, Resource dViewResource) {
		URI folder = dViewResource.getURI().trimSegments(1).appendSegment(".representations");
		String base = representation.getUid() == null ? "representation" : representation.getUid().replaceAll("[^A-Za-z0-9_\\-]", "_");
		URI uri = folder.appendSegment(base).appendFileExtension(FileQuery.SRM);
		ResourceSet resourceSet = dViewResource.getResourceSet();
		for (int i = 1; resourceSet != null && existsResource(uri, resourceSet); i++) {
			Resource existing = resourceSet.getResource(uri, false);
			if (existing != null && existing.getContents().contains(representation)) {
				break;
			}
			uri = folder.appendSegment(base + "_" + i).appendFileExtension(FileQuery.SRM);
		}
		return uri;
	}

	protected boolean existsResource(URI uri, ResourceSet resourceSet) {
		return resourceSet.getResource(uri, false) != null || resourceSet.getURIConverter().exists(uri, null);
	}

	public Boolean isARepresentationFileExtension(String fileExtension) {
		return FileQuery.SRM.equals(fileExtension);
	}
}
