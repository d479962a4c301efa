/*
 * Tests CDOResourceUtil's rename and delete of the shared model.ecore through the commits they
 * make and what a second CDO session then reads. Each test builds and shares its own fixture, so
 * commit histories never mix between tests. Each test opens two CDO sessions: one whose
 * transaction holds the resource handed to CDOResourceUtil, and a reader whose new view shows only
 * committed state. The commit comments, collected by comments, show which operations committed and
 * in which order.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.cdo.common.commit.CDOCommitInfo;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.sirius.business.api.resource.ResourceDescriptor;
import org.eclipse.sirius.diagram.DNode;
import org.eclipse.sirius.diagram.DSemanticDiagram;
import org.eclipse.sirius.diagram.DiagramPackage;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.junit.jupiter.api.Test;

import fr.brarivan.dsl.viewpoint.collab.SharedProjectFixture;
import fr.brarivan.dsl.viewpoint.collab.api.CDOImporter;

/** J18: rename or delete a shared semantic resource. */
public class CDOResourceUtilIT {

	@Test
	public void renameUpdatesTheAirdsButNotOntoAnExistingName() throws Exception {
		SharedProjectFixture fixture = new SharedProjectFixture("CDOResourceUtilIT_rename");
		fixture.share(new CDOImporter(), "Share");
		String p = "/" + fixture.name;
		CDOSession session = fixture.openSession(), reader = fixture.openSession();
		try {
			CDOTransaction tx = session.openTransaction();
			CDOResource model = tx.getResource(p + "/model.ecore");
			URI oldURI = model.getURI(), aird = tx.getResource(p + "/representations.aird").getURI();

			// Renaming onto the aird's URI, which already names a resource, returns without a
			// commit and leaves the model's URI unchanged.
			new CDOResourceUtil(model).performRename(aird, new NullProgressMonitor());
			assertEquals(List.of("Share"), comments(fixture));
			assertEquals(oldURI, model.getURI());

			// For example, ".../model.ecore" becomes ".../renamed.ecore" in the same folder.
			URI newURI = oldURI.trimSegments(1).appendSegment("renamed.ecore");
			new CDOResourceUtil(model).performRename(newURI, new NullProgressMonitor());
			assertEquals(List.of("Share", "[Rename][Action]\u00a0Rename resource from " + oldURI + " to " + newURI), comments(fixture));

			CDOView view = reader.openView();
			assertFalse(view.hasResource(p + "/model.ecore"));
			CDOResource renamed = view.getResource(p + "/renamed.ecore");
			assertEquals("model", ((EPackage) renamed.getContents().get(0)).getName());
			DAnalysis analysis = (DAnalysis) view.getResource(p + "/representations.aird").getContents().get(0);
			// The aird must list exactly the new URI as a semantic resource, and the diagram's
			// target must resolve into the renamed resource.
			assertEquals(List.of(newURI), analysis.getSemanticResources().stream().map(ResourceDescriptor::getResourceURI).collect(Collectors.toList()));
			assertEquals(renamed.getContents().get(0), diagram(analysis).getTarget());
			// The lock that the rename takes on the model is gone once the rename returns.
			assertNull(fixture.repository.getLockState(model.cdoID()));
		} finally {
			session.close();
			reader.close();
		}
	}

	@Test
	public void deleteRemovesTheResourceAndWhatRefersToIt() throws Exception {
		SharedProjectFixture fixture = new SharedProjectFixture("CDOResourceUtilIT_delete");
		fixture.share(new CDOImporter(), "Share");
		String p = "/" + fixture.name;
		CDOSession session = fixture.openSession(), reader = fixture.openSession();
		try {
			CDOTransaction tx = session.openTransaction();
			CDOResource model = tx.getResource(p + "/model.ecore");
			URI uri = model.getURI();
			// a second node on the same class: both references are cut
			DNode second = (DNode) EcoreUtil.create(DiagramPackage.Literals.DNODE);
			second.setTarget(((EPackage) model.getContents().get(0)).getEClassifiers().get(0));
			diagram((DAnalysis) tx.getResource(p + "/representations.aird").getContents().get(0)).getOwnedDiagramElements().add(second);
			tx.setCommitComment("Second node");
			tx.commit();

			new CDOResourceUtil(model).performDelete(new NullProgressMonitor());
			// The delete adds exactly one commit after the two earlier ones.
			assertEquals(List.of("Share", "Second node", "[Delete][Action] Delete resource " + uri), comments(fixture));

			CDOView view = reader.openView();
			assertFalse(view.hasResource(p + "/model.ecore"));
			DAnalysis analysis = (DAnalysis) view.getResource(p + "/representations.aird").getContents().get(0);
			assertTrue(analysis.getSemanticResources().isEmpty());
			assertEquals(List.of(), analysis.getModels());
			DSemanticDiagram diagram = diagram(analysis);
			// The delete empties the semantic references of the diagram and of both nodes, and
			// keeps the nodes themselves.
			assertNull(diagram.getTarget());
			DNode node = (DNode) diagram.getOwnedDiagramElements().get(0);
			assertNull(node.getTarget());
			assertEquals(List.of(), node.getSemanticElements());
			assertNull(((DNode) diagram.getOwnedDiagramElements().get(1)).getTarget());
		} finally {
			session.close();
			reader.close();
		}
	}

	/**
	 * The cast fails with a ClassCastException if the first descriptor of the first view holds any
	 * other kind of representation.
	 */
	private static DSemanticDiagram diagram(DAnalysis analysis) {
		return (DSemanticDiagram) analysis.getOwnedViews().get(0).getOwnedRepresentationDescriptors().get(0).getRepresentation();
	}

	/**
	 * The tests compare these lists in order, so they rely on the order in which getCommitInfos
	 * returns the commits.
	 */
	private static List<String> comments(SharedProjectFixture fixture) {
		return fixture.repository.getCommitInfos().stream().map(CDOCommitInfo::getComment).collect(Collectors.toList());
	}
}
