/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.api.resource.strategy;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.sirius.business.api.resource.strategy.ResourceStrategy.ResourceStrategyType;
import org.eclipse.sirius.tools.api.SiriusPlugin;

/** Dispatches resource releases to the contributed strategies; a resource no strategy handles is unloaded. */
public final class ResourceStrategyRegistry {
	public static final String EXTENSION_POINT = "org.eclipse.sirius.resourceStrategy";

	private static final ResourceStrategyRegistry INSTANCE = new ResourceStrategyRegistry();

	private List<ResourceStrategy> strategies;

	public static ResourceStrategyRegistry getInstance() {
		return INSTANCE;
	}

	private synchronized List<ResourceStrategy> getStrategies() {
		if (strategies == null) {
			strategies = new ArrayList<>();
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			if (registry != null) {
				for (IConfigurationElement element : registry.getConfigurationElementsFor(EXTENSION_POINT)) {
					try {
						strategies.add((ResourceStrategy) element.createExecutableExtension("class"));
					} catch (CoreException | ClassCastException e) {
						SiriusPlugin.getDefault().error("Invalid resource strategy " + element.getAttribute("class"), e);
					}
				}
			}
		}
		return strategies;
	}

	public IStatus unloadAtResourceSetDispose(Resource resource, IProgressMonitor monitor) {
		for (ResourceStrategy strategy : getStrategies()) {
			if (strategy.canHandle(resource, ResourceStrategyType.RELEASE_RESOURCE_AT_RESOURCESET_DISPOSE)) {
				return strategy.releaseResourceAtResourceSetDispose(resource, monitor);
			}
		}
		resource.unload();
		return Status.OK_STATUS;
	}
}
