package fr.brarivan.dsl.viewpoint.collab.api;

import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

import org.eclipse.net4j.util.security.IPasswordCredentialsProvider;

/**
 * The credentials provider of the sessions opened on a repository.
 *
 */
public interface CDOAuthenticationManager extends IPasswordCredentialsProvider {

	/**
	 * Tells this manager which repository it provides credentials for.
	 * 
	 * @param repositoryConfig
	 *            the repository configuration
	 */
	void setRepositoryConfig(RepositoryConfig repositoryConfig);

	/**
	 * Called when the server refused the credentials.
	 * 
	 * @param message
	 *            the failure message
	 * @return true to try again with new credentials, false to give up
	 */
	boolean notifyAuthenticationFailed(String message);

}
