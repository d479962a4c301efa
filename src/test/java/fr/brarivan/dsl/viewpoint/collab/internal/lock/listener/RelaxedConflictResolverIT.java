/*
 * Two RepositoryUser sessions on one repository change the same children list of a shared root
 * node. After the first one commits, each test checks that the second transaction reports no
 * conflict and already shows the merged list, and that its own commit gives the first user the
 * same list. setUp builds a dynamic package in memory with a single class, Node, which holds a
 * string name and a many-valued children containment of Node. Each test uses its own resource path
 * and user ids, so no test sees another's root.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.lock.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.emf.cdo.server.StandInRepository;
import org.eclipse.emf.cdo.util.CommitException;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.brarivan.dsl.viewpoint.collab.api.RepositoryUser;
import fr.brarivan.dsl.viewpoint.collab.internal.lock.ChangeFilter;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

/** J08: two users change the same list; the second one's transaction absorbs the first one's commit. */
public class RelaxedConflictResolverIT {
	private static final String REPOSITORY = "RelaxedConflictResolverIT";
	private static RepositoryConfig config;
	private static EClass node;
	private static EAttribute name;
	private static EReference children;

	@BeforeAll
	static void setUp() {
		StandInRepository.create(REPOSITORY);
		// The configuration is read for the repository created just before.
		config = RepositoryUser.config(REPOSITORY);
		EPackage p = EcoreFactory.eINSTANCE.createEPackage();
		p.setName("nodes");
		// The namespace URI carries the repository name.
		p.setNsURI("http://nodes/" + REPOSITORY);
		node = EcoreFactory.eINSTANCE.createEClass();
		node.setName("Node");
		p.getEClassifiers().add(node);
		name = EcoreFactory.eINSTANCE.createEAttribute();
		name.setName("name");
		name.setEType(EcorePackage.Literals.ESTRING);
		node.getEStructuralFeatures().add(name);
		// children is added after name, so it comes second among Node's features.
		children = containment("children");
	}

	/**
	 * Adds a containment reference from Node to Node; an upper bound of -1 makes it many-valued,
	 * so eGet returns a list.
	 */
	private static EReference containment(String featureName) {
		EReference r = EcoreFactory.eINSTANCE.createEReference();
		r.setName(featureName);
		r.setEType(node);
		r.setContainment(true);
		r.setUpperBound(-1);
		node.getEStructuralFeatures().add(r);
		return r;
	}

	/**
	 * Builds a node with one level of children, each named and childless; node("root", "x", "y")
	 * gives root with children x then y.
	 */
	private static EObject node(String nodeName, String... childNames) {
		EObject n = EcoreUtil.create(node);
		n.eSet(name, nodeName);
		for (String c : childNames) {
			list(n, children).add(node(c));
		}
		return n;
	}

	/**
	 * eGet of the many-valued reference returns an EList, which the cast exposes for adding and
	 * removing.
	 */
	@SuppressWarnings("unchecked")
	private static EList<EObject> list(EObject owner, EReference feature) {
		return (EList<EObject>) owner.eGet(feature);
	}

	/**
	 * Children's names in list order, compared as whole lists by the tests.
	 */
	private static List<Object> names(EObject owner, EReference feature) {
		return list(owner, feature).stream().map(c -> c.eGet(name)).collect(Collectors.toList());
	}

	/** Shares a root node as user a; returns it as user a and user b read it. */
	private static EObject[] share(RepositoryUser a, RepositoryUser b, String path, EObject root) throws CommitException {
		// User a creates the resource and commits it; b then reads the same path in its own
		// transaction, so the two returned roots are two copies of one stored node.
		a.edit(() -> a.tx.createResource(path).getContents().add(root));
		a.commit();
		EObject rootB = b.tx.getResource(path).getContents().get(0);
		// both users register it, so neither locks the root for additions and removals there
		ChangeFilter.getChangeFilterFromTransaction(a.tx).registerContainmentReference(children);
		ChangeFilter.getChangeFilterFromTransaction(b.tx).registerContainmentReference(children);
		return new EObject[] { root, rootB };
	}

	@Test
	public void concurrentAdditionsToARegisteredContainmentAreMerged() throws Exception {
		// Fresh user ids for each test.
		RepositoryUser a = new RepositoryUser(config, "a1"), b = new RepositoryUser(config, "b1");
		EObject[] root = share(a, b, "/p/additions", node("root"));

		// Both users append to the same list before a commits.
		a.edit(() -> list(root[0], children).add(node("fromA")));
		b.edit(() -> list(root[1], children).add(node("fromB")));
		a.commit();

		// b's transaction took in a's addition without conflict and put it ahead of b's pending
		// one.
		assertTrue(b.tx.getConflicts().isEmpty());
		assertEquals(List.of("fromA", "fromB"), names(root[1], children));
		// b's commit brings a's copy to the same order and leaves both transactions clean.
		b.commit();
		assertEquals(List.of("fromA", "fromB"), names(root[0], children));
		assertTrue(!a.tx.isDirty() && !b.tx.isDirty());
	}

	@Test
	public void removalAgainstAdditionIsMerged() throws Exception {
		RepositoryUser a = new RepositoryUser(config, "a2"), b = new RepositoryUser(config, "b2");
		EObject[] root = share(a, b, "/p/removal", node("root", "x", "y"));

		// a removes x while b appends; the merged list keeps y followed by b's addition.
		a.edit(() -> list(root[0], children).remove(0));
		b.edit(() -> list(root[1], children).add(node("fromB")));
		a.commit();

		assertTrue(b.tx.getConflicts().isEmpty());
		assertEquals(List.of("y", "fromB"), names(root[1], children));
		b.commit();
		assertEquals(List.of("y", "fromB"), names(root[0], children));
	}

	@Test
	public void additionAtTheStartIsMergedBeforeTheFirstElement() throws Exception {
		RepositoryUser a = new RepositoryUser(config, "a4"), b = new RepositoryUser(config, "b4");
		EObject[] root = share(a, b, "/p/start", node("root", "x", "y"));

		// a inserts at index 0 while b appends: a's node lands before x, and b's stays last.
		a.edit(() -> list(root[0], children).add(0, node("fromA")));
		b.edit(() -> list(root[1], children).add(node("fromB")));
		a.commit();

		assertTrue(b.tx.getConflicts().isEmpty());
		assertEquals(List.of("fromA", "x", "y", "fromB"), names(root[1], children));
		b.commit();
		assertEquals(List.of("fromA", "x", "y", "fromB"), names(root[0], children));
	}

	@Test
	public void changesTheFilterRejectsAreLeftToTheMergingResolver() throws Exception {
		RepositoryUser a = new RepositoryUser(config, "a3"), b = new RepositoryUser(config, "b3");
		EObject[] root = share(a, b, "/p/rejected", node("root"));

		// A's rename locks the root (released by A's save); the filter rejects it, so CDOMergingConflictResolver takes it into B's transaction.
		a.edit(() -> root[0].eSet(name, "renamedByA"));
		b.edit(() -> list(root[1], children).add(node("fromB")));
		a.commit();
		assertTrue(b.tx.getConflicts().isEmpty());
		assertEquals("renamedByA", root[1].eGet(name));
		b.commit();
		// b's commit carries its addition to a's copy even though a renamed the same root.
		assertEquals(List.of("fromB"), names(root[0], children));
	}
}
