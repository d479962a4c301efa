/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.api.query;

import org.eclipse.emf.ecore.resource.Resource;

public class ResourceQuery {
	private final Resource resource;

	public ResourceQuery(Resource resource) {
		this.resource = resource;
	}

	private FileQuery file() {
		return new FileQuery(resource == null || resource.getURI() == null ? null : resource.getURI().fileExtension());
	}

	public boolean isRepresentationsResource() {
		return file().isSessionResourceFile();
	}

	public boolean isSrmResource() {
		return file().isSrmFile();
	}

	public boolean isAirdOrSrmResource() {
		return isRepresentationsResource() || isSrmResource();
	}

	public boolean isModelerResource() {
		return file().isVSMFile();
	}
}
