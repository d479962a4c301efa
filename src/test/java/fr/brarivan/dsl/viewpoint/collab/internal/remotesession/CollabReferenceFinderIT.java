/*
 * Runs the reference searches of a shared session A against a repository that a plain CDO session
 * B changes. The first test checks that A's finder and semantic cross referencer report the shared
 * node and its descriptor for Thing. B then deletes Thing while holding a lock on an annotation,
 * and later deletes two annotations of its own; the proxy search and CDOCrossReferencerHelper must
 * report and then drop the stale settings. The second test moves the diagram into a resource of
 * its own, then checks a search that passes over a non-repository element and a failing search
 * that leaves no extra view.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.remotesession;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature.Setting;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.ECrossReferenceAdapter;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.net4j.util.concurrent.IRWLockManager.LockType;
import org.eclipse.sirius.business.api.query.SiriusReferenceFinder;
import org.eclipse.sirius.business.api.query.SiriusReferenceFinder.SearchScope;
import org.eclipse.sirius.diagram.DDiagram;
import org.eclipse.sirius.diagram.DNode;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DRepresentation;
import org.eclipse.sirius.viewpoint.DRepresentationDescriptor;
import org.eclipse.sirius.viewpoint.DView;
import org.junit.jupiter.api.Test;

import fr.brarivan.dsl.viewpoint.collab.SharedProjectFixture;
import fr.brarivan.dsl.viewpoint.collab.api.CDOImporter;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.UnresolvedProxyExceptSemanticCrossReferencer;
import fr.brarivan.dsl.viewpoint.collab.api.util.CDOCrossReferencerHelper;

/** J05: the cross referencers of a shared session find what references a shared model element, then its stale references. */
public class CollabReferenceFinderIT {
	/**
	 * MODEL points into the first test's project only; the second test's project name has a
	 * suffix, so its paths are built from fixture.name.
	 */
	private static final String NAME = "CollabReferenceFinderIT", MODEL = "/" + NAME + "/model.ecore";

	/**
	 * Reads the classifier from the first root of the model as seen by the given transaction, so
	 * the same name gives a different object in each session; it returns null when no classifier
	 * has that name.
	 */
	private static EClass typeIn(CDOTransaction tx, String name) {
		return (EClass) ((EPackage) tx.getResource(MODEL).getContents().get(0)).getEClassifier(name);
	}

	@Test
	public void referencesToAModelElementAndThenItsStaleReferencesAreFound() throws Exception {
		SharedProjectFixture fixture = new SharedProjectFixture(NAME);
		fixture.share(new CDOImporter(), "share");
		CDOSession b = fixture.openSession();
		CDOTransaction bTx = b.openTransaction();
		// B creates the class and its annotation and commits them before A opens its session, so
		// A's session starts with the new classifier already in the repository.
		EClass other = EcoreFactory.eINSTANCE.createEClass();
		EAnnotation usesOfB = EcoreFactory.eINSTANCE.createEAnnotation();
		usesOfB.getReferences().add(typeIn(bTx, "Thing"));
		other.getEAnnotations().add(usesOfB);
		typeIn(bTx, "Thing").getEPackage().getEClassifiers().add(other);
		bTx.commit();
		CollaborativeDAnalysisSessionImpl a = fixture.openSharedSession("findersA");
		try {
			CDOTransaction tx = CDORepositoryManagerRegistry.getRepositoryManager(a).getOrCreateTransaction(a);
			EClass thing = typeIn(tx, "Thing");
			// B appended its class after Thing, so index 1 is that class here; once Thing is
			// deleted below, the same class sits at index 0.
			EAnnotation uses = thing.getEPackage().getEClassifiers().get(1).getEAnnotations().get(0);
			DRepresentationDescriptor descriptor = a.getMainAnalysis().getReferencedAnalysis().get(0).getOwnedViews().get(0)
					.getOwnedRepresentationDescriptors().get(0);
			DNode node = (DNode) ((DDiagram) descriptor.getRepresentation()).getOwnedDiagramElements().get(0);

			// the diagram elements and representations showing the element, asked to the repository
			SiriusReferenceFinder finder = a.getSiriusReferenceFinder();
			assertTrue(finder instanceof CollabReferenceFinderImpl);
			// Copying into an ArrayList makes the comparison by contents and order, whatever
			// collection type the finder returns.
			assertEquals(List.of(node), new ArrayList<>(finder.getReferencingSiriusElements(List.of(thing), SearchScope.ALL_REPRESENTATIONS_SCOPE).get(thing)));
			assertEquals(List.of(descriptor),
					new ArrayList<>(finder.getImpactedRepresentationDescriptors(List.of(thing), SearchScope.ALL_REPRESENTATIONS_SCOPE).get(thing)));
			// the session's semantic cross referencer indexes the representations' references to semantic elements
			ECrossReferenceAdapter crossReferencer = a.getSemanticCrossReferencer();
			assertTrue(crossReferencer instanceof CollaborativeLazyCrossReferencer);
			// Only settings held by the node are kept, since other objects may also point to
			// Thing; the node must point to it both as target and as semantic element.
			assertEquals(Set.of("target", "semanticElements"), crossReferencer.getInverseReferences(thing).stream()
					.filter(s -> s.getEObject() == node).map(s -> s.getEStructuralFeature().getName()).collect(Collectors.toSet()));

			// B deletes the element while holding the annotation: its reference waits as a stale proxy
			bTx.options().setAutoReleaseLocksEnabled(false);
			bTx.lockObjects(List.of(CDOUtil.getCDOObject(usesOfB)), LockType.WRITE, 1000);
			EcoreUtil.remove(typeIn(bTx, "Thing"));
			bTx.commit();
			// The search runs over A's resource set: the single key is the node's former target,
			// and the single setting comes from the annotation, while the node's own stale
			// settings are left out.
			Map<EObject, Collection<Setting>> proxies = new UnresolvedProxyExceptSemanticCrossReferencer(tx.getResourceSet())
					.findUnresolvedAndNotAllowedProxyCrossReferences();
			// the node's target and semantic elements may stay stale: only the annotation's reference is reported
			assertEquals(List.of(uses), proxies.values().stream().flatMap(Collection::stream).map(Setting::getEObject).collect(Collectors.toList()));
			assertEquals(List.of(node.getTarget()), new ArrayList<>(proxies.keySet()));
			// The helper takes the cross referencer itself, so the result map is cast back to
			// EcoreUtil.CrossReferencer; afterwards the map is empty.
			new CDOCrossReferencerHelper().removeInvalidCDOObjects((EcoreUtil.CrossReferencer) proxies);
			assertTrue(proxies.isEmpty());

			// two references to one element from objects B then deletes: both settings are removed
			for (int i = 0; i < 2; i++) {
				EAnnotation usesOther = EcoreFactory.eINSTANCE.createEAnnotation();
				usesOther.getReferences().add(other);
				other.getEPackage().getEAnnotations().add(usesOther);
			}
			bTx.commit();
			// With Thing deleted, B's class is now the first classifier in A's view of the model.
			EClassifier otherInA = ((EPackage) tx.getResource(MODEL).getContents().get(0)).getEClassifiers().get(0);
			// The usage search is limited to A's model resource and finds the two annotations B
			// just committed, which shows that A sees B's commit.
			Map<EObject, Collection<Setting>> usages = EcoreUtil.UsageCrossReferencer.findAll(List.of(otherInA), (Resource) tx.getResource(MODEL));
			assertEquals(2, usages.get(otherInA).size());
			// Clearing the package's annotations deletes both referencing objects in B. After the
			// commit, the helper drops both settings but keeps the key with an empty collection,
			// since get must not return null below.
			other.getEPackage().getEAnnotations().clear();
			bTx.commit();
			new CDOCrossReferencerHelper().removeInvalidCDOObjects((EcoreUtil.CrossReferencer) usages);
			assertTrue(usages.get(otherInA).isEmpty());
		} finally {
			// Both sessions are closed even when an assertion fails.
			a.close(new NullProgressMonitor());
			b.close();
		}
	}

