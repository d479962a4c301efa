/*
 * Supplies a new CollabGZIPStreamWrapper on every call to provides, without reading the repository
 * configuration it is given.
 */
package fr.brarivan.dsl.viewpoint.collab.internal;

import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

import org.eclipse.net4j.util.io.IStreamWrapper;

/**
 * A provider providing a {@link CollabGZIPStreamWrapper}.
 * 
 */
public class CollabGZIPStreamWrapperProvider implements StreamWrapperProvider {
	@Override
	public IStreamWrapper provides(RepositoryConfig repositoryConfig) {
		return new CollabGZIPStreamWrapper();
	}
}
