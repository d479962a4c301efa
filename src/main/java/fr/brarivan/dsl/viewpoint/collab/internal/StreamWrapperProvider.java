package fr.brarivan.dsl.viewpoint.collab.internal;

import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

import org.eclipse.net4j.util.io.IStreamWrapper;

/**
 * Interface for providing {@link IStreamWrapper}.
 */
public interface StreamWrapperProvider {

	/**
	 * Provides the suitable {@link IStreamWrapper} for the given {@link RepositoryConfig}, or null to not
	 * provide any {@link IStreamWrapper}.
	 * 
	 * @param repositoryConfig
	 *            the {@link RepositoryConfig}
	 * @return the suitable {@link IStreamWrapper} or null.
	 */
	IStreamWrapper provides(RepositoryConfig repositoryConfig);

}
