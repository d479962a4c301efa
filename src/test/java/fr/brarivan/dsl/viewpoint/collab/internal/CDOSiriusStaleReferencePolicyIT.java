/*
 * Tests how a shared session reacts when another user deletes model elements it references. The
 * BeforeAll method shares a project once and commits two extra classes, each with a "uses"
 * annotation that references a class: Other references Thing and Held references Gone. Before each
 * test, user B gets a fresh session and transaction and a log listener starts collecting warnings;
 * after each test both are removed. Each test opens user A's shared session through the fixture,
 * lets B delete or lock elements and commit, and then checks what A sees: stale proxies,
 * references removed with a logged warning, a save refused while a lock holds, and a state that
 * stays clean. The transaction helper at the end gives the CDO transaction behind a session, which
 * the class lookups and the dirty check read.
 */
package fr.brarivan.dsl.viewpoint.collab.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.CDOState;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.net4j.util.concurrent.IRWLockManager.LockType;
import org.eclipse.sirius.business.api.session.SessionStatus;
import org.eclipse.sirius.diagram.DDiagram;
import org.eclipse.sirius.diagram.DNode;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import fr.brarivan.dsl.viewpoint.collab.SharedProjectFixture;
import fr.brarivan.dsl.viewpoint.collab.api.CDOImporter;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.lock.CDOLockListenerJob;
import fr.brarivan.dsl.viewpoint.collab.internal.remotesession.CollaborativeDAnalysisSessionImpl;

/** J05: user B deletes model elements that user A's shared session references: its diagram's node, an annotation of another class. */
public class CDOSiriusStaleReferencePolicyIT {
	/**
	 * MODEL is the path of the shared ecore resource in the repository, used by both users'
	 * lookups.
	 */
	private static final String NAME = "CDOSiriusStaleReferencePolicyIT", MODEL = "/" + NAME + "/model.ecore";
	private static SharedProjectFixture fixture;
	/**
	 * A thread-safe list, so warnings the listener adds on any thread can be read safely by the
	 * test thread.
	 */
	private final List<IStatus> warnings = new CopyOnWriteArrayList<>();
	/**
	 * Only warnings are kept, so the tests can count exactly the warnings the cleaning writes.
	 */
	private final ILogListener logListener = (status, plugin) -> {
		if (status.getSeverity() == IStatus.WARNING) warnings.add(status);
	};
	/**
	 * User B's side, opened before each test and closed after it, so each test starts with a clean
	 * B.
	 */
	private CDOSession b;
	private CDOTransaction bTx;

	/** The shared model gets Other and Held, each with an annotation referencing a class: Thing and Gone. */
	@BeforeAll
	static void share() throws Exception {
		fixture = new SharedProjectFixture(NAME);
		fixture.share(new CDOImporter(), "share");
		CDOSession session = fixture.openSession();
		CDOTransaction tx = session.openTransaction();
		EPackage model = (EPackage) tx.getResource(MODEL).getContents().get(0);
		type(model, "Other", (EClass) model.getEClassifier("Thing"));
		// The inner call runs first, so Gone is added to the package before Held references it.
		type(model, "Held", type(model, "Gone", null));
		// A single commit brings both classes and their annotations into the repository before any
		// test opens a session.
		tx.commit();
		session.close();
	}

	/**
	 * Adds a new class with the given name to the package; the "uses" annotation is only added
	 * when a referenced class is given.
	 */
	private static EClass type(EPackage model, String name, EClass used) {
		EClass type = EcoreFactory.eINSTANCE.createEClass();
		type.setName(name);
		model.getEClassifiers().add(type);
		if (used != null) {
			EAnnotation uses = EcoreFactory.eINSTANCE.createEAnnotation();
			uses.setSource("uses");
			uses.getReferences().add(used);
			type.getEAnnotations().add(uses);
		}
		return type;
	}

	private static EAnnotation uses(EClass type) {
		return type.getEAnnotation("uses");
	}

