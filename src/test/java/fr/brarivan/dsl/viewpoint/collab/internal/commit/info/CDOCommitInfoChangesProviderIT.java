/*
 * Tests CDOCommitInfoChangesProvider on commits made to a shared project. A GMF diagram is first
 * committed into the shared Sirius diagram's annotations, so that later commits change it instead
 * of creating it. Three commits follow, and providers are built over different lists of their
 * commit infos. The test compares the change kind per CDO id, with and without representations,
 * and checks the attached, detached and changed counters. Each provider is disposed before the
 * next one is built.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.commit.info;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.cdo.common.commit.CDOCommitInfo;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.NotationFactory;
import org.eclipse.sirius.diagram.DDiagram;
import org.eclipse.sirius.diagram.DNode;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DRepresentationDescriptor;
import org.eclipse.sirius.viewpoint.description.AnnotationEntry;
import org.eclipse.sirius.viewpoint.description.DescriptionPackage;
import org.junit.jupiter.api.Test;

import fr.brarivan.dsl.viewpoint.collab.SharedProjectFixture;
import fr.brarivan.dsl.viewpoint.collab.api.CDOImporter;
import fr.brarivan.dsl.viewpoint.collab.api.commit.info.CDOCommitInfoChange;
import fr.brarivan.dsl.viewpoint.collab.api.commit.info.CDOCommitInfoChange.Kind;

/** J20: the changes of commits made on a shared project. */
public class CDOCommitInfoChangesProviderIT {

	@Test
	public void changesOfCommitsWithTheirKindsAndCounters() throws Exception {
		SharedProjectFixture fixture = new SharedProjectFixture("CDOCommitInfoChangesProviderIT");
		fixture.share(new CDOImporter(), "Share the fixture project");
		CDOSession session = fixture.openSession();
		try {
			CDOTransaction tx = session.openTransaction();
			EPackage model = (EPackage) tx.getResource("/" + fixture.name + "/model.ecore").getContents().get(0);
			// The first descriptor of the first view in the shared aird; changes to its diagram
			// are reported through it.
			DRepresentationDescriptor descriptor = ((DAnalysis) tx.getResource("/" + fixture.name + "/representations.aird").getContents().get(0))
					.getOwnedViews().get(0).getOwnedRepresentationDescriptors().get(0);
			// the GMF diagram Sirius keeps in the representation, committed before the commits looked at
			DDiagram diagram = (DDiagram) descriptor.getRepresentation();
			// The GMF diagram mirrors the Sirius diagram with one node pointing at its first
			// element, and is stored in an annotation entry with source "GMF_DIAGRAMS".
			Diagram gmfDiagram = NotationFactory.eINSTANCE.createDiagram();
			gmfDiagram.setElement(diagram);
			Node gmfNode = NotationFactory.eINSTANCE.createNode();
			gmfNode.setElement(diagram.getOwnedDiagramElements().get(0));
			gmfDiagram.getPersistedChildren().add(gmfNode);
			AnnotationEntry entry = (AnnotationEntry) EcoreUtil.create(DescriptionPackage.eINSTANCE.getAnnotationEntry());
			entry.setSource("GMF_DIAGRAMS");
			entry.setData(gmfDiagram);
			diagram.getOwnedAnnotationEntries().add(entry);
			commit(tx, "GMF diagram");
			// 1: two classes created, their package modified, a Sirius node of the diagram renamed
			EClass a = eClass(model, "A"), b = eClass(model, "B");
			((DNode) diagram.getOwnedDiagramElements().get(0)).setName("Thing2");
			CDOCommitInfo created = commit(tx, "Add A and B");
			// 2: A renamed, B deleted (package modified), a GMF node of the diagram changed
			a.setName("A2");
			// Commit 2 renames A, detaches B and changes the GMF node's type, while the package
			// changes again.
			model.getEClassifiers().remove(b);
			gmfNode.setType("2001");
			CDOCommitInfo changed = commit(tx, "Change A, delete B");
			// 3: tagged, skipped (but counted)
			eClass(model, "C");
			// A comment starting with "[Maintenance]" marks the commit as tagged: C is left out of
			// the changes but is still counted.
			CDOCommitInfo tagged = commit(tx, "[Maintenance] add C");

			CDOCommitInfoChangesProvider provider = new CDOCommitInfoChangesProvider(List.of(created, changed, tagged), session);
			// Over all three commits A is created and then renamed, so it reads as MODIFIED; B is
			// created and then deleted, so it reads as DELETED; C does not appear.
			Map<CDOID, Kind> expected = Map.of(id(a), Kind.MODIFIED, id(b), Kind.DELETED, id(model), Kind.MODIFIED);
			assertEquals(expected, kinds(provider.getChanges(false)));
			// Attached counts A, B and C (3), detached counts B (1), and changed adds 2 + 3 + 1:
			// package and node in commit 1, A, package and GMF node in commit 2, and the package
			// in commit 3.
			assertEquals(3, provider.getObjectsAttached());
			assertEquals(1, provider.getObjectsDetached());
			assertEquals(2 + 3 + 1, provider.getObjectsChanged());
			provider.dispose();

			// with representations, a changed GMF node (2) or Sirius node (1) is reported through its representation's descriptor
			provider = new CDOCommitInfoChangesProvider(List.of(changed), session);
			assertEquals(Map.of(id(a), Kind.MODIFIED, id(b), Kind.DELETED, id(model), Kind.MODIFIED, id(descriptor), Kind.MODIFIED),
					kinds(provider.getChanges(true)));
			provider.dispose();
			// Over commit 1 alone, A and B are CREATED and the renamed Sirius node makes its
			// descriptor MODIFIED.
			provider = new CDOCommitInfoChangesProvider(List.of(created), session);
			assertEquals(Map.of(id(a), Kind.CREATED, id(b), Kind.CREATED, id(model), Kind.MODIFIED, id(descriptor), Kind.MODIFIED),
					kinds(provider.getChanges(true)));
			provider.dispose();
		} finally {
			session.close();
		}
	}

	private static EClass eClass(EPackage model, String name) {
		EClass eClass = EcoreFactory.eINSTANCE.createEClass();
		eClass.setName(name);
		model.getEClassifiers().add(eClass);
		return eClass;
	}

	/**
	 * The comment is set on the transaction before the commit, and the commit info is returned for
	 * the providers.
	 */
	private static CDOCommitInfo commit(CDOTransaction tx, String comment) throws Exception {
		tx.setCommitComment(comment);
		return tx.commit();
	}

	private static CDOID id(EObject object) {
		return CDOUtil.getCDOObject(object).cdoID();
	}

	/**
	 * Maps each change's CDO id to its kind; the size assertion fails if two changes share an id.
	 */
	private static Map<CDOID, Kind> kinds(java.util.Set<CDOCommitInfoChange> changes) {
		Map<CDOID, Kind> kinds = new HashMap<>();
		changes.forEach(change -> kinds.put(change.getCdoObject().cdoID(), change.getChangeKind()));
		assertEquals(changes.size(), kinds.size());
		return kinds;
	}
}
