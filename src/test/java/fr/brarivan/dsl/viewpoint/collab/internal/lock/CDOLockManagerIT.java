/*
 * Integration tests in which two users, alice and bob, open one repository that shareProject
 * prepares once, and check that locks reach the other user's permission authority and refuse that
 * user's edits until released. The locks are taken either explicitly through the CDOLockManager
 * singleton or implicitly by editing. Each test builds its own User objects and closes them in a
 * finally block; each User has a separate resource set, editing domain and transaction, plus a
 * listener that records lock and release notifications. Those notifications are delivered by jobs
 * of the CDOLockListenerJob family, so a test joins that family before asserting what the other
 * user sees. Committed changes, such as the rename and removal saved in
 * editsLockImplicitlyAndCommitReleases, stay in the repository for any test that runs afterwards.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.internal.common.revision.CDORevisionImpl;
import org.eclipse.emf.cdo.server.StandInRepository;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.emf.transaction.Transaction;
import org.eclipse.emf.transaction.TransactionalCommandStack;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.net4j.util.security.IPasswordCredentials;
import org.eclipse.net4j.util.security.PasswordCredentials;
import org.eclipse.sirius.ecore.extender.business.api.permission.IAuthorityListener;
import org.eclipse.sirius.ecore.extender.business.api.permission.IPermissionAuthority;
import org.eclipse.sirius.ecore.extender.business.api.permission.LockStatus;
import org.eclipse.sirius.ecore.extender.business.api.permission.PermissionAuthorityRegistry;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DRepresentation;
import org.eclipse.sirius.viewpoint.DRepresentationDescriptor;
import org.eclipse.sirius.viewpoint.ViewpointFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.SharedProjectFixture;
import fr.brarivan.dsl.viewpoint.collab.api.CDOImporter;
import fr.brarivan.dsl.viewpoint.collab.api.CDOAuthenticationManager;
import fr.brarivan.dsl.viewpoint.collab.api.CDOAuthenticationManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.editingdomain.CDOEditingDomainFactory;
import fr.brarivan.dsl.viewpoint.collab.api.lock.CDOLockListenerJob;
import fr.brarivan.dsl.viewpoint.collab.api.lock.CDOLockManager;
import fr.brarivan.dsl.viewpoint.collab.api.lock.LockOperation;
import fr.brarivan.dsl.viewpoint.collab.api.preferences.CDOSiriusPreferenceKeys;
import fr.brarivan.dsl.viewpoint.collab.internal.ChangedObjectLocker;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

/** J06, J09: two users of a project shared by CDOImporter lock its elements, explicitly and as they edit, and see each other's locks. */
public class CDOLockManagerIT {

	/**
	 * REPO names both the repository and the shared project; MODEL and AIRD are the paths of the
	 * two shared resources that the tests open.
	 */
	private static final String REPO = "CDOLockManagerIT";
	private static final String MODEL = "/" + REPO + "/model.ecore", AIRD = "/" + REPO + "/representations.aird";
	/**
	 * One lock manager serves both users: the tests hand it objects from one user's transaction,
	 * and it reports the same element as locked by me for that user's copy and as locked by others
	 * for the other user's copy.
	 */
	private static final CDOLockManager LOCKS = CDOLockManager.INSTANCE;

	/** A user: its own repository manager (credentials per host), resource set, editing domain (or none) and transaction. */
	private static final class User {
		/**
		 * Each user has its own resource set, and the permission authority is looked up from it,
		 * so the two users' lock views stay apart.
		 */
		final ResourceSet resourceSet = new ResourceSetImpl();
		/**
		 * Null when the user is built without a domain; edit must then not be called.
		 */
		final TransactionalEditingDomain domain;
		/**
		 * Root of the user's local in-memory .aird, put on the resource set before the transaction
		 * is opened there.
		 */
		final DAnalysis analysis = ViewpointFactory.eINSTANCE.createDAnalysis();
		final CDORepositoryManager manager;
		final CDOTransaction transaction;
		final IPermissionAuthority authority;
		/**
		 * Every instance notified to this user's authority, in arrival order; copy-on-write lists
		 * because the listener runs on notification jobs while the test thread reads the lists.
		 */
		final List<EObject> locked = new CopyOnWriteArrayList<>(), released = new CopyOnWriteArrayList<>();

