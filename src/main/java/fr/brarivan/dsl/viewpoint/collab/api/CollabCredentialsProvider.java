package fr.brarivan.dsl.viewpoint.collab.api;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.net4j.util.security.IPasswordCredentials;

/**
 * An ever trying UI {@link CDOAuthenticationManager} that will try to load credentials from secure storage.
 *
 */
public class CollabCredentialsProvider implements CDOAuthenticationManager {

	/**
	 * The key to use to store the credentials in the secure storage.
	 */
	public static final String SECURE_STORAGE_KEY = "fr.brarivan.dsl.viewpoint.collab.credentials.user";

	/**
	 * Tell if the current session opening session is done currently in the UI thread. If yes, the
	 * credentials have possibly been asked to the user. In that case, we must not close the modal
	 * progression windows or the session opening will finish with cancel (opening session aborted).
	 */
	private static boolean sessionOpeningDoneCurrentlyInUIThread = false;

	/**
	 * Credential that was previously used for login.
	 */
	protected AuthenticationInfo credentials;
	/**
	 * When set, the host and repository name are added to the secure storage node path.
	 */
	protected RepositoryConfig repositoryConfig;
	protected boolean failedAndRetry;

	@Override
	public IPasswordCredentials getCredentials() {
		if (credentials == null) {
			loadCredentialsFromSecureStorage();
		}
		return credentials;
	}

	@Override
	public boolean isInteractive() {
		return true;
	}

	/**
	 * @return the key to load credentials from the secure storage.
	 */
	public String getSecureStorageKey() {
		return SECURE_STORAGE_KEY;
	}

	/**
	 * Returns true only when a node exists and reading it succeeds; a missing key reads as "n/a",
	 * and storage errors are logged and give false.
	 */
	protected boolean loadCredentialsFromSecureStorage() {
		boolean credentialsLoaded = false;
		final ISecurePreferences preferences = SecurePreferencesFactory.getDefault();
		final String securePreferencesNodeName = getSecurePreferencesNodeName();
		if (preferences.nodeExists(securePreferencesNodeName)) {
			final ISecurePreferences node = preferences.node(securePreferencesNodeName);
			try {
				final String user = node.get("user", "n/a");
				// The third argument is true for credentials loaded from storage, false for
				// defaults.
				credentials = new AuthenticationInfo(user, node.get("password", "n/a"), true);
				// A successful load clears the retry flag.
				failedAndRetry = false;
				credentialsLoaded = true;
			} catch (StorageException e) {
				CDOSiriusActivator.getDefault().getLog().log(new Status(IStatus.ERROR, "fr.brarivan.dsl.viewpoint.collab", Messages.CollabCredentialsProvider_loadCredentialsFromSecureStorageError, e));
			}
		}
		return credentialsLoaded;
	}

	protected void storeCredentialsInSecureStorage() {
		final ISecurePreferences preferences = SecurePreferencesFactory.getDefault();
		final ISecurePreferences node = preferences.node(getSecurePreferencesNodeName());
		try {
			// The user is stored in clear, and only the password is encrypted.
			node.put("user", credentials.getUserID(), false);
			node.put("password", String.valueOf(credentials.getPassword()), true);
		} catch (StorageException e) {
			CDOSiriusActivator.getDefault().getLog().log(new Status(IStatus.ERROR, "fr.brarivan.dsl.viewpoint.collab", Messages.CollabCredentialsProvider_saveCredentialsInSecureStorageError, e));
		}
	}

	/**
	 * The method to clear the credentials from the secure storage.
	 */
	public void clearCredentialsFromSecureStorage() {
		final ISecurePreferences preferences = SecurePreferencesFactory.getDefault();
		if (preferences.nodeExists(getSecurePreferencesNodeName())) {
			final ISecurePreferences node = preferences.node(getSecurePreferencesNodeName());
			node.removeNode();
		}
	}

	protected void loadCredentialsFromSystemProperties() {
		// The operating system user name is used as the default login, with an empty password.
		final String userName = System.getProperty("user.name"); //$NON-NLS-1$
		credentials = new AuthenticationInfo(userName, "", false); //$NON-NLS-1$
	}

	/**
	 * @return the name of the node where the credentials are stored in the secure storage.
	 */
	public String getSecurePreferencesNodeName() {
		final StringBuilder builder = new StringBuilder(getSecureStorageKey());
		// A RepositoryConfig is never equal to "", so this test only rules out null.
		if (repositoryConfig != null && !"".equals(repositoryConfig)) {
			builder.append("/").append(repositoryConfig.getHostLocation()).append("/").append(repositoryConfig.getRepositoryName());
		}
		return builder.toString();
	}

	@Override
	public boolean notifyAuthenticationFailed(String message) {
		// Returning false means no retry is offered after an authentication failure.
		return false;
	}

	/**
	 * Gets the configuration of the repository this Authentication manager is attached to.
	 *
	 * @return the RepositoryConfig to which this manager is attached.
	 */
	public RepositoryConfig getRepositoryConfig() {
		return repositoryConfig;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setRepositoryConfig(RepositoryConfig repositoryConfig) {
		this.repositoryConfig = repositoryConfig;
	}

	/**
	 * Tells if the current session opening session is done currently in the UI thread. If yes, the credentials have possibly been
	 * asked to the user. In that case, we must not close the modal progression windows or the
	 * session opening will finish with cancel (opening session aborted).
	 *
	 * @return true if the current session opening session is done currently in the UI thread.
	 */
	public static boolean isSessionOpeningDoneCurrentlyInUIThread() {
		return sessionOpeningDoneCurrentlyInUIThread;
	}

	/**
	 * Tells if the current session opening session is done currently in the UI thread. If yes, the credentials have possibly been
	 * asked to the user. In that case, we must not close the modal progression windows or the
	 * session opening will finish with cancel (opening session aborted).
	 *
	 * @param sessionOpeningDoneCurrentlyInUIThread
	 *            true to indicate that session opening session is done currently in the UI thread.
	 */
	public static void setSessionOpeningDoneCurrentlyInUIThread(boolean sessionOpeningDoneCurrentlyInUIThread) {
		CollabCredentialsProvider.sessionOpeningDoneCurrentlyInUIThread = sessionOpeningDoneCurrentlyInUIThread;
	}

}
