package fr.brarivan.dsl.viewpoint.collab.api;

import org.eclipse.net4j.util.security.PasswordCredentials;

/**
 * Credentials of a user, telling whether they were loaded from the secure storage.
 *
 */
public class AuthenticationInfo extends PasswordCredentials {

	private final boolean fromStorage;

	/**
	 * Creates the credentials.
	 * 
	 * @param userID
	 *            the user id
	 * @param password
	 *            the password
	 * @param fromStorage
	 *            true for credentials loaded from the secure storage, false for defaults
	 */
	public AuthenticationInfo(String userID, String password, boolean fromStorage) {
		// A null password stays null rather than becoming an empty array, so a missing password
		// and an empty one differ.
		super(userID, password == null ? null : password.toCharArray());
		this.fromStorage = fromStorage;
	}

	/**
	 * @return true if these credentials were loaded from the secure storage.
	 */
	public boolean isFromStorage() {
		// False for defaults, so callers can tell stored credentials from fallback ones.
		return fromStorage;
	}

}