		/**
		 * Opens the user with an editing domain; a null durableLockingID asks for a new
		 * transaction rather than a durable one.
		 */
		User(String name, String durableLockingID) throws Exception {
			this(name, durableLockingID, true);
		}

		User(String name, String durableLockingID, boolean withDomain) throws Exception {
			domain = withDomain ? new CDOEditingDomainFactory().createEditingDomain(resourceSet) : null;
			// an empty local .aird, as a session about to be connected has: the plug-in's permission provider applies
			Resource aird = new XMIResourceImpl(URI.createURI("memory:/" + name + "/local.aird"));
			aird.getContents().add(analysis);
			resourceSet.getResources().add(aird);
			// Registry entry for this user name, port 2036, the test repository and TCP; the
			// authentication manager that shareProject registers under the key name + ":2036"
			// supplies its credentials without prompting.
			manager = CDORepositoryManagerRegistry.getRepositoryManager(name, "2036", REPO, ConnectionType.TCP);
			// With an id, the transaction reopens that durable-locking view, so the locks kept
			// under it are found again; without one, getOrCreateTransaction gets only the resource
			// set.
			transaction = durableLockingID == null ? manager.getOrCreateTransaction(resourceSet) : manager.getOrCreateTransaction(resourceSet, durableLockingID);
			authority = PermissionAuthorityRegistry.getDefault().getPermissionAuthority(resourceSet);
			// This recording listener is added first; a test may add more listeners after it.
			authority.addAuthorityListener(new IAuthorityListener() {
				public void notifyIsLocked(Collection<EObject> instances) { locked.addAll(instances); }
				public void notifyIsReleased(Collection<EObject> instances) { released.addAll(instances); }
			});
		}

		/**
		 * Looks the class up by name in the first root of MODEL as this user's transaction reads
		 * it, so alice.type("Thing") and bob.type("Thing") are two copies of one stored element; a
		 * name missing from the package gives null.
		 */
		EClass type(String name) {
			return (EClass) ((EPackage) transaction.getResource(MODEL).getContents().get(0)).getEClassifier(name);
		}

		/**
		 * Runs the change as a RecordingCommand through the plain execute, where a refused change
		 * comes out as the OperationCanceledException that
		 * aRemovalRefusedByALockTakesTheLockWhenTriedAgain expects; tests that need the
		 * RollbackException and its status call the TransactionalCommandStack overload with null
		 * options instead.
		 */
		void edit(Runnable change) {
			domain.getCommandStack().execute(new RecordingCommand(domain) {
				protected void doExecute() { change.run(); }
			});
		}

		/**
		 * Commits between the lock manager's two commit hooks;
		 * editsLockImplicitlyAndCommitReleases shows that after this sequence the locks taken by
		 * editing are released for both users.
		 */
		void save() throws Exception {
			LOCKS.transactionAboutToCommit(transaction);
			transaction.commit();
			LOCKS.transactionCommitted(transaction);
		}

		/**
		 * Closes through the same repository manager that opened the transaction.
		 */
		void close() {
			manager.closeTransaction(transaction);
		}
	}

