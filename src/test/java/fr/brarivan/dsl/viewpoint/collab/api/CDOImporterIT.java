/*
 * Shares a local modelling project into the repository once, then checks what the repository holds
 * and how the importer reports each file. shareTheProject runs the single import whose returned
 * paths and statuses the first test reads. The second test needs that commit to exist already, so
 * that sharing again meets existing resources. cdoPathOfLocalURIs checks the static path mapping
 * alone, with no repository.
 */
package fr.brarivan.dsl.viewpoint.collab.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.cdo.common.commit.CDOCommitInfo;
import org.eclipse.emf.cdo.common.lob.CDOBlob;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.sirius.business.api.resource.ResourceDescriptor;
import org.eclipse.sirius.diagram.DNode;
import org.eclipse.sirius.diagram.DSemanticDiagram;
import org.eclipse.sirius.diagram.WorkspaceImage;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DRepresentationDescriptor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.brarivan.dsl.viewpoint.collab.SharedProjectFixture;
import fr.brarivan.dsl.viewpoint.collab.api.AbstractImporterExporter.ImportExportResourceStatus;
import fr.brarivan.dsl.viewpoint.collab.model.remoteImage.RemoteImageRegistry;

/** J12: share (import) a local modelling project into the repository. */
public class CDOImporterIT {
	private static SharedProjectFixture fixture;
	/**
	 * Keeps the statuses of the setup import for the first test.
	 */
	private static CDOImporter importer;
	/**
	 * The paths returned by share, which differ from the importer's status sets.
	 */
	private static Set<String> shared;

	@BeforeAll
	public static void shareTheProject() throws Exception {
		fixture = new SharedProjectFixture("CDOImporterIT");
		importer = new CDOImporter();
		shared = fixture.share(importer, "Share the fixture project");
	}

	@Test
	public void importPutsTheProjectInTheRepository() throws Exception {
		String p = "/" + fixture.name;
		// The returned set holds only the aird and the model, while IMPORTED_TO_SERVER also lists
		// the image, and the repository holds one commit carrying the given comment.
		assertEquals(Set.of(p + "/representations.aird", p + "/model.ecore"), shared);
		assertEquals(Set.of(p + "/representations.aird", p + "/model.ecore", p + "/images/logo.png"),
				importer.getResourcesPathByStatus(ImportExportResourceStatus.IMPORTED_TO_SERVER));
		assertEquals(List.of("Share the fixture project"), fixture.repository.getCommitInfos().stream().map(CDOCommitInfo::getComment).collect(Collectors.toList()));

		// A separate session reads what was committed instead of the importer's own objects; it is
		// closed in finally.
		CDOSession other = fixture.openSession();
		try {
			CDOView view = other.openView();
			Resource model = view.getResource(p + "/model.ecore");
			assertTrue(EcoreUtil.equals(SharedProjectFixture.load(fixture.modelURI).getContents(), model.getContents()));
			Resource aird = view.getResource(p + "/representations.aird");
			assertTrue(SharedProjectFixture.equalsButRewrittenLocations(SharedProjectFixture.load(fixture.airdURI).getContents(), aird.getContents())); // the rewritten locations are checked below
			DAnalysis analysis = (DAnalysis) aird.getContents().get(0);
			assertEquals(List.of(model.getURI()),
					analysis.getSemanticResources().stream().map(ResourceDescriptor::getResourceURI).collect(Collectors.toList()));
			DRepresentationDescriptor descriptor = analysis.getOwnedViews().get(0).getOwnedRepresentationDescriptors().get(0);
			DSemanticDiagram diagram = (DSemanticDiagram) descriptor.getRepresentation();
			assertNotNull(diagram);
			// assertSame is used because, within one view, the diagram target must be the very
			// root object of the model resource.
			assertSame(model.getContents().get(0), diagram.getTarget());
			WorkspaceImage style = (WorkspaceImage) ((DNode) diagram.getOwnedDiagramElements().get(0)).getOwnedStyle();
			assertEquals("cdo:/" + fixture.name + "/images/logo.png", style.getWorkspacePath());
			// Images are kept in a registry at the root of the resource named images, whose
			// entries map the rewritten cdo path to a blob; its bytes must match the local image.
			RemoteImageRegistry images = (RemoteImageRegistry) view.getResource("images").getContents().get(0);
			assertArrayEquals(fixture.image.getContents().readAllBytes(),
					((CDOBlob) images.getEntries().get(style.getWorkspacePath())).getContents().readAllBytes());
		} finally {
			other.close();
		}
	}

	@Test
	public void importRefusesAnExistingResourceOrAnUnresolvedProxyAndCommitsNothing() throws Exception {
		// Counted first, to prove below that neither failed import committed anything.
		int commits = fixture.repository.getCommitInfos().size();
		CDOImporter again = new CDOImporter();
		// Sharing again meets resources already in the repository, so the importer throws
		// IllegalStateException and reports the aird as NOT_OVERRIDDEN.
		assertThrows(IllegalStateException.class, () -> fixture.share(again, "Share again"));
		assertTrue(again.getResourcesPathByStatus(ImportExportResourceStatus.NOT_OVERRIDDEN).contains("/" + fixture.name + "/representations.aird"));

		URI broken = URI.createPlatformResourceURI(fixture.name + "/broken.ecore", true);
		// Builds broken.ecore, in which class Sub has as supertype a proxy pointing to the class
		// Gone in a file that does not exist, and saves it into the fixture project.
		URI missing = URI.createPlatformResourceURI(fixture.name + "/missing.ecore", true).appendFragment("//Gone");
		EClass proxy = (EClass) EcoreUtil.create(EcorePackage.Literals.ECLASS);
		((InternalEObject) proxy).eSetProxyURI(missing);
		EClass sub = (EClass) EcoreUtil.create(EcorePackage.Literals.ECLASS);
		sub.setName("Sub");
		sub.getESuperTypes().add(proxy);
		Resource resource = new org.eclipse.emf.ecore.resource.impl.ResourceSetImpl().createResource(broken);
		resource.getContents().add(sub);
		resource.save(null);
		// Importing that file alone must fail with a CoreException whose message names the
		// unresolved proxy URI.
		CoreException e = assertThrows(CoreException.class, () -> new CDOImporter().importLocalFilesIntoRepository(Set.of(broken),
				fixture.manager(), false, Map.of(), new NullProgressMonitor()));
		assertTrue(e.getMessage().contains(missing.toString()), e.getMessage());
		assertEquals(commits, fixture.repository.getCommitInfos().size());
	}

	@Test
	public void cdoPathOfLocalURIs() {
		// A platform resource URI keeps its path with the percent encoding, a plugin URI maps to
		// its path from the plugin id on, a file URI keeps only model/a.aird with no leading
		// slash, and an http URI gives an empty path.
		assertEquals("/P/a%20b.aird", CDOImporter.getCDOPathFromLocalResourceURI(URI.createURI("platform:/resource/P/a%20b.aird")));
		assertEquals("/plugin.id/model/m.ecore", CDOImporter.getCDOPathFromLocalResourceURI(URI.createURI("platform:/plugin/plugin.id/model/m.ecore")));
		assertEquals("model/a.aird", CDOImporter.getCDOPathFromLocalResourceURI(URI.createFileURI("/home/u/ws/P/model/a.aird")));
		assertEquals("", CDOImporter.getCDOPathFromLocalResourceURI(URI.createURI("http://host/P/a.aird")));
	}
}
