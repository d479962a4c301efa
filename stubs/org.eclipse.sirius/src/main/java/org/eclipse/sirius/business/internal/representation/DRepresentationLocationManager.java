/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.internal.representation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.sirius.tools.api.SiriusPlugin;
import org.eclipse.sirius.viewpoint.DRepresentation;

/** Asks the contributed location rules (then the local rule) where a representation lives and gets or creates that resource. */
public class DRepresentationLocationManager {
	public static final String EXTENSION_POINT = "org.eclipse.sirius.dRepresentationLocationRule";

	private static List<DRepLocationRule> contributed;

	private static synchronized List<DRepLocationRule> getRules() {
		if (contributed == null) {
			contributed = new ArrayList<>();
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			if (registry != null) {
				for (IConfigurationElement element : registry.getConfigurationElementsFor(EXTENSION_POINT)) {
					try {
						contributed.add((DRepLocationRule) element.createExecutableExtension("class"));
					} catch (CoreException | ClassCastException e) {
						SiriusPlugin.getDefault().error("Invalid representation location rule " + element.getAttribute("class"), e);
					}
				}
			}
		}
		List<DRepLocationRule> rules = new ArrayList<>(contributed);
		rules.add(new DRepLocationRuleForLocalResource());
		return rules;
	}

	public URI getResourceURI(DRepresentation representation, Resource dViewResource) {
		for (DRepLocationRule rule : getRules()) {
			if (rule.providesURI(representation, dViewResource)) {
				return rule.getResourceURI(representation, dViewResource);
			}
		}
		return dViewResource.getURI();
	}

	public boolean isARepresentationFileExtension(String fileExtension) {
		for (DRepLocationRule rule : getRules()) {
			if (Boolean.TRUE.equals(rule.isARepresentationFileExtension(fileExtension))) {
				return true;
			}
		}
		return false;
	}

	public Resource getOrCreateRepresentationResource(DRepresentation representation, Resource dViewResource) {
		URI uri = getResourceURI(representation, dViewResource);
		if (uri == null || uri.equals(dViewResource.getURI())) {
			return dViewResource;
		}
		ResourceSet resourceSet = dViewResource.getResourceSet();
		Resource resource = resourceSet.getResource(uri, false);
		if (resource == null) {
			if (resourceSet.getURIConverter().exists(uri, null)) {
				resource = resourceSet.getResource(uri, true);
			} else {
				resource = resourceSet.createResource(uri);
			}
		}
		return resource;
	}
}
