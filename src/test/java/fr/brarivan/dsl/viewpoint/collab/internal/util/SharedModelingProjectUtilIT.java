/*
 * Tests SessionHelper.isSharedSession and SharedModelingProjectUtil's local-project checks on
 * three modelling projects. The first holds a shared session, opened and later closed. The second
 * is the plain fixture project, whose .aird has local models only. The third is new and holds a
 * collaborative session that was never shared. modelingProject asks for a project with the
 * modelling nature and returns its workspace handle, so the project exists whether or not
 * openSharedSession had already made it.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.sirius.business.api.modelingproject.ModelingProject;
import org.eclipse.sirius.business.api.session.DefaultLocalSessionCreationOperation;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.SessionManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.brarivan.dsl.viewpoint.collab.SharedProjectFixture;
import fr.brarivan.dsl.viewpoint.collab.api.CDOImporter;
import fr.brarivan.dsl.viewpoint.collab.api.util.ProjectHelper;
import fr.brarivan.dsl.viewpoint.collab.internal.remotesession.CollaborativeDAnalysisSessionImpl;
import fr.brarivan.dsl.viewpoint.collab.internal.session.SessionHelper;

/** J27: whether a modelling project or a session is shared. */
public class SharedModelingProjectUtilIT {
	/**
	 * One monitor serves every call. A NullProgressMonitor keeps only a cancel flag, which nothing
	 * here sets.
	 */
	private static final NullProgressMonitor MONITOR = new NullProgressMonitor();
	private static SharedProjectFixture fixture;

	@BeforeAll
	public static void shareTheProject() throws Exception {
		fixture = new SharedProjectFixture("SharedModelingProjectUtilIT");
		fixture.share(new CDOImporter(), "Share the fixture project");
	}

	private static IProject modelingProject(String name) throws Exception {
		ProjectHelper.ensureLocalProjectExists(name, List.of(ModelingProject.NATURE_ID), Optional.empty(), MONITOR);
		return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
	}

	@Test
	public void aProjectOnTheRepositoryIsSharedOpenOrClosedAPlainOneIsLocal() throws Exception {
		CollaborativeDAnalysisSessionImpl shared = fixture.openSharedSession(fixture.name + "_shared");
		IProject sharedProject = modelingProject(fixture.name + "_shared");
		IProject plain = modelingProject(fixture.name);
		assertTrue(SessionHelper.isSharedSession(shared));
		// The project counts as not local both while its shared session is open and after that
		// session is saved and closed.
		assertFalse(SharedModelingProjectUtil.isLocalModelingProject(sharedProject));
		shared.save(MONITOR);
		shared.close(MONITOR);
		assertFalse(SharedModelingProjectUtil.isLocalModelingProject(sharedProject));

		// the plain project's closed .aird has views and local models only
		assertTrue(SharedModelingProjectUtil.isLocalModelingProject(plain));
		// Opening a session on the plain project's aird does not change its result: the project is
		// local with its session open or closed.
		Session session = SessionManager.INSTANCE.getSession(fixture.airdURI, MONITOR);
		try {
			assertFalse(SessionHelper.isSharedSession(session));
			assertTrue(SharedModelingProjectUtil.isLocalModelingProject(plain));
		} finally {
			session.close(MONITOR);
		}
		List<IProject> local = SharedModelingProjectUtil.getLocalModelingProjects();
		// The message supplier builds the list's text only when the assertion fails.
		assertTrue(local.contains(plain) && !local.contains(sharedProject), local::toString);
		// A project that does not exist in the workspace is not reported as a local modelling
		// project.
		assertFalse(SharedModelingProjectUtil.isLocalModelingProject(fixture.project.getWorkspace().getRoot().getProject("none")));
	}

	@Test
	public void aCollaborativeSessionWithoutRepositoryIsLocal() throws Exception {
		IProject project = modelingProject(fixture.name + "_new");
		// The session made by this operation is a CollaborativeDAnalysisSessionImpl, as the next
		// assertions show, yet it has no repository and so counts as local.
		DefaultLocalSessionCreationOperation creation = new DefaultLocalSessionCreationOperation(
				CollaborativeSessionUtil.createPathToLocalAird(project.getName()), MONITOR);
		creation.execute();
		Session session = creation.getCreatedSession();
		try {
			assertTrue(session instanceof CollaborativeDAnalysisSessionImpl);
			assertFalse(SessionHelper.isSharedSession(session));
			assertTrue(SharedModelingProjectUtil.isLocalModelingProject(project));
		} finally {
			session.close(MONITOR);
		}
	}
}
