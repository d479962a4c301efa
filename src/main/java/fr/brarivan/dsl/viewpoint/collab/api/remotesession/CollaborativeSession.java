package fr.brarivan.dsl.viewpoint.collab.api.remotesession;

import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.RepositoryConnectionException;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

import java.io.File;

import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.common.util.URI;
import org.eclipse.sirius.business.api.session.danalysis.DAnalysisSession;
import org.eclipse.sirius.viewpoint.DAnalysis;

/**
 * Interface for the collaborative sessions within the DSL-Designer CDO multi-user architecture on CDO repository. It
 * allows connecting to Remote resources within multiple running DSL-Designer workbench sharing the same CDO repository.
 * 
 */
@SuppressWarnings("restriction")
public interface CollaborativeSession extends DAnalysisSession {

	/**
	 * 
	 * Key used to registerlastly loaded resource in the data repoisitory of the session.
	 * 
	 */
	public static final String REMOTE_RESOURCES_CONNECTION_INFORMATIONS_DATA = "COLLAB_REMOTERESOURCE_LOCATION";

	/**
	 * 
	 * Connect the collaborative session to the specified CDO repository.
	 * 
	 * @param repositoryConfig
	 *            configuration for the CDO repository
	 * @throws RepositoryConnectionException
	 *             runtime exception during connection
	 */
	CollaborativeSession connect(RepositoryConfig repositoryConfig) throws RepositoryConnectionException;

	/**
	 * 
	 * Retrieve the CDORepositoryManager associated to this session.
	 * 
	 * @return the CDORepositoryManager associated to this session.
	 * @throws RepositoryConnectionException
	 *             if the repository manager couldn't be retrieved.
	 */
	CDORepositoryManager getRepositoryManager() throws RepositoryConnectionException;

	/**
	 * Get a {@link CDOResource} from an AIRD path inside a repository.
	 * 
	 * @param cdoResourcePath
	 *            path to the cdo resource
	 * @return a {@link CDOResource} for the selected AIRD resource
	 */
	public CDOResource getRemoteResource(String cdoResourcePath) throws RepositoryConnectionException;

	/**
	 * 
	 * Add a set representation to the collaborative session from a local AIRD resource on a CDO repository.
	 * 
	 * @param resourcePath
	 *            path to the AIRD resource in the CDO repository
	 * @throws RepositoryConnectionException
	 *             runtime exception during connection
	 */
	public DAnalysis addRemoteRepresentationsSet(String resourcePath) throws RepositoryConnectionException;

	/**
	 * 
	 * Set the default backing resource used a container for newly created Dview elements.
	 * 
	 * @param resourceURI
	 *            the resource uri.
	 */
	void setDefaultRepresentationContainer(URI resourceURI);

	/**
	 * 
	 * Specify if CDO commit shall be performed, asynchronously, after each save operation in this session.
	 * 
	 * @param commitOnSave
	 *            Value for commit on save
	 */
	void setCommitOnSave(boolean commitOnSave);

	/**
	 * Get the file used for storing changes following a merge operation.
	 * 
	 * @return The file used for storing changes following a merge operation.
	 */
	File getFileForStoringChanges();

}