	/**
	 * Shares the project once for all tests, then in a separate transaction appends Durable,
	 * Edited and Removed after the classes already in the package, so the users later find them
	 * after Thing in that order.
	 */
	@BeforeAll
	static void shareProject() throws Exception {
		SharedProjectFixture fixture = new SharedProjectFixture(REPO);
		fixture.share(new CDOImporter(), "Share the project");
		CDORepositoryManager manager = fixture.manager();
		CDOTransaction transaction = manager.getOrCreateTransaction(new ResourceSetImpl());
		EPackage model = (EPackage) transaction.getResource(MODEL).getContents().get(0);
		for (String name : List.of("Durable", "Edited", "Removed")) {
			EClass type = EcoreFactory.eINSTANCE.createEClass();
			type.setName(name);
			model.getEClassifiers().add(type);
		}
		// Removed gets one attribute, so its removal has a child whose lock can be checked as
		// well.
		EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
		attribute.setName("attribute");
		((EClass) model.getEClassifier("Removed")).getEStructuralFeatures().add(attribute);
		// Committing and closing here means the users' own transactions read the new classes from
		// the repository.
		transaction.commit();
		manager.closeTransaction(transaction);
		// The credentials returned by the authentication managers below are built from the user
		// name to match what is given here.
		fixture.repository.addUser("alice", "a").addUser("bob", "b");
		for (String user : List.of("alice", "bob")) {
			// The key user + ":2036" matches the name and port that User passes to
			// getRepositoryManager; being non-interactive and refusing retries on failure, the
			// manager never prompts.
			CDOAuthenticationManagerRegistry.registerAuthenticationManager(user + ":2036", new CDOAuthenticationManager() {
				public boolean isInteractive() { return false; }
				public IPasswordCredentials getCredentials() { return new PasswordCredentials(user, user.substring(0, 1).toCharArray()); }
				public void setRepositoryConfig(RepositoryConfig config) { }
				public boolean notifyAuthenticationFailed(String message) { return false; }
			});
		}
	}

	/**
	 * Drops the repository and unregisters both authentication managers by registering null under
	 * their keys.
	 */
	@AfterAll
	static void removeRepository() {
		StandInRepository.remove(REPO);
		for (String user : List.of("alice", "bob")) CDOAuthenticationManagerRegistry.registerAuthenticationManager(user + ":2036", null);
	}

	/**
	 * Converts each EObject to its CDOObject, keeping the order, since the lock manager takes
	 * CDOObjects.
	 */
	private static List<CDOObject> cdo(EObject... objects) {
		List<CDOObject> result = new ArrayList<>();
		for (EObject o : objects) result.add(CDOUtil.getCDOObject(o));
		return result;
	}

	private static void awaitLockNotifications() throws InterruptedException {
		// Blocks until no job of the lock listener family is waiting or running; null means no
		// progress monitor.
		Job.getJobManager().join(CDOLockListenerJob.FAMILY, null);
	}

	@Test
	public void aLockSeenWhileTheOtherUserIsNotifiedIsNotifiedToo() throws Exception {
		// Bob gets a second listener that, on the first lock notification, counts down notifying
		// and then blocks the notifying job for up to 10 s until lockedAgain is counted down.
		User alice = new User("alice", null), bob = new User("bob", null);
		CountDownLatch notifying = new CountDownLatch(1), lockedAgain = new CountDownLatch(1);
		bob.authority.addAuthorityListener(new IAuthorityListener() {
			public void notifyIsLocked(Collection<EObject> instances) {
				notifying.countDown();
				try {
					lockedAgain.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// Restores the interrupt flag so the job thread still sees the interrupt.
					Thread.currentThread().interrupt();
				}
			}
			public void notifyIsReleased(Collection<EObject> instances) { }
		});
		try {
			List<CDOObject> both = cdo(alice.type("Thing"), alice.type("Durable"));
			// Locks only Thing first; Durable is locked once the job is inside bob's blocking
			// listener.
			LOCKS.acquireLock(both.subList(0, 1), true, false);
			// Returns once delivery of the first lock has started, so the next acquire happens
			// during that delivery.
			assertTrue(notifying.await(10, TimeUnit.SECONDS));
			// the job is running its notifications when the second lock comes
			LOCKS.acquireLock(both.subList(1, 2), true, false);
			lockedAgain.countDown();
			awaitLockNotifications();
			// After the job is released and joined, bob's list must hold both classes in lock
			// order, so the second lock was not dropped while the first was being delivered.
			assertEquals(List.of(bob.type("Thing"), bob.type("Durable")), bob.locked);
			// Releases both so that later tests find Thing and Durable free.
			LOCKS.releaseExplicitLocks(both, false);
			awaitLockNotifications();
		} finally {
			alice.close();
			bob.close();
		}
	}

