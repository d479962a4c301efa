/*
 * Exports a project that setup has shared into the repository back out to other workspace
 * projects, then checks the written files. shareTheProject shares the fixture once for the class
 * and builds the remote representations URI. Most exports go through export, which uses all images
 * and maps the fixture project name to a target project. assertExported and
 * assertTargetHoldsTheSharedProject reload the written files and compare them with the fixture's
 * originals. Each test writes into its own target project name, so tests that use the same static
 * fixture do not see one another's output.
 */
package fr.brarivan.dsl.viewpoint.collab.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.sirius.business.api.resource.ResourceDescriptor;
import org.eclipse.sirius.diagram.DNode;
import org.eclipse.sirius.diagram.DSemanticDiagram;
import org.eclipse.sirius.diagram.WorkspaceImage;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.brarivan.dsl.viewpoint.collab.SharedProjectFixture;
import fr.brarivan.dsl.viewpoint.collab.api.AbstractImporterExporter.ImportExportImageMode;
import fr.brarivan.dsl.viewpoint.collab.api.AbstractImporterExporter.ImportExportResourceStatus;
import fr.brarivan.dsl.viewpoint.collab.internal.CDOSharedSessionToLocalDump;

/** J13: export remote resources (a shared project) to files of another workspace project. */
public class CDOExporterIT {
	/**
	 * Set once in shareTheProject and read by every test for its name, manager, URIs and image.
	 */
	private static SharedProjectFixture fixture;
	/**
	 * The only root handed to each export; the fixture name appears both as the URI authority and
	 * as the first path segment.
	 */
	private static URI remoteAird;

	@BeforeAll
	public static void shareTheProject() throws Exception {
		fixture = new SharedProjectFixture("CDOExporterIT");
		// Must run before any test, since every export reads the resources this commit puts in the
		// repository.
		fixture.share(new CDOImporter(), "Share the fixture project");
		remoteAird = URI.createURI("cdo://" + fixture.name + "/" + fixture.name + "/representations.aird");
	}

	/**
	 * Only remoteAird is named, yet the tests expect the model and the image to be written as
	 * well. The map renames the fixture project to target, and replace decides whether existing
	 * target files are overwritten.
	 */
	private static Set<String> export(CDOExporter exporter, String target, boolean replace) throws Exception {
		return exporter.exportResourcesFromRepository(Set.of(remoteAird), fixture.manager(), replace, ImportExportImageMode.ALL,
				Map.of(fixture.name, target), new NullProgressMonitor());
	}

	@Test
	public void exportWritesTheSharedProjectIntoAnotherProject() throws Exception {
		CDOExporter exporter = new CDOExporter();
		assertExported("CDOExporterIT_export", export(exporter, "CDOExporterIT_export", false), exporter);
	}

	@Test
	public void dumpWritesTheResourcesLoadedInASessionTransaction() throws Exception {
		CDORepositoryManager manager = fixture.manager();
		ResourceSet sessionResources = new ResourceSetImpl();
		// The transaction is bound to a fresh resource set and holds only what is loaded through
		// it below.
		CDOTransaction transaction = manager.getOrCreateTransaction(sessionResources);
		try {
			// what a session has loaded: its representations file and its semantic resource
			transaction.getResource("/" + fixture.name + "/representations.aird");
			transaction.getResource("/" + fixture.name + "/model.ecore");
			// The dump is given the transaction that loaded both resources, and its result must
			// match a plain export exactly.
			CDOExporter dump = new CDOSharedSessionToLocalDump(transaction);
			Set<String> paths = dump.exportResourcesFromRepository(Set.of(remoteAird), manager, false, ImportExportImageMode.ALL,
					Map.of(fixture.name, "CDOExporterIT_dump"), new NullProgressMonitor());
			assertExported("CDOExporterIT_dump", paths, dump);
		} finally {
			// Closed in finally so the manager does not keep the transaction when an assertion
			// fails.
			manager.closeTransaction(transaction);
		}
	}

	/**
	 * Exports into the target, deletes one file, exports again without replace: the kept file is left alone
	 * (NOT_OVERRIDDEN, same stamp) and only the deleted one is exported again. Returns the second export's paths.
	 */
	private static Set<String> exportAgainKeeping(String target, String kept, String deleted) throws Exception {
		// The first export fills target with all three files, so the second export meets files
		// that already exist.
		export(new CDOExporter(), target, false);
		IFile keptFile = file(target + "/" + kept);
		// Read before the second export; an unchanged stamp afterwards shows the kept file was not
		// rewritten.
		long keptStamp = keptFile.getModificationStamp();
		file(target + "/" + deleted).delete(true, null);

		// A new exporter, so the statuses checked below come only from the second export.
		CDOExporter again = new CDOExporter();
		Set<String> paths = export(again, target, false);
		assertEquals(Set.of("/" + target + "/" + kept), again.getResourcesPathByStatus(ImportExportResourceStatus.NOT_OVERRIDDEN));
		assertEquals(keptStamp, keptFile.getModificationStamp());
		assertEquals(Set.of("/" + target + "/" + deleted), again.getResourcesPathByStatus(ImportExportResourceStatus.EXPORTED_FROM_SERVER));
		return paths;
	}

