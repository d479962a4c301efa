/*
 * Checks how a repository manager opens, reuses, configures and closes CDO transactions bound to
 * resource sets, against a repository created for this class and removed after it. The first test
 * walks one session through reuse, option defaults, lock deactivation and branch selection, and
 * ends when closing the last transaction closes the session. The second turns durable locking on
 * for its own duration and checks how lock area IDs are handed out, refused and reused. Both tests
 * connect through the registry with the same host, port and repository name.
 */
package fr.brarivan.dsl.viewpoint.collab.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Optional;

import org.eclipse.emf.cdo.common.branch.CDOBranch;
import org.eclipse.emf.cdo.server.StandInRepository;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.transaction.CDOConflictResolver;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.internal.cdo.view.CDOViewImpl;
import org.eclipse.emf.spi.cdo.CDOMergingConflictResolver;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.api.branch.CDOBranchSelectorRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.branch.IBranchSelector;
import fr.brarivan.dsl.viewpoint.collab.api.preferences.CDOSiriusPreferenceKeys;
import fr.brarivan.dsl.viewpoint.collab.internal.CDOSiriusInvalidationPolicy;
import fr.brarivan.dsl.viewpoint.collab.internal.CDOSiriusStaleReferencePolicy;
import fr.brarivan.dsl.viewpoint.collab.internal.lock.listener.RelaxedConflictResolver;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType;

/** J04: open, configure and close the CDO transactions of resource sets. */
public class CDORepositoryManagerIT {

	/**
	 * Used to create the repository, to remove it and to connect to it.
	 */
	private static final String REPO = "repositoryManagerIT";

	private static StandInRepository repository;

	@BeforeAll
	public static void createRepository() {
		repository = StandInRepository.create(REPO);
	}

	@AfterAll
	public static void removeRepository() {
		StandInRepository.remove(REPO);
	}

	private static CDORepositoryManager connect() {
		// TCP on localhost port 2036; the registry returns the manager for this connection.
		return CDORepositoryManagerRegistry.getRepositoryManager("localhost", "2036", REPO, ConnectionType.TCP);
	}