	@Test
	public void explicitLockIsSeenByTheOtherUserWhoseEditIsRefusedUntilReleased() throws Exception {
		User alice = new User("alice", null), bob = new User("bob", null);
		try {
			EClass mine = alice.type("Thing"), theirs = bob.type("Thing");
			// Before any lock, bob's copy is reported free.
			assertEquals(LockStatus.NOT_LOCKED, bob.authority.getLockStatus(theirs));

			LOCKS.acquireLock(cdo(mine), true, false);
			awaitLockNotifications();
			// An explicit acquire counts both as a lock by me and as an explicit one.
			assertTrue(LOCKS.isLockedByMe(mine) && LOCKS.isExplicitlyLockedByMe(mine));
			assertEquals(LockStatus.LOCKED_BY_ME, alice.authority.getLockStatus(mine));
			assertTrue(LOCKS.isLockedByOthers(theirs));
			assertEquals(LockStatus.LOCKED_BY_OTHER, bob.authority.getLockStatus(theirs));
			// Seen from bob, the same element is locked by other and not editable, and his
			// recording listener was told.
			assertFalse(bob.authority.canEditInstance(theirs));
			assertTrue(bob.locked.contains(theirs));

			// The overload with null options throws the RollbackException itself, so the
			// assertions below can read its status.
			RollbackException refused = assertThrows(RollbackException.class, () -> ((TransactionalCommandStack) bob.domain.getCommandStack())
					.execute(new RecordingCommand(bob.domain) {
						protected void doExecute() { theirs.setName("ByBob"); }
					}, null));
			assertEquals(IStatus.CANCEL, refused.getStatus().getSeverity());
			assertEquals(ChangedObjectLocker.REMOTE_ELEMENT_MODIFICATION_LOCK_ERROR_STATUS, refused.getStatus().getMessage());
			// The rollback undid bob's rename, leaving his transaction with nothing to commit.
			assertEquals("Thing", theirs.getName());
			assertFalse(bob.transaction.isDirty());

			LOCKS.releaseExplicitLocks(cdo(mine), false);
			awaitLockNotifications();
			// After the release, bob is notified and may edit again.
			assertTrue(bob.released.contains(theirs));
			assertEquals(LockStatus.NOT_LOCKED, bob.authority.getLockStatus(theirs));
			assertTrue(bob.authority.canEditInstance(theirs));
			bob.edit(() -> theirs.setName("ByBob"));
			assertEquals("ByBob", theirs.getName());
			// Bob's uncommitted rename took an implicit lock of its own, which alice now sees as
			// held by the other user.
			assertTrue(LOCKS.isLockedByOthers(mine));
		} finally {
			alice.close();
			bob.close();
		}
	}

