/*
 * Integration tests for how repository credentials are stored and used. A provider writes the user
 * and password to a secure-storage node whose path is built from host, port and repository. The
 * repository manager registry then opens a session as that user without asking. The tests share
 * one StandInRepository, created before them and removed after. Each test uses its own port, so
 * its stored node and config never collide with another test's. Other tests check that a refused
 * password removes only its own node, that a COLLAB handler's answer reaches the OpenID Connect
 * manager, and that a shared session reports whether the password is to be stored.
 */
package fr.brarivan.dsl.viewpoint.collab.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.cdo.internal.net4j.CDONet4jSessionImpl;
import org.eclipse.emf.cdo.server.StandInRepository;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.net4j.util.security.IPasswordCredentials;
import org.eclipse.net4j.util.security.NotAuthenticatedException;
import org.eclipse.net4j.util.security.PasswordCredentials;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.brarivan.dsl.viewpoint.collab.SharedProjectFixture;
import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSessionQuery;
import fr.brarivan.dsl.viewpoint.collab.common.user.protocol.OpenIDAuthenticationInfo;
import fr.brarivan.dsl.viewpoint.collab.internal.remotesession.CollaborativeDAnalysisSessionImpl;
import fr.brarivan.dsl.viewpoint.collab.internal.session.OpenIDConnectAuthenticationManagerProvider;
import fr.brarivan.dsl.viewpoint.collab.internal.signal.OpenIDConnectProtocolHelper;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;
import fr.brarivan.dsl.viewpoint.collab.api.model.cdoconfig.utils.CDOConfigUtils;

/** J03: credentials kept in the Equinox secure storage, a refused password, the server's answers over COLLAB. */
public class CollabCredentialsProviderIT {

	private static final String HOST = "j03-host";
	private static final String REPO = "j03-authentication";
	/**
	 * Shared by all tests; its connected user IDs show which account a session really opened with.
	 */
	private static StandInRepository repository;

	@BeforeAll
	public static void createRepository() {
		// The first account's password matches the one stored in the first test. The second
		// account authenticates through the OpenID manager installed in the third test, which
		// hands its token over as the password.
		repository = StandInRepository.create(REPO).addUser("bob", "right").addUser("carol", "oidc-token");
	}

	@AfterAll
	public static void removeRepository() {
		StandInRepository.remove(REPO);
	}

	/**
	 * The port is the only part that varies, so "2036", "2037", "2038" and "2039" give four
	 * distinct configs and four distinct storage nodes.
	 */
	private static RepositoryConfig config(String port) {
		return CDOConfigUtils.createRepositoryConfig(HOST, port, REPO, ConnectionType.TCP);
	}

	/** Stores credentials as the interactive provider does once it has asked for them. */
	private static CollabCredentialsProvider store(CollabCredentialsProvider provider, RepositoryConfig config, String user, String password) {
		provider.setRepositoryConfig(config);
		// Assigns the field directly, in place of the prompt that would normally fill it.
		provider.credentials = new AuthenticationInfo(user, password, false);
		provider.storeCredentialsInSecureStorage();
		return provider;
	}

	@Test
	public void storedCredentialsOpenTheNextSessionAsTheirUser() throws Exception {
		RepositoryConfig config = config("2036");
		CollabCredentialsProvider stored = store(new CollabCredentialsProvider(), config, "bob", "right");
		// The expected node path is spelled out so the test catches any change in how the key is
		// built: credentials root, then host:port, then repository.
		ISecurePreferences node = SecurePreferencesFactory.getDefault().node("fr.brarivan.dsl.viewpoint.collab.credentials.user/" + HOST + ":2036/" + REPO);
		assertEquals("bob", node.get("user", null));
		assertTrue(node.isEncrypted("password"));
		// Flushing writes the encrypted store to the secure_storage file under the instance
		// location, which the next assertion checks.
		SecurePreferencesFactory.getDefault().flush();
		assertTrue(new File(Platform.getInstanceLocation().getURL().getFile(), "secure_storage").isFile());

		// Asking the registry for a manager opens the session with the stored credentials; nothing
		// in this test supplies them any other way.
		CDOSession session = CDORepositoryManagerRegistry.getRepositoryManager(config).getCurrentCDOSession();
		assertEquals("bob", session.getUserID());
		assertEquals(List.of("bob"), repository.getConnectedUserIDs());
		// With no COLLAB handler installed in this test, the server reports OpenID Connect as
		// disabled for this repository.
		assertFalse(new OpenIDConnectProtocolHelper(((CDONet4jSessionImpl) session).getConnector(), REPO).getOpenIDAuthenticationInfo().isEnabled());
		session.close();

		stored.clearCredentialsFromSecureStorage();
		CDOAuthenticationManager next = CDOAuthenticationManagerRegistry.getAuthenticationManager(config);
		next.setRepositoryConfig(config);
		// After the node is cleared, a fresh manager for the same config finds nothing and returns
		// null, not empty credentials.
		assertNull(next.getCredentials());

		store(new CollabCredentialsProvider(), null, "bob", "secret");
		// Storing through the base provider with no config does not feed the applications
		// provider, whose password then comes back empty rather than null.
		assertEquals(0, new CollabApplicationsCredentialsProvider("bob").getCredentials().getPassword().length);
		store(new CollabApplicationsCredentialsProvider("bob"), null, "bob", "secret");
		// Storing through the applications provider itself does make the password readable by a
		// new instance.
		assertEquals("secret", new String(new CollabApplicationsCredentialsProvider("bob").getCredentials().getPassword()));
		// An empty user ID still resolves to the entry stored for the first user.
		assertEquals("bob", new CollabApplicationsCredentialsProvider("").getCredentials().getUserID());
		IPasswordCredentials other = new CollabApplicationsCredentialsProvider("alice").getCredentials();
		assertEquals("alice", other.getUserID());
		// An unknown user gets its own ID back with a zero-length password.
		assertEquals(0, other.getPassword().length);
		store(new CollabApplicationsCredentialsProvider("bob"), null, "bob", "");
		// Storing an empty password overwrites the previous one and reads back with length 0.
		assertEquals(0, new CollabApplicationsCredentialsProvider("bob").getCredentials().getPassword().length);
	}

