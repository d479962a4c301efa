/*
 * Tests a collaborative session in two states. A session of a new local project has no repository
 * manager: getRemoteResource throws and addRemoteRepresentationsSet returns null. The licence
 * check refuses connect by throwing and closing the session, and the registry refuses a session
 * that holds a remote resource in the same way. A session opened through the fixture, past that
 * check, shares its resource set with the manager's transaction and references the shared
 * analysis. It loads a remote model clean and gives distinct errors for a missing path and for a
 * resource without an analysis.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.remotesession;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.MessageFormat;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.emf.cdo.CDOState;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.sirius.business.api.session.DefaultLocalSessionCreationOperation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.SharedProjectFixture;
import fr.brarivan.dsl.viewpoint.collab.api.CDOImporter;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.RepositoryConnectionException;
import fr.brarivan.dsl.viewpoint.collab.internal.util.CollaborativeSessionUtil;

/** J10: a collaborative session on the shared representations; connect ends at the licence check, the rest is reached behind it. */
public class CollaborativeDAnalysisSessionImplIT {
	/**
	 * Set once in shareTheProject and shared by both tests; path is the project's folder in the
	 * repository, a slash followed by its name.
	 */
	private static SharedProjectFixture fixture;
	private static String path;

	@BeforeAll
	public static void shareTheProject() throws Exception {
		fixture = new SharedProjectFixture("CollaborativeDAnalysisSessionImplIT");
		fixture.share(new CDOImporter(), "Share the fixture project");
		path = "/" + fixture.name;
	}

	/** A session of a new local project, as the plug-in's session factory makes it for an empty .aird. */
	private static CollaborativeDAnalysisSessionImpl localSession(String projectName) throws Exception {
		// Each call needs an unused name, since creating a project that already exists in the
		// workspace fails.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		project.create(null);
		project.open(null);
		// The cast below relies on the session factory answering this .aird path with a
		// collaborative session.
		DefaultLocalSessionCreationOperation creation = new DefaultLocalSessionCreationOperation(
				CollaborativeSessionUtil.createPathToLocalAird(projectName), new NullProgressMonitor());
		creation.execute();
		return (CollaborativeDAnalysisSessionImpl) creation.getCreatedSession();
	}

	@Test
	public void theLicenceCheckRefusesToConnect() throws Exception {
		CollaborativeDAnalysisSessionImpl session = localSession(fixture.name + "_refused");
		assertTrue(session.isOpen());
		// not shared yet: no manager, so no remote resource
		assertNull(session.getRepositoryManager());
		RepositoryConnectionException noManager = assertThrows(RepositoryConnectionException.class,
				() -> session.getRemoteResource(path + "/model.ecore"));
		assertTrue(noManager.getMessage().startsWith(Messages.CollaborativeDAnalysisSessionImpl_noFoundRepositoryManagerError));
		// With no manager, addRemoteRepresentationsSet returns null, while getRemoteResource above
		// throws.
		assertNull(session.addRemoteRepresentationsSet(path + "/representations.aird"));

		OperationCanceledException refused = assertThrows(OperationCanceledException.class,
				() -> session.connect(fixture.manager().getRepositoryConfiguration()));
		assertEquals(Messages.CollaborativeDAnalysisSessionImpl_invalidLicense, refused.getMessage());
		assertFalse(session.isOpen());
		// Asked with false, the getter returns null, so the refused connect left no manager
		// behind.
		assertNull(session.getRepositoryManager(false));

		// the registry reconnects a session that holds remote resources: the licence check refuses it as well
		CollaborativeDAnalysisSessionImpl holder = localSession(fixture.name + "_holder");
		// The holder gets a remote resource through a transaction that the fixture's manager opens
		// on its resource set, without the session itself connecting.
		fixture.manager().getOrCreateTransaction(holder.getTransactionalEditingDomain().getResourceSet()).getResource(path + "/model.ecore");
		refused = assertThrows(OperationCanceledException.class, () -> CDORepositoryManagerRegistry.getRepositoryManager(holder));
		assertEquals(Messages.CollaborativeDAnalysisSessionImpl_invalidLicense, refused.getMessage());
		assertFalse(holder.isOpen());
	}

	@Test
	public void behindTheCheckTheSessionReachesTheSharedRepresentations() throws Exception {
		CollaborativeDAnalysisSessionImpl session = fixture.openSharedSession(fixture.name + "_shared");
		try {
			CDORepositoryManager manager = session.getRepositoryManager();
			assertSame(manager, CDORepositoryManagerRegistry.getRepositoryManager(session));
			CDOTransaction transaction = manager.getOrCreateTransaction(session);
			assertSame(manager, CDORepositoryManagerRegistry.getRepositoryManager(transaction.getSession()));
			// The session's editing domain and the CDO transaction use one resource set, so remote
			// resources loaded by either are visible to the other.
			assertSame(transaction.getResourceSet(), session.getTransactionalEditingDomain().getResourceSet());

			CDOResource aird = transaction.getResource(path + "/representations.aird");
			assertTrue(session.getReferencedSessionResources().contains(aird));
			assertTrue(session.getMainAnalysis().getReferencedAnalysis().contains(aird.getContents().get(0)));

			CDOResource model = session.getRemoteResource(path + "/model.ecore");
			// Reading an existing remote model leaves it CLEAN and the transaction not dirty.
			assertEquals(CDOState.CLEAN, model.cdoState());
			assertEquals("model", ((EPackage) model.getContents().get(0)).getName());
			assertFalse(transaction.isDirty());

			IllegalArgumentException missing = assertThrows(IllegalArgumentException.class,
					() -> session.addRemoteRepresentationsSet(path + "/missing.aird"));
			assertEquals(MessageFormat.format(Messages.CollaborativeDAnalysisSessionImpl_noResourceFoundInResourcePathErrorPattern,
					path + "/missing.aird"), missing.getMessage());
			IllegalArgumentException notAnalysis = assertThrows(IllegalArgumentException.class,
					() -> session.addRemoteRepresentationsSet(path + "/model.ecore"));
			assertEquals(MessageFormat.format(Messages.CollaborativeDAnalysisSessionImpl_noDAnalysisFoundInResourcePathErrorPattern,
					path + "/model.ecore"), notAnalysis.getMessage());
			// Both failed calls left the main analysis with only the shared analysis it already
			// referenced.
			assertEquals(1, session.getMainAnalysis().getReferencedAnalysis().size());
			// a missing path is no error for getRemoteResource: it creates the resource in the transaction
			assertEquals(CDOState.NEW, session.getRemoteResource(path + "/new.ecore").cdoState());
		} finally {
			session.close(new NullProgressMonitor());
		}
	}
}
