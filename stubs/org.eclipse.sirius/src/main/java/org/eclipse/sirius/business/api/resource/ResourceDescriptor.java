/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.api.resource;

import org.eclipse.emf.common.util.URI;

public class ResourceDescriptor {
	private final URI resourceURI;

	public ResourceDescriptor(URI uri) {
		this.resourceURI = uri;
	}

	public ResourceDescriptor(String uri) {
		this(URI.createURI(uri));
	}

	public URI getResourceURI() {
		return resourceURI;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ResourceDescriptor && String.valueOf(resourceURI).equals(String.valueOf(((ResourceDescriptor) o).resourceURI));
	}

	@Override
	public int hashCode() {
		return String.valueOf(resourceURI).hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(resourceURI);
	}
}
