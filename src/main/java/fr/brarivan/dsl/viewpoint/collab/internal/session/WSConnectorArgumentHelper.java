package fr.brarivan.dsl.viewpoint.collab.internal.session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Static registry of providers that add extra WebSocket connector arguments.
 */
public final class WSConnectorArgumentHelper {
	
	/**
	 * A provider of extra connector arguments.
	 * <p>
	 * Any implementation must be registered using the 
	 * {@link WSConnectorArgumentHelper#registerProvider(WSConnectorArgumentProvider)} helper
	 * method in order to be called.
	 * </p>
	 */
	public interface WSConnectorArgumentProvider {
		
		/**
		 * Provides extra arguments for the given connection.
		 * 
		 * @param connectionType
		 *            the type of connection.
		 * @param hostLocation
		 *            the WebSocket host location.
		 * @param path
		 *            the path to the URI.
		 * @param acceptorName
		 *            the name of the acceptor.
		 * @return the colection of extra arguments to consider, may be empty.
		 */
		Collection<String> getArguments(
				String connectionType, 
				String hostLocation, 
				String path, 
				String acceptorName);
		
	}
	
	/**
	 * A LinkedHashSet drops duplicate registrations and keeps registration order, which sets the
	 * argument order; it is not synchronized.
	 */
	private static final Collection<WSConnectorArgumentProvider> PROVIDERS = new LinkedHashSet<>();
	
	/**
	 * Not instantiable.
	 */
	private WSConnectorArgumentHelper() {
		
	}
	
	/**
	 * Adds the provided {@link WSConnectorArgumentProvider}.
	 * 
	 * @param provider
	 *            the provider to register, ignored if <code>null</code>.
	 */
	public static void registerProvider(final WSConnectorArgumentProvider provider) {
		if (provider != null) {
			PROVIDERS.add(provider);
		}
	}
	
	/**
	 * Removes the provided {@link WSConnectorArgumentProvider}.
	 * 
	 * @param provider
	 *            the provider to remove, ignored if <code>null</code>.
	 */
	public static void unregisterProvider(final WSConnectorArgumentProvider provider) {
		if (provider != null) {
			PROVIDERS.remove(provider);
		}
	}
	
	/**
	 * Call all contributed {@link WSConnectorArgumentProvider} and return their results.
	 * 
	 * @param connectionType
	 *            the type of connection to look for arguments.
	 * @param hostLocation
	 *            the WebSocket host location.
	 * @param path
	 *            the path to the URI.
	 * @param acceptorName
	 *            the name of the acceptor.
	 * @return the extra arguments to use if any.
	 */
	public static String[] getArguments(
			final String connectionType, 
			final String hostLocation, 
			final String path, 
			final String acceptorName) {
		final ArrayList<String> arguments = new ArrayList<>();
		// Results are concatenated in registration order, for example providers returning [a] then
		// [b, c] give [a, b, c]; a provider returning null throws.
		for (WSConnectorArgumentProvider provider : PROVIDERS) {
			arguments.addAll(
					provider.getArguments(connectionType, hostLocation, path, acceptorName));
		}
		// With no providers this returns an empty array, never null.
		return arguments.toArray(new String[0]);
	}

}