	@Test
	public void existingTargetIsLeftAloneWithoutReplaceAndTheOthersAreExported() throws Exception {
		String target = "CDOExporterIT_existing";
		// Keeps the aird and deletes the model, so the model written again must have the same
		// contents as the fixture model.
		Set<String> paths = exportAgainKeeping(target, "representations.aird", "model.ecore");
		assertTrue(paths.contains("/" + target + "/model.ecore"));
		assertTrue(EcoreUtil.equals(SharedProjectFixture.load(fixture.modelURI).getContents(),
				SharedProjectFixture.load(URI.createPlatformResourceURI(target + "/model.ecore", true)).getContents()));
	}

	@Test
	public void existingModelIsLeftAloneWithoutReplaceAndTheExportedAirdRefersToIt() throws Exception {
		String target = "CDOExporterIT_existingModel";
		// Keeps the model and deletes the aird: the returned paths hold the aird and the image but
		// not the kept model, and the new aird must still refer to target's model.
		Set<String> paths = exportAgainKeeping(target, "model.ecore", "representations.aird");
		assertEquals(Set.of("/" + target + "/representations.aird", "/" + target + "/images/logo.png"), paths);
		assertTargetHoldsTheSharedProject(target);
	}

	@Test
	public void aFailedSaveFailsTheExport() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("CDOExporterIT_unsaved");
		project.create(null);
		project.open(null);
		// a folder that the workspace does not know yet stands where the model is to be saved
		Files.createDirectory(project.getLocation().append("model.ecore").toFile().toPath());
		assertThrows(CoreException.class, () -> export(new CDOExporter(), project.getName(), false));
	}

	/**
	 * Both the returned paths and the exporter's EXPORTED_FROM_SERVER set must equal the three
	 * workspace paths before the contents are checked.
	 */
	private static void assertExported(String target, Set<String> paths, AbstractImporterExporter exporter) throws Exception {
		String p = "/" + target;
		Set<String> expected = Set.of(p + "/representations.aird", p + "/model.ecore", p + "/images/logo.png");
		assertEquals(expected, paths);
		assertEquals(expected, exporter.getResourcesPathByStatus(ImportExportResourceStatus.EXPORTED_FROM_SERVER));
		assertTargetHoldsTheSharedProject(target);
	}

	/** The target project holds the shared resources and image, equal to the originals but for the locations. */
	private static void assertTargetHoldsTheSharedProject(String target) throws Exception {
		// A fresh resource set, so the files are read from disk and not taken from copies loaded
		// earlier.
		ResourceSet exported = new ResourceSetImpl();
		URI modelURI = URI.createPlatformResourceURI(target + "/model.ecore", true);
		Resource model = exported.getResource(modelURI, true);
		assertTrue(EcoreUtil.equals(SharedProjectFixture.load(fixture.modelURI).getContents(), model.getContents()));
		Resource aird = exported.getResource(URI.createPlatformResourceURI(target + "/representations.aird", true), true);
		assertTrue(SharedProjectFixture.equalsButRewrittenLocations(SharedProjectFixture.load(fixture.airdURI).getContents(), aird.getContents())); // the rewritten locations are checked below
		DAnalysis analysis = (DAnalysis) aird.getContents().get(0);
		// The single semantic resource must be target's model, which shows that the location was
		// rewritten to the target project.
		assertEquals(List.of(modelURI), analysis.getSemanticResources().stream().map(ResourceDescriptor::getResourceURI).collect(Collectors.toList()));
		DSemanticDiagram diagram = (DSemanticDiagram) analysis.getOwnedViews().get(0).getOwnedRepresentationDescriptors().get(0).getRepresentation();
		// The diagram target resolves in the same resource set, so it must be the root of the
		// model loaded above.
		assertEquals(model.getContents().get(0), diagram.getTarget());
		WorkspaceImage style = (WorkspaceImage) ((DNode) diagram.getOwnedDiagramElements().get(0)).getOwnedStyle();
		// The image path is rewritten to a workspace path with no leading slash, e.g.
		// CDOExporterIT_export/images/logo.png.
		assertEquals(target + "/images/logo.png", style.getWorkspacePath());
		assertArrayEquals(fixture.image.getContents().readAllBytes(), file(style.getWorkspacePath()).getContents().readAllBytes());
	}

	/**
	 * Gives a handle for a full workspace path such as /project/file without checking that the
	 * file exists.
	 */
	private static IFile file(String path) {
		return ResourcesPlugin.getWorkspace().getRoot().getFile(new org.eclipse.core.runtime.Path(path));
	}
}