	/**
	 * JUnit makes a new instance for each test by default, so the warnings list starts empty and
	 * only this test's log entries reach it.
	 */
	@BeforeEach
	void userB() {
		b = fixture.openSession();
		bTx = b.openTransaction();
		Platform.addLogListener(logListener);
	}

	@AfterEach
	void close() {
		Platform.removeLogListener(logListener);
		b.close();
	}

	/**
	 * Looks up a class through A's CDO transaction, the same objects A's session shows.
	 */
	private static EClass classIn(CollaborativeDAnalysisSessionImpl session, String name) {
		return (EClass) ((EPackage) transaction(session).getResource(MODEL).getContents().get(0)).getEClassifier(name);
	}

	private EClass classOfB(String name) {
		return (EClass) ((EPackage) bTx.getResource(MODEL).getContents().get(0)).getEClassifier(name);
	}

	@Test
	public void referencesToAnElementDeletedByAnotherUserReadAsStaleAndAreCleanedWithoutDirtying() throws Exception {
		CollaborativeDAnalysisSessionImpl a = fixture.openSharedSession("staleA");
		try {
			// The first referenced analysis is the shared one; its first view's first
			// representation is the diagram whose first element is the node checked below.
			DAnalysis shared = a.getMainAnalysis().getReferencedAnalysis().get(0);
			DNode node = (DNode) ((DDiagram) shared.getOwnedViews().get(0).getOwnedRepresentationDescriptors().get(0).getRepresentation())
					.getOwnedDiagramElements().get(0);
			EClass thing = classIn(a, "Thing");
			EAnnotation uses = uses(classIn(a, "Other"));
			assertSame(thing, node.getTarget());
			assertEquals(List.of(thing), uses.getReferences());
			// Saving first makes SYNC the starting point, so the SYNC checked after the deletion
			// shows that the cleaning did not dirty the session.
			a.save(new NullProgressMonitor());
			assertEquals(SessionStatus.SYNC, a.getStatus());

			// B deletes Thing in its own transaction and commits; the checks that follow read A's
			// objects right after the commit.
			EcoreUtil.remove(classOfB("Thing"));
			bTx.commit();

			// the node keeps its target and semantic element, both read as the same stale proxy
			EObject stale = node.getTarget();
			// The node's target is an INVALID CDO object that reads as a proxy, and the semantic
			// elements list holds the same instance.
			assertTrue(stale instanceof CDOSiriusStaleObject && stale.eIsProxy());
			assertEquals(CDOState.INVALID, ((CDOObject) stale).cdoState());
			assertSame(stale, node.getSemanticElements().get(0));
			// the annotation's reference is described in the log and removed, the session stays clean
			assertTrue(uses.getReferences().isEmpty());
			// Exactly one warning: it comes from the annotation's reference, which is removed,
			// while the node keeps its stale reference without logging one.
			assertEquals(1, warnings.size(), warnings.toString());
			assertTrue(warnings.get(0).getMessage().contains("is referencing an unknown element through the feature 'references'"));
			assertEquals(SessionStatus.SYNC, a.getStatus());
			// Nothing is left to commit on A's side, as the session status already showed.
			assertFalse(transaction(a).isDirty());
		} finally {
			a.close(new NullProgressMonitor());
		}
	}

