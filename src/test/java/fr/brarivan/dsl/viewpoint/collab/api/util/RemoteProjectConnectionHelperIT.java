/*
 * Tests the helper that connects a local modelling project to a project shared in a repository,
 * and the ProjectHelper methods that create and delete that local project. One fixture project is
 * shared in the BeforeAll method, and its name and remote aird path are kept in static fields that
 * each test reads. The Helper subclass records the session the connection creates, so a test can
 * inspect it even after the connection is refused. The first test follows a connection that stops
 * at the licence check and then deletes what it made. The second gets past the licence check to
 * bring the remote representations and viewpoints in. The third checks how an existing project is
 * reused and where new projects are placed.
 */
package fr.brarivan.dsl.viewpoint.collab.api.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.sirius.business.api.modelingproject.ModelingProject;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.SharedProjectFixture;
import fr.brarivan.dsl.viewpoint.collab.api.CDOImporter;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;
import fr.brarivan.dsl.viewpoint.collab.internal.remotesession.CollaborativeDAnalysisSessionImpl;
import fr.brarivan.dsl.viewpoint.collab.internal.util.CollaborativeSessionUtil;

/** J15: a local modelling project connected to a shared one. */
public class RemoteProjectConnectionHelperIT {
	/**
	 * The nature given to every ensureLocalProjectExists call; the tests later assert that the
	 * projects carry it.
	 */
	private static final List<String> NATURES = List.of(ModelingProject.NATURE_ID);
	private static final NullProgressMonitor MONITOR = new NullProgressMonitor();
	/**
	 * Both are set by shareTheProject before any test runs, and the Helper constructor reads them,
	 * so they must be set before a Helper is built.
	 */
	private static SharedProjectFixture fixture;
	/**
	 * For a fixture named P this is "/P/representations.aird", the aird path inside the repository
	 * that the helper connects to.
	 */
	private static String remoteAird;

	/** Keeps what the helper's steps made (its fields are protected for subclasses). */
	private static class Helper extends RemoteProjectConnectionHelper {
		/**
		 * Holds the last session made by createLocalSession; it stays set even when
		 * connectToRemoteProject throws afterwards.
		 */
		CollaborativeSession created;

		Helper(String localProjectName, CDOTransaction transaction) {
			super(localProjectName, fixture.manager(), remoteAird, transaction, MONITOR);
		}

		/**
		 * Assigns and returns the same value, so the helper behaves as before while the test keeps
		 * a handle on the session.
		 */
		@Override
		protected CollaborativeSession createLocalSession(String projectName, IProgressMonitor submonitor) throws CoreException {
			return created = super.createLocalSession(projectName, submonitor);
		}
	}

	/**
	 * Runs once for the class: the shared project then serves every test, each of which builds its
	 * own local project name from it.
	 */
	@BeforeAll
	public static void shareTheProject() throws Exception {
		fixture = new SharedProjectFixture("RemoteProjectConnectionHelperIT");
		fixture.share(new CDOImporter(), "Share the fixture project");
		remoteAird = "/" + fixture.name + "/representations.aird";
	}

	@Test
	public void connectionStopsAtTheLicenceCheckAndTheCreatedProjectIsRemoved() throws Exception {
		String name = fixture.name + "_local";
		// False means the project did not exist before and was just created; the third test gets
		// true for a project that already existed.
		assertFalse(ProjectHelper.ensureLocalProjectExists(name, NATURES, Optional.empty(), MONITOR));
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		CDORepositoryManager manager = fixture.manager();
		// A browsing transaction on a fresh resource set, given to the helper; after the refused
		// connection it is closed and replaced by the helper's own transaction.
		CDOTransaction browsing = manager.getOrCreateTransaction(new ResourceSetImpl());
		Helper helper = new Helper(name, browsing);
		// The assertions on the session's preferences below show this setup's effect: auto refresh
		// on, refresh on representation opening off.
		helper.setSiriusPreferenceSaver(new SiriusPreferencesSaver(true, true, false));
		// Runs the checks first, in the order a real connection would.
		helper.preConnectChecks();

		// The connection ends with an OperationCanceledException carrying the invalid licence
		// message; the asserts that follow describe what is left behind.
		OperationCanceledException refused = assertThrows(OperationCanceledException.class, helper::connectToRemoteProject);
		assertEquals(Messages.CollaborativeDAnalysisSessionImpl_invalidLicense, refused.getMessage());
		URI localAird = URI.createPlatformResourceURI(name + "/representations.aird", true);
		assertEquals(localAird, CollaborativeSessionUtil.createPathToLocalAird(name));
		assertTrue(helper.created instanceof CollaborativeDAnalysisSessionImpl);
		assertEquals(localAird, helper.created.getSessionResource().getURI());
		assertTrue(project.getFile("representations.aird").exists());
		// Once the local session exists, the manager's id is the local aird URI written as a
		// string.
		assertEquals(localAird.toString(), manager.getId());
		assertTrue(browsing.isClosed());
		// The session's editing domain works on the resource set of the helper's new transaction,
		// which stays open after the refusal, unlike the browsing one.
		assertSame(helper.created.getTransactionalEditingDomain().getResourceSet(), helper.cdoTransaction.getResourceSet());
		assertFalse(helper.cdoTransaction.isClosed());
		assertFalse(helper.created.isOpen());
		// The session was never opened and has no repository manager attached; passing false keeps
		// the call from creating one.
		assertNull(((CollaborativeDAnalysisSessionImpl) helper.created).getRepositoryManager(false));
		assertTrue(helper.created.getSiriusPreferences().isAutoRefresh());
		assertFalse(helper.created.getSiriusPreferences().isRefreshOnRepresentationOpening());

		// Taken before the deletion, since getLocation gives null once the project no longer
		// exists.
		File folder = project.getLocation().toFile();
		// With false the project was created here, so it is removed along with its folder on disk
		// and the helper's transaction is closed; the third test passes true and the project's
		// content is kept.
		ProjectHelper.deleteCreatedProject(MONITOR, name, false, helper.created, refused, helper.cdoTransaction, manager);
		assertFalse(project.exists());
		assertFalse(folder.exists());
		assertTrue(helper.cdoTransaction.isClosed());
	}