	/** Locks taken by the plug-in's own strategies as a user edits: the default one locks what is edited, the relaxed one spares filtered containers. */
	@Test
	public void editsLockImplicitlyAndCommitReleases() throws Exception {
		User alice = new User("alice", null), bob = new User("bob", null);
		try {
			// Registering the eClassifiers reference in alice's change filter is what lets the
			// relaxed strategy leave the package unlocked when classes are added to or removed
			// from it below.
			ChangeFilter.getChangeFilterFromTransaction(alice.transaction).registerContainmentReference(EcorePackage.Literals.EPACKAGE__ECLASSIFIERS);
			EClass edited = alice.type("Edited"), removed = alice.type("Removed"), theirs = bob.type("Edited");
			EPackage model = edited.getEPackage();
			// A plain rename, with no explicit acquire, locks the renamed class.
			alice.edit(() -> edited.setName("EditedByAlice"));
			awaitLockNotifications();
			assertEquals(LockStatus.LOCKED_BY_ME, alice.authority.getLockStatus(edited));
			assertEquals(LockStatus.LOCKED_BY_OTHER, bob.authority.getLockStatus(theirs));
			RollbackException refused = assertThrows(RollbackException.class, () -> ((TransactionalCommandStack) bob.domain.getCommandStack())
					.execute(new RecordingCommand(bob.domain) {
						protected void doExecute() { theirs.setName("EditedByBob"); }
					}, null));
			assertEquals(ChangedObjectLocker.REMOTE_ELEMENT_MODIFICATION_LOCK_ERROR_STATUS, refused.getStatus().getMessage());
			// Bob's refused rename left both the name and his transaction unchanged.
			assertTrue("Edited".equals(theirs.getName()) && !bob.transaction.isDirty());

			// An addition and a removal in one command; the new class has no name, which shows up
			// as null in the list checked after the save.
			alice.edit(() -> {
				model.getEClassifiers().add(EcoreFactory.eINSTANCE.createEClass());
				EcoreUtil.remove(removed);
			});
			EClass theirsRemoved = bob.type("Removed");
			// the relaxed strategy leaves the container of additions and removals unlocked; the removed subtree is locked
			assertFalse(LOCKS.isLockedByOthers(theirs.getEPackage()));
			assertTrue(LOCKS.isLockedByOthers(theirsRemoved) && LOCKS.isLockedByOthers(theirsRemoved.getEStructuralFeatures().get(0)));

			// Saving releases every lock that alice's edits took, and bob's copies receive the
			// committed changes.
			alice.save();
			awaitLockNotifications();
			assertEquals(LockStatus.NOT_LOCKED, alice.authority.getLockStatus(edited));
			assertEquals(LockStatus.NOT_LOCKED, bob.authority.getLockStatus(theirs));
			// Bob's package lists the classes in stored order: the rename applied, the unnamed
			// added class last and Removed gone.
			assertEquals(Arrays.asList("Thing", "Durable", "EditedByAlice", null), theirs.getEPackage().getEClassifiers().stream().map(EClassifier::getName).collect(Collectors.toList()));
			// Bob's copy of Removed is detached, and the package no longer finds it by name.
			assertTrue(theirsRemoved.eContainer() == null && theirs.getEPackage().getEClassifier("Removed") == null);
			bob.edit(() -> theirs.setName("EditedByBob"));
			assertEquals("EditedByBob", theirs.getName());
		} finally {
			alice.close();
			bob.close();
		}
	}

	/** An element the user may not write (its revision is read-only) is reported as locked for good, not as free to edit. */
	@Test
	public void elementWithoutWritePermissionIsLockedPermanently() throws Exception {
		User alice = new User("alice", null);
		try {
			// The revision behind alice's copy is marked as not writable, as a revision without
			// write permission would be.
			EClass mine = alice.type("Thing");
			((CDORevisionImpl) CDOUtil.getCDOObject(mine).cdoRevision()).setWritable(false);
			assertFalse(alice.authority.canEditInstance(mine));
			assertEquals(LockStatus.LOCKED_PERMANENTLY, alice.authority.getLockStatus(mine));
		} finally {
			alice.close();
		}
	}

	/** The locker that the plug-in installs on an editing domain keeps the domain's other default transaction options. */
	@Test
	public void lockerKeepsTheDomainsOtherDefaultTransactionOptions() throws Exception {
		// A fresh resource set and editing domain whose default options are set before any
		// transaction is opened on that resource set.
		ResourceSet resourceSet = new ResourceSetImpl();
		TransactionalEditingDomain.DefaultOptions options = TransactionUtil.getAdapter(new CDOEditingDomainFactory().createEditingDomain(resourceSet),
				TransactionalEditingDomain.DefaultOptions.class);
		// The defaults become a map holding only NO_TRIGGERS before the locker is installed.
		options.setDefaultTransactionOptions(Map.of(Transaction.OPTION_NO_TRIGGERS, Boolean.TRUE));
		CDORepositoryManager manager = CDORepositoryManagerRegistry.getRepositoryManager("alice", "2036", REPO, ConnectionType.TCP);
		// Opening the transaction on the resource set is what installs the locker on the domain.
		CDOTransaction transaction = manager.getOrCreateTransaction(resourceSet);
		try {
			// The locker sits under the "validate_edit" key, and the NO_TRIGGERS entry set earlier
			// is still present, so installing it added to the defaults rather than replacing them.
			assertTrue(options.getDefaultTransactionOptions().get("validate_edit") instanceof ChangedObjectLocker);
			assertEquals(Boolean.TRUE, options.getDefaultTransactionOptions().get(Transaction.OPTION_NO_TRIGGERS));
		} finally {
			manager.closeTransaction(transaction);
		}
	}

