/*
 * Keeps a shared, static set of stream wrapper providers that callers add and remove; a lookup
 * asks each provider in registration order and returns the first non-null wrapper, or null if none
 * answers.
 */
package fr.brarivan.dsl.viewpoint.collab.internal;

import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.net4j.util.io.IStreamWrapper;

/**
 * Registry of {@link StreamWrapperProvider}.
 */
public final class StreamWrapperProviderRegistry {

	/**
	 * Insertion order decides which provider wins, and registering a provider again keeps its
	 * first position.
	 */
	private static Set<StreamWrapperProvider> streamWrapperProviders = new LinkedHashSet<>();

	private StreamWrapperProviderRegistry() {
	}

	public static IStreamWrapper getStreamWrapper(RepositoryConfig repositoryConfig) {
		IStreamWrapper streamWrapper = null;
		for (StreamWrapperProvider streamWrapperProvider : streamWrapperProviders) {
			streamWrapper = streamWrapperProvider.provides(repositoryConfig);
			// Later providers are never asked once one answers.
			if (streamWrapper != null) {
				break;
			}
		}
		return streamWrapper;
	}

	public static void addStreamWrapperProvider(StreamWrapperProvider streamWrapperProvider) {
		streamWrapperProviders.add(streamWrapperProvider);
	}

	public static void removeStreamWrapperProvider(StreamWrapperProvider streamWrapperProvider) {
		streamWrapperProviders.remove(streamWrapperProvider);
	}

}
