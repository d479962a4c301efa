/*
 * Drives the remote commands one after another through a shared session's command stack, all on
 * the session's single CDO transaction. The commands create an Ecore resource, add it to the
 * session, create and connect a representation set, and create a diagram. The session is then
 * saved, and a second, separate session reads the result from the repository to confirm what was
 * committed and where each object was placed. The fixture and the shared session are opened once
 * before the test and closed after it.
 */
package fr.brarivan.dsl.viewpoint.collab.api.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.common.command.CommandStack;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.sirius.business.api.resource.ResourceDescriptor;
import org.eclipse.sirius.diagram.DSemanticDiagram;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DRepresentationDescriptor;
import org.eclipse.sirius.viewpoint.DView;
import org.eclipse.sirius.viewpoint.description.RepresentationDescription;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.brarivan.dsl.viewpoint.collab.SharedProjectFixture;
import fr.brarivan.dsl.viewpoint.collab.api.CDOImporter;
import fr.brarivan.dsl.viewpoint.collab.internal.remotesession.CollaborativeDAnalysisSessionImpl;

/** J16: create and add remote resources and representations in a shared session, save, read them from the repository. */
public class RemoteCommandsIT {
	/**
	 * Both fields are set in openSharedSession and used by the single test.
	 */
	private static SharedProjectFixture fixture;
	private static CollaborativeDAnalysisSessionImpl session;

	@BeforeAll
	public static void openSharedSession() throws Exception {
		fixture = new SharedProjectFixture("RemoteCommandsIT");
		fixture.share(new CDOImporter(), "Share");
		session = fixture.openSharedSession("RemoteCommandsITLocal");
	}

	@AfterAll
	public static void close() {
		session.close(new NullProgressMonitor());
	}

	@Test
	public void commandsCreateAndAddRemoteResourcesAndRepresentationsThatAnotherSessionReads() throws Exception {
		NullProgressMonitor monitor = new NullProgressMonitor();
		TransactionalEditingDomain domain = session.getTransactionalEditingDomain();
		CommandStack stack = domain.getCommandStack();
		// Every command below works on this same transaction, so getResource finds resources
		// created earlier even before they are committed.
		CDOTransaction tx = session.getRepositoryManager().getOrCreateTransaction(session);
		// Repository paths are rooted at a folder named after the fixture project.
		String p = "/" + fixture.name;
		// Creates the resource at the given path with a root object of the EPackage class taken
		// from the Ecore package.
		stack.execute(new CreateRemoteResourceCommand(domain, "Create", tx, p + "/created.ecore", EcorePackage.eINSTANCE, "EPackage"));
		// The URI is read back from the transaction so the next command adds exactly the resource
		// just created.
		URI createdURI = tx.getResource(p + "/created.ecore").getURI();
		stack.execute(new AddRemoteResourceCommand(session, null, createdURI, monitor));
		// Creates a second representation file in the repository, alongside the
		// representations.aird made by sharing.
		stack.execute(new CreateRemoteRepresentationSetCommand(session, "Create set", tx, p + "/set.aird"));
		// a second remote analysis in the session: the representation still goes to the first one
		CDOResource setAird = (CDOResource) tx.getResource(p + "/set.aird");
		stack.execute(new ConnectToRemoteSessionCommand(domain, List.of(session), setAird, (DAnalysis) setAird.getContents().get(0),
				fixture.manager().getRepositoryConfiguration()));
		EPackage created = (EPackage) tx.getResource(p + "/created.ecore").getContents().get(0);
		// representations.aird comes from sharing the project. Its first view's viewpoint supplies
		// the representation description for the new diagram.
		DAnalysis remote = (DAnalysis) tx.getResource(p + "/representations.aird").getContents().get(0);
		RepresentationDescription description = remote.getOwnedViews().get(0).getViewpoint().getOwnedRepresentations().get(0);
		CreateRemoteRepresentationCommand create = new CreateRemoteRepresentationCommand(session, description, created, "Remote diagram", monitor);
		stack.execute(create);
		// Saving commits the transaction; until then the other session would see none of these
		// changes.
		session.save(monitor);

		// A separate session sees only committed state, so everything asserted below went through
		// the save.
		CDOSession other = fixture.openSession();
		try {
			CDOView view = other.openView();
			EPackage root = (EPackage) view.getResource(p + "/created.ecore").getContents().get(0);
			assertEquals(EcorePackage.Literals.EPACKAGE, root.eClass());
			DAnalysis set = (DAnalysis) view.getResource(p + "/set.aird").getContents().get(0);
			// The set's semantic resources, compared as a set so order does not matter: the shared
			// model.ecore and the newly created resource.
			assertEquals(Set.of(view.getResource(p + "/model.ecore").getURI(), root.eResource().getURI()),
					set.getSemanticResources().stream().map(ResourceDescriptor::getResourceURI).collect(Collectors.toSet()));
			DAnalysis aird = (DAnalysis) view.getResource(p + "/representations.aird").getContents().get(0);
			DRepresentationDescriptor descriptor = aird.getOwnedViews().stream().flatMap(v -> v.getOwnedRepresentationDescriptors().stream())
					.filter(d -> "Remote diagram".equals(d.getName())).findFirst().get();
			// Identity holds because root and the diagram's target were both read through the same
			// view.
			assertSame(root, ((DSemanticDiagram) descriptor.getRepresentation()).getTarget());
			// The diagram is stored in representations.aird, not in set.aird.
			assertSame(aird.eResource(), descriptor.getRepresentation().eResource());
		} finally {
			other.close();
		}
		// the local analysis keeps no copy of the descriptor
		for (DView v : session.getMainAnalysis().getOwnedViews()) {
			// Compared by identity with the representation the command reports as created.
			assertTrue(v.getOwnedRepresentationDescriptors().stream().noneMatch(d -> d.getRepresentation() == create.getCreatedRepresentation()));
		}
		// Reloads the local session file from disk, so the check sees what the save wrote rather
		// than in-memory state.
		Resource local = SharedProjectFixture.load(session.getSessionResource().getURI());
		assertTrue(((DAnalysis) local.getContents().get(0)).getReferencedAnalysis().stream()
				.anyMatch(a -> setAird.getURI().equals(EcoreUtil.getURI(a).trimFragment())));
	}
}
