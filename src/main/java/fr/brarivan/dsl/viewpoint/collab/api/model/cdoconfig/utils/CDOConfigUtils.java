/*
 * Builds CDO connection configuration objects: repository configs from raw values, from the collab
 * preferences or from a remote resource config, and remote resource configs from a CDO resource.
 * The host location holds server and port as one string. Only the server-and-port factory joins
 * them with a colon; the others copy the host location unchanged. Each call creates a new object
 * through CDOConfigFactory.
 */
package fr.brarivan.dsl.viewpoint.collab.api.model.cdoconfig.utils;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.api.preferences.CDOSiriusPreferenceKeys;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.CDOConfigFactory;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RemoteResourceConfig;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.view.CDOView;

public final class CDOConfigUtils {

    private static final String SERVER_ADRESS_FROM_PORT_SEPARATOR = ":";

    private CDOConfigUtils() {
        //prevent instantiation
    }

    /**
     * Create a CDO repository config from the dedicated server location and port number.
     * @param serverLocation
     *            the server location.
     * @param serverPortNumber
     *            the server port number.
     * @param repositoryName
     *            the repository name
     * @param connectionType
     *            the connection type
     * @return
     *         the created CDO repository config.
     */
    public static RepositoryConfig createRepositoryConfig(String serverLocation, String serverPortNumber, String repositoryName, ConnectionType connectionType) {
        RepositoryConfig repoConfig = CDOConfigFactory.eINSTANCE.createRepositoryConfig();
        // No validation: "localhost" and "2036" give "localhost:2036", a null part becomes the
        // text "null", and an empty port leaves a trailing colon.
        repoConfig.setHostLocation(serverLocation + SERVER_ADRESS_FROM_PORT_SEPARATOR + serverPortNumber);
        repoConfig.setRepositoryName(repositoryName);
        repoConfig.setConnectionType(connectionType);
        return repoConfig;
    }

    public static RepositoryConfig createDefaultRepositoryConfig() {
        // Preferences are read again on every call, so changed defaults apply to the next config
        // created.
        String location = CDOSiriusActivator.getDefault()
                .getCollabPreference(CDOSiriusPreferenceKeys.PREF_DEFAULT_REPOSITORY_LOCATION);
        String port = CDOSiriusActivator.getDefault().getCollabPreference(CDOSiriusPreferenceKeys.PREF_DEFAULT_REPOSITORY_PORT);
        String repositoryName = CDOSiriusActivator.getDefault().getCollabPreference(CDOSiriusPreferenceKeys.PREF_DEFAULT_REPOSITORY_NAME);
        // The stored string is passed to ConnectionType.get and its result is used unchecked.
        ConnectionType connectionType = ConnectionType
                .get(CDOSiriusActivator.getDefault().getCollabPreference(CDOSiriusPreferenceKeys.PREF_DEFAULT_CONNECTION_TYPE));
        return createRepositoryConfig(location, port, repositoryName, connectionType);
    }
    
    public static RemoteResourceConfig createRemoteResourceConfig(CDOResource resource, RepositoryConfig repositoryConfig) {
        RemoteResourceConfig rrConfig = CDOConfigFactory.eINSTANCE.createRemoteResourceConfig();
        // The three connection fields are copied so createRepositoryConfig(RemoteResourceConfig)
        // can rebuild an equivalent repository config later.
        rrConfig.setHostLocation(repositoryConfig.getHostLocation());
        rrConfig.setRepositoryName(repositoryConfig.getRepositoryName());
        rrConfig.setConnectionType(repositoryConfig.getConnectionType());
        rrConfig.setUri(resource.getURI().toString());
        CDOView cdoView = resource.cdoView();
        if (cdoView != null) {
            // Without a view the locking ID is left unset on the new config.
            rrConfig.setLockingID(cdoView.getDurableLockingID());
        }
        return rrConfig;
    }
    
    public static RepositoryConfig createRepositoryConfig(RemoteResourceConfig remoteResourceConfig) {
        // Reverse of createRemoteResourceConfig; the URI and locking ID are not carried over.
        RepositoryConfig repoConfig = CDOConfigFactory.eINSTANCE.createRepositoryConfig();
        repoConfig.setHostLocation(remoteResourceConfig.getHostLocation());
        repoConfig.setRepositoryName(remoteResourceConfig.getRepositoryName());
        repoConfig.setConnectionType(remoteResourceConfig.getConnectionType());
        return repoConfig;
    }

    /**
     * hostLocation is expected to be in server:port form already and is neither split nor checked.
     */
    public static RepositoryConfig createRepositoryConfig(String hostLocation, String repositoryName, ConnectionType connectionType) {
        RepositoryConfig repoConfig = CDOConfigFactory.eINSTANCE.createRepositoryConfig();
        repoConfig.setHostLocation(hostLocation);
        repoConfig.setRepositoryName(repositoryName);
        repoConfig.setConnectionType(connectionType);
        return repoConfig;
    }

}