	@Test
	public void transactionsAreReusedConfiguredOpenedOnTheSelectedBranchAndCloseTheSessionLast() {
		CDORepositoryManager manager = connect();
		CDOSession session = manager.getCurrentCDOSession();
		ResourceSetImpl resourceSet = new ResourceSetImpl();
		CDOTransaction transaction = manager.getOrCreateTransaction(resourceSet);
		// Asking again with the same resource set returns the transaction already open for it.
		assertSame(transaction, manager.getOrCreateTransaction(resourceSet));
		assertSame(session, transaction.getSession());
		assertSame(resourceSet, transaction.getResourceSet());
		assertTrue(transaction.getBranch().isMainBranch());
		// Two resolvers in this order: the relaxed one first, then CDO's merging resolver.
		CDOConflictResolver[] resolvers = transaction.options().getConflictResolvers();
		assertEquals(2, resolvers.length);
		assertTrue(resolvers[0] instanceof RelaxedConflictResolver);
		assertTrue(resolvers[1] instanceof CDOMergingConflictResolver);
		assertFalse(transaction.options().isAutoReleaseLocksEnabled());
		assertTrue(transaction.options().isDetachmentNotificationEnabled());
		assertTrue(transaction.options().isLockNotificationEnabled());
		// Lock state prefetch is read through the implementation options class, the only one that
		// exposes it here.
		assertTrue(((CDOViewImpl.OptionsImpl) transaction.options()).isLockStatePrefetchEnabled());
		assertTrue(transaction.options().getInvalidationPolicy() instanceof CDOSiriusInvalidationPolicy);
		assertTrue(transaction.options().getStaleReferencePolicy() instanceof CDOSiriusStaleReferencePolicy);
		// Durable locking is off by default, so the transaction has no lock area ID.
		assertNull(transaction.getDurableLockingID());

		// No branch is given, and DEACTIVATE_LOCK_MECHANISM set to TRUE turns off lock
		// notification and lock state prefetch.
		CDOTransaction unlocked = manager.getOrCreateTransaction(new ResourceSetImpl(), Optional.empty(),
				Map.of(CDORepositoryManager.DEACTIVATE_LOCK_MECHANISM, Boolean.TRUE));
		assertFalse(unlocked.options().isLockNotificationEnabled());
		assertFalse(((CDOViewImpl.OptionsImpl) unlocked.options()).isLockStatePrefetchEnabled());

		CDOBranch branch = repository.createBranch("b1");
		// A one-element array, so the anonymous selector reads a value that the test changes
		// later.
		String[] branchToUse = { branch.getPathName() };
		IBranchSelector selector = new IBranchSelector() {
			public boolean providesBranch(CDOSession s) {
				// Applies only to this manager's session, so other sessions keep their default
				// branch.
				return s == session;
			}

			public String getBranchToUse(CDOSession s) {
				return branchToUse[0];
			}
		};
		// Registered only around the two opens and removed in finally, so the selector stays out
		// of every other transaction.
		CDOBranchSelectorRegistry.registerBranchSelector(selector);
		CDOTransaction onBranch, onUnknownBranch;
		try {
			onBranch = manager.getOrCreateTransaction(new ResourceSetImpl());
			// A branch path the repository does not know, for which the manager falls back to the
			// main branch, as asserted below.
			branchToUse[0] = "MAIN/unknown";
			onUnknownBranch = manager.getOrCreateTransaction(new ResourceSetImpl());
		} finally {
			CDOBranchSelectorRegistry.removeBranchSelector(selector);
		}
		assertEquals(branch, onBranch.getBranch());
		assertTrue(onUnknownBranch.getBranch().isMainBranch());

		// Closing these three while the first transaction is still open leaves the session open
		// and still mapped to this manager in the registry.
		for (CDOTransaction t : new CDOTransaction[] { unlocked, onBranch, onUnknownBranch }) {
			manager.closeTransaction(t);
			assertTrue(t.isClosed());
		}
		assertFalse(session.isClosed());
		assertSame(manager, CDORepositoryManagerRegistry.getRepositoryManager(session));
		// Closing the last transaction closes the session, clears the current session, removes the
		// registry entry and leaves no connected user.
		manager.closeTransaction(transaction);
		assertTrue(transaction.isClosed());
		assertTrue(session.isClosed());
		assertNull(manager.getCurrentCDOSession());
		assertNull(CDORepositoryManagerRegistry.getRepositoryManager(session));
		assertTrue(repository.getConnectedUserIDs().isEmpty());
	}

	@Test
	public void durableLockingIdsAreReusedAndInvalidOnesRefused() {
		CDOSiriusActivator activator = CDOSiriusActivator.getDefault();
		// Turned on for this test only and reset in finally to its default, so durable locking
		// does not spread to other tests.
		activator.putBooleanCollabPreference(CDOSiriusPreferenceKeys.PREF_ENABLE_DURABLE_LOCKING, true);
		try {
			CDORepositoryManager manager = connect();
			CDOTransaction durable = manager.getOrCreateTransaction(new ResourceSetImpl());
			String durableLockingID = durable.getDurableLockingID();
			assertNotNull(durableLockingID);

			// An empty ID and an unknown ID are both refused with
			// InvalidDurableLockingIDException, and neither refusal closes or replaces the
			// session.
			assertThrows(InvalidDurableLockingIDException.class, () -> manager.getOrCreateTransaction(new ResourceSetImpl(), ""));
			CDOSession session = manager.getCurrentCDOSession();
			assertThrows(InvalidDurableLockingIDException.class, () -> manager.getOrCreateTransaction(new ResourceSetImpl(), "unknownLockArea"));
			assertSame(session, manager.getCurrentCDOSession());
			assertFalse(session.isClosed());
			assertSame(manager, CDORepositoryManagerRegistry.getRepositoryManager(session));

			// Closing the durable transaction closes the session, so the open below must connect a
			// new session that takes up the saved lock area ID.
			manager.closeTransaction(durable);
			assertTrue(session.isClosed());
			CDOTransaction reopened = manager.getOrCreateTransaction(new ResourceSetImpl(), durableLockingID);
			assertEquals(durableLockingID, reopened.getDurableLockingID());
			assertFalse(reopened.getSession().isClosed());
			manager.closeTransaction(reopened);
		} finally {
			activator.putCollabPreference(CDOSiriusPreferenceKeys.PREF_ENABLE_DURABLE_LOCKING,
					CDOSiriusPreferenceKeys.PREF_ENABLE_DURABLE_LOCKING.getInitializationDefaultValue());
		}
	}
}
