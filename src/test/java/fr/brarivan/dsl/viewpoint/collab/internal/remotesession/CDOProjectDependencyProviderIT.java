/*
 * Checks the project dependency provider that Sirius's registry gives a shared project. A one-time
 * setup makes A's session use B's model and a model of a third project C that has no .aird, then
 * imports the .aird files of A and B through A's manager. The first test adds a model at the
 * repository root to A's shared analysis. It expects B and C as direct dependencies, B alone in
 * the full walk, and C among the projects not analysed. The second test shows the provider does
 * not handle B, a plain local project, even with a session open.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.remotesession;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.sirius.business.api.query.SiriusProjectDependencies;
import org.eclipse.sirius.business.api.resource.ResourceDescriptor;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.SessionManager;
import org.eclipse.sirius.business.internal.query.IProjectDependencyProvider;
import org.eclipse.sirius.business.internal.query.ProjectDependencyProviderRegistry;
import org.eclipse.sirius.tools.api.command.semantic.AddSemanticResourceCommand;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.brarivan.dsl.viewpoint.collab.SharedProjectFixture;
import fr.brarivan.dsl.viewpoint.collab.api.CDOImporter;
import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSessionQuery;

/** J26: the projects a shared project depends on, read from the repository. */
public class CDOProjectDependencyProviderIT {
	private static final NullProgressMonitor MONITOR = new NullProgressMonitor();
	/**
	 * Set once in shareTwoProjects and read by both tests; c is only the name of the third
	 * project, which gets no fixture because it has no .aird.
	 */
	private static SharedProjectFixture a, b;
	private static String c;

	/** A's models include B's (shared with its .aird) and C's (a project without .aird); A and B are shared together. */
	@BeforeAll
	public static void shareTwoProjects() throws Exception {
		a = new SharedProjectFixture("CDOProjectDependencyProviderIT");
		b = new SharedProjectFixture("CDOProjectDependencyProviderIT_B");
		c = a.name + "_C";
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(c);
		project.create(MONITOR);
		project.open(MONITOR);
		// The model is saved as a workspace file so that A's session can load it as a semantic
		// resource by its platform URI.
		Resource model = new ResourceSetImpl().createResource(URI.createPlatformResourceURI(c + "/c.ecore", true));
		model.getContents().add(EcoreFactory.eINSTANCE.createEPackage());
		model.save(null);

		Session session = SessionManager.INSTANCE.getSession(a.airdURI, MONITOR);
		for (URI uri : List.of(b.modelURI, model.getURI())) {
			// Each command runs on the session's command stack, as its transactional editing
			// domain requires; the save that follows puts both references into A's .aird before
			// the import reads it.
			session.getTransactionalEditingDomain().getCommandStack().execute(new AddSemanticResourceCommand(session, uri, MONITOR));
		}
		session.save(MONITOR);
		session.close(MONITOR);
		// Both .aird files go through one import with A's manager, so A and B end up in the same
		// repository.
		new CDOImporter().importLocalFilesIntoRepository(Set.of(a.airdURI, b.airdURI), a.manager(), false, Map.of(), MONITOR);
	}

	@Test
	public void aSharedProjectListsTheSharedProjectsItsModelsComeFrom() throws Exception {
		// a model at the repository root, used by the shared analysis, belongs to no project
		CDOSession other = a.openSession();
		CDOTransaction transaction = other.openTransaction();
		// The path has no project segment, so the resource sits at the repository root; added to
		// A's analysis, it gives the provider a model that belongs to no project.
		CDOResource root = transaction.createResource("/" + a.name + "_root.ecore");
		root.getContents().add(EcoreFactory.eINSTANCE.createEPackage());
		((DAnalysis) transaction.getResource("/" + a.name + "/representations.aird").getContents().get(0)).getSemanticResources()
				.add(new ResourceDescriptor(root.getURI()));
		transaction.commit();
		other.close();
		CollaborativeDAnalysisSessionImpl session = a.openSharedSession(a.name + "_local");
		try {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(a.name + "_local");
			// The provider is looked up for the local project that openSharedSession created under
			// the name it was given.
			IProjectDependencyProvider provider = ProjectDependencyProviderRegistry.getDefault().getProvider(project).get();
			assertTrue(provider instanceof CDOProjectDependencyProvider);
			SiriusProjectDependencies direct = provider.getDirectDependencies(project);
			assertEquals(Set.of(b.name, c), direct.getGeneralProjectDirectDependencies());
			SiriusProjectDependencies all = provider.getAllDependencies(project);
			// In the full result, C is no longer a direct dependency but is listed as not
			// analysed, and the root-level model adds no project to any set.
			assertEquals(Set.of(b.name), all.getGeneralProjectDirectDependencies());
			assertEquals(Set.of(b.name), all.getGeneralProjectAllDependencies());
			assertEquals(Set.of(c), all.getNotAnalysedProjects());
		} finally {
			session.close(MONITOR);
		}
	}

	@Test
	public void aProjectWithoutRepositoryHasNoCollaborativeDependencies() throws Exception {
		assertFalse(new CDOProjectDependencyProvider().canHandle(b.project));
		Session session = SessionManager.INSTANCE.getSession(b.airdURI, MONITOR);
		try {
			// Opening a session on B's .aird does not change the answer, and the collaborative
			// query then returns null, not an empty result.
			assertFalse(new CDOProjectDependencyProvider().canHandle(b.project));
			assertNull(new CollaborativeSessionQuery(session).getAllDependencies());
		} finally {
			session.close(MONITOR);
		}
	}
}
