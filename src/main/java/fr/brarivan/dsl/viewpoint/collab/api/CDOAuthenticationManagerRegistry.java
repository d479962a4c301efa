package fr.brarivan.dsl.viewpoint.collab.api;

import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The authentication managers registered by host location ("host:port").
 *
 */
public final class CDOAuthenticationManagerRegistry {

	/**
	 * Concurrent map so registrations and lookups may come from any thread; it takes no null key
	 * or value.
	 */
	private static final Map<String, CDOAuthenticationManager> MANAGERS = new ConcurrentHashMap<>();

	private CDOAuthenticationManagerRegistry() {
		// static registry
	}

	/**
	 * Registers the manager of a host location, replacing the previous one.
	 * 
	 * @param hostLocation
	 *            the host location, "host:port"
	 * @param authenticationManager
	 *            the manager, or null to remove the registered one
	 */
	public static void registerAuthenticationManager(String hostLocation, CDOAuthenticationManager authenticationManager) {
		// A null manager removes the registration instead of storing null, which the map would
		// refuse.
		if (authenticationManager == null) {
			MANAGERS.remove(hostLocation);
		} else {
			MANAGERS.put(hostLocation, authenticationManager);
		}
	}

	/**
	 * Returns the manager registered for the host location of the given repository.
	 * 
	 * @param repositoryConfig
	 *            the repository configuration
	 * @return the registered manager, or else a new {@link CollabCredentialsProvider} (the credentials
	 *         stored for the repository)
	 */
	public static CDOAuthenticationManager getAuthenticationManager(RepositoryConfig repositoryConfig) {
		// No configuration or no host location gives null, not the default provider.
		if (repositoryConfig == null || repositoryConfig.getHostLocation() == null) {
			return null;
		}
		// The default provider is created on each call, even when a manager is registered, and is
		// never registered itself.
		return MANAGERS.getOrDefault(repositoryConfig.getHostLocation(), new CollabCredentialsProvider());
	}

}
