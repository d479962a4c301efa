/*
 * Tests the lockstrategy registry. Before any contribution, only the relaxed strategy is
 * registered under WHEN_CAN_APPLY, and the wrapped default strategy locks nothing for a plain
 * rename. A contribution added at run time then supplies five entries, and the test checks which
 * entries are kept and under which behavior. It also checks that an OVERRIDE_EXISTING_STRATEGY
 * entry takes the relaxed strategy's place, so the wrapped strategy then locks the notifier.
 * Removing the contribution restores the relaxed strategy.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.lock.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.internal.cdo.CDOObjectImpl;
import org.junit.jupiter.api.Test;

import fr.brarivan.dsl.viewpoint.collab.api.lock.SiriusCDOLockStrategy;
import fr.brarivan.dsl.viewpoint.collab.internal.lock.LockStrategyContribution;
import fr.brarivan.dsl.viewpoint.collab.internal.lock.WrappedLockStrategy;

/** J07: lock strategies contributed to the `lockstrategy` extension point, as the wrapped default strategy applies them. */
public class LockStrategyRegistryIT {

	private static final String RELAXED = "fr.brarivan.dsl.viewpoint.collab.relaxedLockStrategy";

	/** Locks the notifier of every notification. */
	public static class LockNotifier implements SiriusCDOLockStrategy {
		/**
		 * Relevant only when the notifier is a CDOObject; the single element to lock is that
		 * notifier.
		 */
		public boolean isRelevantNotification(Notification notification) { return notification.getNotifier() instanceof CDOObject; }
		public Collection<? extends CDOObject> getElementsToLock(Notification notification) { return List.of((CDOObject) notification.getNotifier()); }
	}

	/**
	 * Strategy IDs of the descriptors registered under one behavior, as a set, so order and
	 * duplicates do not matter.
	 */
	private static Set<String> ids(LockStrategyBehavior behavior) {
		return LockStrategyExtensionRegistry.getRegisteredExtensions(behavior).stream().map(LockStrategyExtensionDescriptor::getStrategyID).collect(Collectors.toSet());
	}

	@Test
	public void contributionsAreReadInvalidOnesSkippedAndOverriddenStrategiesReplaced() throws Exception {
		// A bare CDOObjectImpl, in no transaction, is enough as notifier; the change is a SET of
		// the name from "a" to "b".
		CDOObjectImpl element = new CDOObjectImpl();
		Notification change = new ENotificationImpl(element, Notification.SET, EcorePackage.Literals.ENAMED_ELEMENT__NAME, "a", "b");
		// Without contributions, the relaxed strategy is the only one that applies when it can,
		// and it locks nothing for this rename.
		assertEquals(Set.of(RELAXED), ids(LockStrategyBehavior.WHEN_CAN_APPLY));
		assertTrue(new WrappedLockStrategy().getElementsToLock(change).isEmpty());

		// The constructor returns only once the registry lists test.overriding under
		// WHEN_CAN_APPLY.
		LockStrategyContribution contribution = new LockStrategyContribution("overridingStrategies",
				"<lockStrategy strategy=\"test.NoSuchStrategy\" strategyID=\"test.noBehavior\"/>"
						+ "<lockStrategy strategy=\"test.NoSuchStrategy\" strategyID=\"test.invalid\" overrideDefaultStrategy=\"SOMETIMES\"/>"
						+ "<lockStrategy strategy=\"test.NoSuchStrategy\" strategyID=\"test.uncreatable\" overrideDefaultStrategy=\"ALWAYS\"/>"
						+ "<lockStrategy strategy=\"java.lang.Object\" strategyID=\"test.notAStrategy\" overrideDefaultStrategy=\"ALWAYS\"/>"
						+ "<lockStrategy strategy=\"" + LockNotifier.class.getName() + "\" strategyID=\"test.overriding\""
						+ " overrideDefaultStrategy=\"OVERRIDE_EXISTING_STRATEGY\" overiddenStrategyID=\"" + RELAXED + "\"/>",
				() -> ids(LockStrategyBehavior.WHEN_CAN_APPLY).contains("test.overriding"));
		try {
			// the overriding strategy takes the place and the behaviour of the relaxed one; those with an invalid or no behavior are skipped,
			// and so are those whose class cannot be created or is no strategy, although registered as ALWAYS
			assertEquals(Set.of("test.overriding"), ids(LockStrategyBehavior.WHEN_CAN_APPLY));
			// Entries with an invalid behavior or no behavior are absent from every behavior.
			assertTrue(LockStrategyExtensionRegistry.getRegisteredExtensions().stream().noneMatch(d -> Set.of("test.invalid", "test.noBehavior").contains(d.getStrategyID())));
			assertEquals(Set.of("test.uncreatable", "test.notAStrategy"), ids(LockStrategyBehavior.ALWAYS));
			// With the overriding strategy in place, the wrapped strategy locks exactly the
			// notifier and finds the rename relevant.
			assertEquals(Set.of(element), Set.copyOf(new WrappedLockStrategy().getElementsToLock(change)));
			assertTrue(new WrappedLockStrategy().isRelevantNotification(change));
		} finally {
			// Removal waits until the relaxed strategy is registered again.
			contribution.remove(() -> ids(LockStrategyBehavior.WHEN_CAN_APPLY).contains(RELAXED));
		}
		// After removal, the registry and the wrapped strategy behave as they did before the
		// contribution.
		assertEquals(Set.of(RELAXED), ids(LockStrategyBehavior.WHEN_CAN_APPLY));
		assertTrue(new WrappedLockStrategy().getElementsToLock(change).isEmpty());
	}
}
