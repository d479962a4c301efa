/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.internal.query;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IProject;

public final class ProjectDependencyProviderRegistry {
	private static final ProjectDependencyProviderRegistry DEFAULT = new ProjectDependencyProviderRegistry();

	private final List<IProjectDependencyProvider> providers = new CopyOnWriteArrayList<>();

	public static ProjectDependencyProviderRegistry getDefault() {
		return DEFAULT;
	}

	public void registerProjectDependencyProvider(IProjectDependencyProvider provider) {
		providers.add(provider);
	}

	public void unregisterProjectDependencyProvider(IProjectDependencyProvider provider) {
		providers.remove(provider);
	}

	/** The first registered provider that handles the project. */
	public Optional<IProjectDependencyProvider> getProvider(IProject project) {
		return providers.stream().filter(p -> p.canHandle(project)).findFirst();
	}
}