	@Test
	public void referenceOfAnElementLockedByAnotherUserWaitsForItsReleaseAndBlocksSave() throws Exception {
		CollaborativeDAnalysisSessionImpl a = fixture.openSharedSession("lockedA");
		try {
			EAnnotation uses = uses(classIn(a, "Held"));
			CDOObject usesOfB = CDOUtil.getCDOObject(uses(classOfB("Held")));
			// With auto release off, B's commit keeps the write lock; the lock call waits up to
			// 1000 ms to get it.
			bTx.options().setAutoReleaseLocksEnabled(false);
			bTx.lockObjects(List.of(usesOfB), LockType.WRITE, 1000);
			// Gone is deleted while B holds the lock on Held's annotation, so A cannot clean that
			// reference yet.
			EcoreUtil.remove(classOfB("Gone"));
			bTx.commit();

			Object stale = uses.getReferences().get(0);
			assertTrue(stale instanceof CDOSiriusStaleObject);
			// The cleaner kept for A's transaction holds the one reference that waits for the
			// lock.
			ForbiddenStaleReferenceCleaner cleaner = CDORepositoryManagerRegistry.getRepositoryManager(a).getForbiddenStaleReferenceCleaner(transaction(a));
			assertEquals(1, cleaner.getStaleReferencesToClean().size());

			// a save of A's other changes is refused while the reference waits
			TransactionalEditingDomain domain = a.getTransactionalEditingDomain();
			EClass other = classIn(a, "Other"), otherOfB = classOfB("Other");
			// An unrelated change by A, made through the command stack so that it dirties A's
			// session.
			domain.getCommandStack().execute(new RecordingCommand(domain) {
				protected void doExecute() { other.setName("OtherByA"); }
			});
			// The save is refused as a whole: the stale reference stays, and B still reads the old
			// name, so nothing of A's change was committed.
			assertThrows(ForbiddenStaleReferenceException.class, () -> a.save(new NullProgressMonitor()));
			assertEquals(List.of(stale), uses.getReferences());
			assertEquals("Other", otherOfB.getName());

			bTx.unlockObjects(List.of(usesOfB), LockType.WRITE);
			// Waits for the lock listener jobs; without the join the checks below could run before
			// the release reaches the cleaner.
			Job.getJobManager().join(CDOLockListenerJob.FAMILY, null);
			// the release notice reaches the cleaner, which removes the reference; then the save goes through
			assertTrue(uses.getReferences().isEmpty());
			assertTrue(cleaner.getStaleReferencesToClean().isEmpty());
			// With nothing left waiting, the save goes through and B reads A's new name.
			a.save(new NullProgressMonitor());
			assertEquals("OtherByA", otherOfB.getName());
		} finally {
			a.close(new NullProgressMonitor());
		}
	}

	@Test
	public void referenceTypedByADynamicClassToAnElementDeletedByAnotherUserIsCleaned() throws Exception {
		CollaborativeDAnalysisSessionImpl a = fixture.openSharedSession("dynamicA");
		try {
			// B shares a holder referencing an item, both of a dynamic package (no Java class behind them)
			EPackage dynamic = EcoreFactory.eINSTANCE.createEPackage();
			EClass item = type(dynamic, "Item", null), holder = type(dynamic, "Holder", null);
			EReference held = EcoreFactory.eINSTANCE.createEReference();
			held.setName("held");
			held.setEType(item);
			holder.getEStructuralFeatures().add(held);
			// The holder references the item through the "held" feature.
			EObject itemOfB = EcoreUtil.create(item), holderOfB = EcoreUtil.create(holder);
			holderOfB.eSet(held, itemOfB);
			// The holder is added first, so A reads it at index 0 of the new resource.
			bTx.createResource("/" + NAME + "/dynamic").getContents().addAll(List.of(holderOfB, itemOfB));
			bTx.commit();
			EObject holderOfA = transaction(a).getResource("/" + NAME + "/dynamic").getContents().get(0);
			assertNotNull(holderOfA.eGet(held));

			// Deleting the item makes A's reference stale; it is cleared to null and logs one
			// warning naming the "held" feature.
			EcoreUtil.remove(itemOfB);
			bTx.commit();
			// the stale reference is described in the log and removed, as one typed by a generated class
			assertNull(holderOfA.eGet(held));
			assertEquals(1, warnings.size(), warnings.toString());
			assertTrue(warnings.get(0).getMessage().contains("through the feature 'held'"));
		} finally {
			a.close(new NullProgressMonitor());
		}
	}

	/**
	 * Gives the repository manager's transaction for the session; it is the same transaction that
	 * classIn reads and that the dirty check tests.
	 */
	private static CDOTransaction transaction(CollaborativeDAnalysisSessionImpl session) {
		return CDORepositoryManagerRegistry.getRepositoryManager(session).getOrCreateTransaction(session);
	}
}