	/** Records the callbacks it gets from a lock manager. */
	public static class RecordingLockOperation implements LockOperation {
		/**
		 * Shared by every instance and never cleared, so the exact-list assertion in
		 * lockOperationIsToldTheEndOfAnAcquisitionWithNothingToLock holds only while no other test
		 * contributes this operation.
		 */
		static final List<String> CALLS = new CopyOnWriteArrayList<>();
		public void preLockAcquire() { CALLS.add("preLockAcquire"); }
		public void postLockAcquire() { CALLS.add("postLockAcquire"); }
		public void preLockRelease() { CALLS.add("preLockRelease"); }
		public void postLockRelease() { CALLS.add("postLockRelease"); }
	}

	/** A contributed lock operation is told the end of an acquisition that finds nothing to lock: an element locked by me already, a new one. */
	@Test
	public void lockOperationIsToldTheEndOfAnAcquisitionWithNothingToLock() throws Exception {
		User alice = new User("alice", null);
		LockStrategyContribution contribution = null;
		try {
			EPackage model = alice.type("Thing").getEPackage();
			EClass created = EcoreFactory.eINSTANCE.createEClass();
			// With no containment registered in this user's filter, adding to the package locks
			// the package, so the acquire below finds it locked by me already.
			alice.edit(() -> model.getEClassifiers().add(created));
			assertTrue(LOCKS.isLockedByMe(model));
			// a lock manager reads the contributions on its first lock operation: a new one, made after the contribution
			contribution = new LockStrategyContribution("recordingLockOperation", LockOperationProvider.LOCK_OPERATION_EXTENSION_POINT,
					"<lockOperation class=\"" + RecordingLockOperation.class.getName() + "\"/>", () -> true);
			// The package is already locked by me and created is new, so the acquire returns an
			// empty collection, yet the contributed operation is still called before and after it.
			assertTrue(new CDOLockManagerImpl().acquireLock(cdo(model, created), true, false).isEmpty());
			assertEquals(List.of("preLockAcquire", "postLockAcquire"), RecordingLockOperation.CALLS);
		} finally {
			if (contribution != null) {
				// A condition that is always true makes remove return without waiting, as the
				// constructor did above.
				contribution.remove(() -> true);
			}
			alice.close();
		}
	}

