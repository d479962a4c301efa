/*
 * Connects to a repository through the registry, by TCP and by WebSocket, and checks that each
 * manager is found again from a config, from host details or from its session. The default
 * repository config is built from preferences that the test sets and then restores. Closing all
 * transactions of both managers must disconnect every user and clear the registry. A second test
 * checks that an unknown repository name fails with the server's message.
 */
package fr.brarivan.dsl.viewpoint.collab.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.emf.cdo.common.util.CDOException;
import org.eclipse.emf.cdo.server.StandInRepository;
import org.eclipse.emf.cdo.session.CDOSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.api.model.cdoconfig.utils.CDOConfigUtils;
import fr.brarivan.dsl.viewpoint.collab.api.preferences.CDOSiriusPreferenceKeys;
import fr.brarivan.dsl.viewpoint.collab.internal.session.SiriusRecoveringCDOSessionImpl;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

/** J02 (with J29's CDOConfigUtils): connect to a repository through CDORepositoryManagerRegistry. */
public class CDORepositoryManagerRegistryIT {

	/**
	 * Name of the repository created for this class; the second test adds a suffix to get a name
	 * the server does not know.
	 */
	private static final String REPO = "registryIT";

	private static StandInRepository repository;

	@BeforeAll
	public static void createRepository() {
		repository = StandInRepository.create(REPO);
	}

	@AfterAll
	public static void removeRepository() {
		StandInRepository.remove(REPO);
	}

	@Test
	public void managersConnectByTcpAndWebSocketAndAreFoundAgainByConfigAndSession() {
		// The registry connects at once, so the session is already open and one user is connected.
		CDORepositoryManager tcp = CDORepositoryManagerRegistry.getRepositoryManager("localhost", "2036", REPO, ConnectionType.TCP);
		CDOSession session = tcp.getCurrentCDOSession();
		assertFalse(session.isClosed());
		assertEquals(1, repository.getConnectedUserIDs().size());
		// For TCP the connector description is the plain host and port.
		assertEquals("localhost:2036", ((SiriusRecoveringCDOSessionImpl) session).getRepositoryConnectorDescription());
		assertTrue(tcp.testSessionConfiguration());
		// A config built from the joined host location, and the session itself, both lead back to
		// the same manager without a second connection, as the unchanged user count shows.
		assertSame(tcp, CDORepositoryManagerRegistry.getRepositoryManager(CDOConfigUtils.createRepositoryConfig("localhost:2036", REPO, ConnectionType.TCP)));
		assertSame(tcp, CDORepositoryManagerRegistry.getRepositoryManager(session));
		assertEquals(1, repository.getConnectedUserIDs().size());

		CDOSiriusActivator activator = CDOSiriusActivator.getDefault();
		activator.putCollabPreference(CDOSiriusPreferenceKeys.PREF_DEFAULT_REPOSITORY_LOCATION, "collab.example");
		activator.putCollabPreference(CDOSiriusPreferenceKeys.PREF_DEFAULT_REPOSITORY_PORT, "8080");
		activator.putCollabPreference(CDOSiriusPreferenceKeys.PREF_DEFAULT_REPOSITORY_NAME, REPO);
		activator.putCollabPreference(CDOSiriusPreferenceKeys.PREF_DEFAULT_CONNECTION_TYPE, "WS");
		RepositoryConfig defaultConfig;
		// The default config is read while the preferences hold the test values, and the finally
		// block restores them before any assertion can fail.
		try {
			defaultConfig = CDOConfigUtils.createDefaultRepositoryConfig();
		} finally {
			for (CDOSiriusPreferenceKeys key : new CDOSiriusPreferenceKeys[] { CDOSiriusPreferenceKeys.PREF_DEFAULT_REPOSITORY_LOCATION,
					CDOSiriusPreferenceKeys.PREF_DEFAULT_REPOSITORY_PORT, CDOSiriusPreferenceKeys.PREF_DEFAULT_REPOSITORY_NAME,
					CDOSiriusPreferenceKeys.PREF_DEFAULT_CONNECTION_TYPE }) {
				activator.putCollabPreference(key, key.getInitializationDefaultValue());
			}
		}
		// The host location joins the location and the port with a colon, and the preference value
		// WS maps to ConnectionType.WS.
		assertEquals("collab.example:8080", defaultConfig.getHostLocation());
		assertEquals(ConnectionType.WS, defaultConfig.getConnectionType());
		CDORepositoryManager ws = CDORepositoryManagerRegistry.getRepositoryManager(defaultConfig);
		// A different config gives a different manager, which opens a second user connection.
		assertNotSame(tcp, ws);
		// For WebSocket the description uses the ws scheme, the host location and the path
		// /net4j/default.
		assertEquals("ws://collab.example:8080/net4j/default",
				((SiriusRecoveringCDOSessionImpl) ws.getCurrentCDOSession()).getRepositoryConnectorDescription());
		assertEquals(2, repository.getConnectedUserIDs().size());
		assertSame(ws, CDORepositoryManagerRegistry.getRepositoryManager("collab.example", "8080", REPO, ConnectionType.WS));
		// A static call that opens no connection; WSS follows the same pattern with the wss
		// scheme.
		assertEquals("wss://collab.example:8443/net4j/default", CDORepositoryManager.getConnectorDescription(ConnectionType.WSS, "collab.example:8443"));

		// Closing all transactions of both managers closes their sessions, so no user stays
		// connected and the registry forgets the session.
		tcp.closeAllActiveTransactions();
		ws.closeAllActiveTransactions();
		assertTrue(session.isClosed());
		assertTrue(repository.getConnectedUserIDs().isEmpty());
		assertEquals(null, CDORepositoryManagerRegistry.getRepositoryManager(session));
	}

	@Test
	public void unknownRepositoryNameIsRefusedWithTheServerMessage() {
		String unknown = REPO + "Unknown";
		CDOException refused = assertThrows(CDOException.class,
				() -> CDORepositoryManagerRegistry.getRepositoryManager("localhost", "2036", unknown, ConnectionType.TCP));
		// The server's message, leading space included, is passed on unchanged.
		assertEquals(" Repository not found: " + unknown, refused.getMessage());
	}
}