	@Test
	public void behindTheLicenceCheckTheRemoteRepresentationsAndViewpointsComeIntoTheLocalSession() throws Exception {
		String name = fixture.name + "_behind";
		ProjectHelper.ensureLocalProjectExists(name, NATURES, Optional.empty(), MONITOR);
		// No transaction is passed, so the helper's repository manager supplies one after the
		// licence step.
		Helper helper = new Helper(name, null);
		String fullPath = "/" + name + "/local.aird";
		assertEquals(URI.createPlatformResourceURI(fullPath, true), CollaborativeSessionUtil.createFullPathToLocalAird(fullPath));
		CollaborativeDAnalysisSessionImpl session = (CollaborativeDAnalysisSessionImpl) helper.createLocalSessionWithFullPath(fullPath, MONITOR);
		// Must come before the transaction is opened and the remote set is added, or they hit the
		// licence check the first test stops at.
		SharedProjectFixture.beginBehindLicenceCheck(session, helper.repoManager.getRepositoryConfiguration());
		CDOTransaction transaction = helper.repoManager.getOrCreateTransaction(session);
		try {
			DAnalysis remote = helper.addRemoteRepresentationSet(transaction, session);
			assertEquals(URI.createURI("cdo://" + fixture.name + remoteAird), remote.eResource().getURI());
			assertTrue(remote.eResource() instanceof CDOResource);
			DAnalysis local = (DAnalysis) session.getSessionResource().getContents().get(0);
			// The local main analysis references exactly one analysis, the remote one, and the
			// semantic model is then read from the remote project.
			assertEquals(List.of(remote), local.getReferencedAnalysis());
			assertEquals(List.of("/" + fixture.name + "/model.ecore"),
					session.getSemanticResources().stream().map(r -> r.getURI().path()).collect(Collectors.toList()));

			// Adding the remote set selects no viewpoint by itself; only
			// selectRemoteViewpointsSelection copies the remote selection.
			assertTrue(local.getSelectedViews().isEmpty());
			CollaborativeSessionUtil.selectRemoteViewpointsSelection(session, remote, MONITOR);
			assertEquals(List.of("FixtureViewpoint"),
					local.getSelectedViews().stream().map(v -> v.getViewpoint().getName()).collect(Collectors.toList()));
		} finally {
			// Closed in finally so a failed assertion does not leave the session open for the
			// other tests.
			session.close(MONITOR);
		}
	}

	@Test
	public void anExistingProjectIsOpenedAndKeptANewOneGoesWhereAsked() throws Exception {
		String name = fixture.name + "_existing";
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// The project is created, given a file and closed, so ensureLocalProjectExists has to
		// reopen it and add the nature.
		project.create(MONITOR);
		project.open(MONITOR);
		project.getFile("keep.txt").create(new ByteArrayInputStream(new byte[] { 1 }), true, MONITOR);
		project.close(MONITOR);
		assertTrue(ProjectHelper.ensureLocalProjectExists(name, NATURES, Optional.empty(), MONITOR));
		assertTrue(project.isOpen());
		assertTrue(project.hasNature(ModelingProject.NATURE_ID));
		// With true the project counts as pre-existing: it is kept with its content even though an
		// exception is passed in.
		ProjectHelper.deleteCreatedProject(MONITOR, name, true, null, new Exception(), null, null);
		assertTrue(project.getFile("keep.txt").exists());

		// A temporary folder outside the workspace; a new project asked for there is placed at
		// that folder plus its name.
		IPath parent = new Path(Files.createTempDirectory("elsewhere").toString());
		IProject outside = ResourcesPlugin.getWorkspace().getRoot().getProject(fixture.name + "_outside");
		assertFalse(ProjectHelper.ensureLocalProjectExists(outside.getName(), NATURES, Optional.of(parent), MONITOR));
		assertEquals(parent.append(outside.getName()), outside.getLocation());
		IProject inside = ResourcesPlugin.getWorkspace().getRoot().getProject(fixture.name + "_inside");
		// Asking for the workspace location as the parent gives a project under the workspace
		// root.
		ProjectHelper.ensureLocalProjectExists(inside.getName(), NATURES, Optional.of(Platform.getLocation()), MONITOR);
		assertEquals(Platform.getLocation().append(inside.getName()), inside.getLocation());
		assertTrue(outside.hasNature(ModelingProject.NATURE_ID) && inside.hasNature(ModelingProject.NATURE_ID));
	}
}