	@Test
	public void wrongPasswordIsRefusedAndForgotten() throws Exception {
		RepositoryConfig config = config("2037");
		CollabCredentialsProvider stored = store(new CollabCredentialsProvider(), config, "bob", "wrong");
		// Correct credentials stored under another port, used to show that the failure below
		// removes only the node of the failing config.
		CollabCredentialsProvider other = store(new CollabCredentialsProvider(), config("2039"), "bob", "right");
		// Opening port 2037 with the wrong stored password fails with NotAuthenticatedException
		// rather than returning a manager.
		assertThrows(NotAuthenticatedException.class, () -> CDORepositoryManagerRegistry.getRepositoryManager(config));
		// The refused credentials are dropped from storage by the failed attempt, so they are not
		// offered again.
		assertFalse(SecurePreferencesFactory.getDefault().nodeExists(stored.getSecurePreferencesNodeName()));
		assertTrue(SecurePreferencesFactory.getDefault().nodeExists(other.getSecurePreferencesNodeName()));
		// The failed attempt left no user connected.
		assertTrue(repository.getConnectedUserIDs().isEmpty());

		// Storing the right password again for the same config lets the next attempt succeed, so
		// the earlier failure does not block it.
		store(new CollabCredentialsProvider(), config, "bob", "right");
		CDOSession session = CDORepositoryManagerRegistry.getRepositoryManager(config).getCurrentCDOSession();
		assertEquals("bob", session.getUserID());
		session.close();
	}

	@Test
	public void serverAnswersOverTheCollabProtocol() throws Exception {
		// A one-element array lets the anonymous manager below hand back the info it receives.
		OpenIDAuthenticationInfo[] received = new OpenIDAuthenticationInfo[1];
		// Replaces the server's handler for COLLAB signal 202. It reads a repository name and
		// answers enabled only for this test's repository; the writes must keep the order the
		// client reads them in.
		StandInRepository.setSignalHandler("COLLAB", (short) 202, (in, out) -> {
			boolean enabled = REPO.equals(in.readString());
			out.writeBoolean(enabled);
			if (enabled) {
				out.writeBoolean(true);
				// Twelve strings in sequence; the assertions below show the second is read as the
				// client ID and the last as the user-info match claim.
				for (String value : new String[] { "code", "j03-client", "openid", "acr", "", "https://idp/auth", "https://idp/token",
						"https://idp/jwks", "https://idp", "https://idp/userinfo", "{}", "email" }) {
					out.writeString(value);
				}
				// Read back as the login timeout in milliseconds, followed by the loopback server
				// name and port.
				out.writeInt(30000);
				out.writeString("127.0.0.1");
				out.writeInt(8765);
			}
		});
		// Records the authentication info it is given and supplies the second account's token
		// credentials, so the session can only open through this manager.
		OpenIDConnectAuthenticationManagerProvider.setAuthenticationManager(new OpenIDConnectAuthenticationManagerProvider.IOpenIDConnectAuthenticationManager() {
			public void setAuthenticationInfo(OpenIDAuthenticationInfo info) {
				received[0] = info;
			}

			public void setRepositoryConfig(RepositoryConfig repositoryConfig) {
			}

			public boolean notifyAuthenticationFailed(String message) {
				return false;
			}

			public boolean isInteractive() {
				return true;
			}

			public IPasswordCredentials getCredentials() {
				return new PasswordCredentials("carol", "oidc-token".toCharArray());
			}
		});
		try {
			CDOSession session = CDORepositoryManagerRegistry.getRepositoryManager(config("2038")).getCurrentCDOSession();
			// The session's user is the one this manager supplied, not one from secure storage.
			assertEquals("carol", session.getUserID());
			OpenIDAuthenticationInfo.AuthenticationCodeFlowWithPKCE flow = received[0].getAuthenticationCodeFlowWithPKCE();
			assertEquals("j03-client", flow.getClientID());
			assertEquals("email", flow.getUserInfoMatchClaim());
			assertEquals(30000, flow.getLoginTimeoutMS());
			assertEquals("127.0.0.1", flow.getLoopbackServerName());
			assertEquals(8765, flow.getLoopbackServerPort());
			session.close();
		} finally {
			StandInRepository.setSignalHandler("COLLAB", (short) 202, null);
			OpenIDConnectAuthenticationManagerProvider.setAuthenticationManager(null);
		}
	}

	@Test
	public void serverTellsWhetherThePasswordIsToStore() throws Exception {
		SharedProjectFixture fixture = new SharedProjectFixture("j03shared");
		fixture.share(new CDOImporter(), "share");
		// A shared session opened from a local project linked to the shared repository.
		CollaborativeDAnalysisSessionImpl session = fixture.openSharedSession("j03local");
		// Reads the server's setting for this session, which is true here.
		assertTrue(new CollaborativeSessionQuery(session).isPasswordToStore());
		fixture.repository.setPasswordToStore(false);
		// A new query after the repository setting changes reports false, so the value is read
		// from the server each time rather than fixed when the session opened.
		assertFalse(new CollaborativeSessionQuery(session).isPasswordToStore());
		session.close(new NullProgressMonitor());
	}
}
