package fr.brarivan.dsl.viewpoint.collab.api;

import org.eclipse.net4j.util.security.IPasswordCredentials;

/**
 * Specific {@linkplain CollabCredentialsProvider} for Collab applications.
 *
 */
public final class CollabApplicationsCredentialsProvider extends CollabCredentialsProvider {

	private final String login;

	/**
	 * Creates a credentials provider for the given login.
	 * 
	 * @param login
	 *            the expected user login, may be null or empty to accept any stored user
	 */
	public CollabApplicationsCredentialsProvider(String login) {
		super();
		this.login = login;
	}

	@Override
	public String getSecureStorageKey() {
		// A separate storage key keeps application credentials apart from those stored by the
		// default provider.
		return "fr.brarivan.dsl.viewpoint.collab.credentials.tools.net4j";
	}

	/**
	 * Stored credentials are returned only when they have a user, match the expected login if one
	 * is given, and have a non-empty password; otherwise the login is returned with an empty
	 * password.
	 */
	@Override
	public IPasswordCredentials getCredentials() {
		if (loadCredentialsFromSecureStorage()) {
			final IPasswordCredentials secureStorageCredentials = super.getCredentials();
			final String userID = secureStorageCredentials.getUserID();
			boolean validUser = userID != null;
			if (login != null && !login.isEmpty()) {
				validUser = validUser && login.equals(userID);
			}
			if (validUser) {
				final char[] passwordAsChar = secureStorageCredentials.getPassword();
				final boolean passwordNotEmpty = passwordAsChar != null && passwordAsChar.length > 0;
				if (passwordNotEmpty) {
					return secureStorageCredentials;
				}
			}
		}
		return new AuthenticationInfo(login, "", false);
	}
}