	@Test
	public void aRepositorySearchPassesOverElementsOutsideTheRepositoryAndClosesItsTransactionWhenItFails() throws Exception {
		SharedProjectFixture fixture = new SharedProjectFixture(NAME + "Srm");
		fixture.share(new CDOImporter(), "share");
		// B moves the diagram into a representation resource of its own, which A's session loads only when asked
		CDOSession b = fixture.openSession();
		CDOTransaction bTx = b.openTransaction();
		DRepresentationDescriptor descriptorOfB = ((DAnalysis) bTx.getResource("/" + fixture.name + "/representations.aird").getContents().get(0))
				.getOwnedViews().get(0).getOwnedRepresentationDescriptors().get(0);
		DRepresentation diagram = descriptorOfB.getRepresentation();
		// Adding the diagram to the new resource moves it out of the .aird; the descriptor's
		// representation is then set again after the move.
		bTx.createResource("/" + fixture.name + "/.representations/diagram.srm").getContents().add(diagram);
		descriptorOfB.setRepresentation(diagram);
		bTx.commit();
		b.close();
		CollaborativeDAnalysisSessionImpl a = fixture.openSharedSession("findersSrmA");
		try {
			DRepresentationDescriptor descriptor = a.getMainAnalysis().getReferencedAnalysis().get(0).getOwnedViews().get(0)
					.getOwnedRepresentationDescriptors().get(0);
			EPackage model = (EPackage) descriptor.getTarget();
			// This class lives in an in-memory resource outside the repository, so the finder must
			// give it no entry instead of failing.
			EClass thing = (EClass) model.getEClassifier("Thing"), local = EcoreFactory.eINSTANCE.createEClass();
			new ResourceImpl(URI.createURI("memory:/local.ecore")).getContents().add(local);
			assertFalse(descriptor.isLoadedRepresentation());
			// the repository is asked, and the element of a resource outside it gets no result there
			SiriusReferenceFinder finder = a.getSiriusReferenceFinder();
			assertEquals(Map.of(thing, List.of(descriptor)), finder.getImpactedRepresentationDescriptors(List.of(thing, local), SearchScope.ALL_REPRESENTATIONS_SCOPE));

			// a search that fails (two descriptors of one diagram) closes its temporary transaction all the same
			CDOTransaction tx = CDORepositoryManagerRegistry.getRepositoryManager(a).getOrCreateTransaction(a);
			// The view count is read before the failing search, so a temporary transaction left
			// open by it would raise the count.
			int views = tx.getSession().getViews().length;
			TransactionalEditingDomain domain = a.getTransactionalEditingDomain();
			domain.getCommandStack().execute(new RecordingCommand(domain) {
				// The copy points to the same diagram, so the model now has two descriptors for
				// one diagram and the next search throws IllegalStateException.
				protected void doExecute() { ((DView) descriptor.eContainer()).getOwnedRepresentationDescriptors().add(EcoreUtil.copy(descriptor)); }
			});
			assertThrows(IllegalStateException.class, () -> finder.getImpactedRepresentationDescriptors(List.of(model), SearchScope.ALL_REPRESENTATIONS_SCOPE));
			assertEquals(views, tx.getSession().getViews().length);
		} finally {
			a.close(new NullProgressMonitor());
		}
	}
}