	@Test
	public void durableLocksOutliveTheTransactionAndAreFoundAgainWithItsId() throws Exception {
		CDOSiriusActivator activator = CDOSiriusActivator.getDefault();
		// Durable locking is switched on before alice's transaction opens, so that transaction
		// gets a durable-locking id; the finally block puts the preference back to its default.
		activator.putBooleanCollabPreference(CDOSiriusPreferenceKeys.PREF_ENABLE_DURABLE_LOCKING, true);
		User alice = new User("alice", null), bob = null, aliceAgain = null;
		try {
			String durableLockingID = alice.transaction.getDurableLockingID();
			assertNotNull(durableLockingID);
			// Alice locks Durable explicitly and closes her transaction without releasing it.
			LOCKS.acquireLock(cdo(alice.type("Durable")), true, false);
			alice.close();

			bob = new User("bob", null);
			EClass theirs = bob.type("Durable");
			// The lock outlives the closed transaction: bob sees it held by another user.
			assertEquals(LockStatus.LOCKED_BY_OTHER, bob.authority.getLockStatus(theirs));

			// Reopening with the same id gives alice the lock back as her own.
			aliceAgain = new User("alice", durableLockingID);
			EClass mine = aliceAgain.type("Durable");
			assertEquals(durableLockingID, aliceAgain.transaction.getDurableLockingID());
			assertEquals(LockStatus.LOCKED_BY_ME, aliceAgain.authority.getLockStatus(mine));
			// Releasing it there frees the element for bob, who also receives a release
			// notification.
			LOCKS.releaseExplicitLocks(cdo(mine), false);
			awaitLockNotifications();
			assertFalse(LOCKS.isLockedByOthers(theirs));
			assertTrue(bob.released.contains(theirs));
		} finally {
			activator.putBooleanCollabPreference(CDOSiriusPreferenceKeys.PREF_ENABLE_DURABLE_LOCKING,
					Boolean.parseBoolean(CDOSiriusPreferenceKeys.PREF_ENABLE_DURABLE_LOCKING.getInitializationDefaultValue()));
			// Alice's first transaction was already closed in the try block; only the users
			// actually created are closed here.
			for (User user : new User[] { bob, aliceAgain }) if (user != null) user.close();
		}
	}

	@Test
	public void frozenNotificationJobFreezesAndUnfreezesARepresentation() throws Exception {
		User alice = new User("alice", null);
		try {
			// Opens the shared .aird and takes the first representation of its first view, which
			// the shared project provides.
			DAnalysis shared = (DAnalysis) alice.transaction.getResource(AIRD).getContents().get(0);
			DRepresentationDescriptor descriptor = shared.getOwnedViews().get(0).getOwnedRepresentationDescriptors().get(0);
			DRepresentation diagram = descriptor.getRepresentation();
			// Freezes the diagram through the job and waits for that job's family, as the lock
			// tests do with the listener jobs.
			new FrozenNotificationJob(diagram, true).schedule();
			Job.getJobManager().join(FrozenNotificationJob.FAMILY, null);
			// A frozen representation is reported as locked by others and not editable.
			assertTrue(alice.authority.isFrozen(diagram));
			assertFalse(alice.authority.canEditInstance(diagram));
			assertEquals(LockStatus.LOCKED_BY_OTHER, alice.authority.getLockStatus(diagram));

			// Unfreezing makes it editable again and notifies the release of both the diagram and
			// its descriptor.
			new FrozenNotificationJob(diagram, false).schedule();
			Job.getJobManager().join(FrozenNotificationJob.FAMILY, null);
			assertFalse(alice.authority.isFrozen(diagram));
			assertTrue(alice.authority.canEditInstance(diagram));
			assertTrue(alice.released.containsAll(List.of(diagram, descriptor)));
		} finally {
			alice.close();
		}
	}

	/** A removal refused by another user's lock is cancelled, and once the lock is released the same removal takes the lock. */
	@Test
	public void aRemovalRefusedByALockTakesTheLockWhenTriedAgain() throws Exception {
		User alice = new User("alice", null), bob = new User("bob", null);
		try {
			EClass mine = alice.type("Durable"), theirs = bob.type("Durable");
			EPackage model = theirs.getEPackage();
			// Alice's explicit lock on Durable, awaited so that bob's authority knows of it.
			LOCKS.acquireLock(cdo(mine), true, false);
			awaitLockNotifications();
			// The refused removal surfaces through edit's plain execute as
			// OperationCanceledException, and the class stays in the package.
			assertThrows(OperationCanceledException.class, () -> bob.edit(() -> EcoreUtil.remove(theirs)));
			assertEquals(model, theirs.eContainer());

			LOCKS.releaseExplicitLocks(cdo(mine), false);
			awaitLockNotifications();
			// Once released, the same removal is accepted and takes a lock, which alice now sees
			// on her copy as held by the other user.
			bob.edit(() -> EcoreUtil.remove(theirs));
			assertEquals(LockStatus.LOCKED_BY_OTHER, alice.authority.getLockStatus(mine));
		} finally {
			alice.close();
			bob.close();
		}
	}
}
