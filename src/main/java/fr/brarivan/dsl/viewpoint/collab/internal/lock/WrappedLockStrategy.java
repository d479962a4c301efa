package fr.brarivan.dsl.viewpoint.collab.internal.lock;

import fr.brarivan.dsl.viewpoint.collab.api.lock.SiriusCDOLockStrategy;
import fr.brarivan.dsl.viewpoint.collab.internal.lock.extension.LockStrategyBehavior;
import fr.brarivan.dsl.viewpoint.collab.internal.lock.extension.LockStrategyExtensionDescriptor;
import fr.brarivan.dsl.viewpoint.collab.internal.lock.extension.LockStrategyExtensionRegistry;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.common.notify.Notification;

/**
 * Wrapper that will redirect lock request to the contributed lock strategies.
 */
public class WrappedLockStrategy implements SiriusCDOLockStrategy {

	/**
	 * Priority: the first ALWAYS strategy; otherwise the first WHEN_CAN_APPLY strategy that finds
	 * the notification relevant; otherwise every relevant NEVER strategy. The results are merged
	 * into one set without duplicates.
	 */
	@Override
	public Collection<? extends CDOObject> getElementsToLock(Notification notification) {
		Set<SiriusCDOLockStrategy> strategiesToApply = new HashSet<>();

		// The first strategy contributed with the 'always' behavior is
		// applied.
		for (LockStrategyExtensionDescriptor descr : LockStrategyExtensionRegistry.getRegisteredExtensions(LockStrategyBehavior.ALWAYS)) {
			// An ALWAYS strategy is used without asking isRelevantNotification. A strategy that
			// could not be created is skipped, here and below.
			SiriusCDOLockStrategy lockStrategy = descr.getLockStrategy();
			if (lockStrategy != null) {
				strategiesToApply.add(lockStrategy);
				break;
			}
		}
		// if no SiriusCDOLockStrategy has been contributed using the
		// 'always'
		// behavior, then the first relevant 'when can apply' one is used.
		if (strategiesToApply.isEmpty()) {
			for (LockStrategyExtensionDescriptor descr : LockStrategyExtensionRegistry.getRegisteredExtensions(LockStrategyBehavior.WHEN_CAN_APPLY)) {
				SiriusCDOLockStrategy lockStrategy = descr.getLockStrategy();
				if (lockStrategy != null && lockStrategy.isRelevantNotification(notification)) {
					strategiesToApply.add(descr.getLockStrategy());
					break;
				}
			}
		}
		// if no 'always' behavior exists and no 'when can apply' behavior
		// return true, then 'never' SiriusCDOLockStrategy will be used.
		if (strategiesToApply.isEmpty()) {
			for (LockStrategyExtensionDescriptor descr : LockStrategyExtensionRegistry.getRegisteredExtensions(LockStrategyBehavior.NEVER)) {
				SiriusCDOLockStrategy lockStrategy = descr.getLockStrategy();
				if (lockStrategy != null && lockStrategy.isRelevantNotification(notification)) {
					// Unlike the other tiers, all relevant NEVER strategies are kept, not just the
					// first.
					strategiesToApply.add(descr.getLockStrategy());
				}
			}
		}

		Collection<CDOObject> elementsToLock = new HashSet<>();
		for (SiriusCDOLockStrategy ls : strategiesToApply) {
			elementsToLock.addAll(ls.getElementsToLock(notification));
		}

		return elementsToLock;
	}

	/**
	 * Mirrors getElementsToLock: an ALWAYS strategy alone decides. Otherwise a strategy of any
	 * behavior can make the notification relevant.
	 */
	@Override
	public boolean isRelevantNotification(Notification notification) {
		boolean relevant = false;

		// We take the effective strategy that will be applied.
		for (LockStrategyExtensionDescriptor descr : LockStrategyExtensionRegistry.getRegisteredExtensions(LockStrategyBehavior.ALWAYS)) {
			SiriusCDOLockStrategy lockStrategy = descr.getLockStrategy();
			// Returns on the first ALWAYS entry that could be created, so later ALWAYS entries are
			// never consulted.
			if (lockStrategy != null) {
				return lockStrategy.isRelevantNotification(notification);
			}
		}

		// if no ALWAYS behavior exists, the notification is relevant if any registered strategy considers it relevant.
		for (LockStrategyExtensionDescriptor descr : LockStrategyExtensionRegistry.getRegisteredExtensions()) {
			SiriusCDOLockStrategy lockStrategy = descr.getLockStrategy();
			if (lockStrategy != null && lockStrategy.isRelevantNotification(notification)) {
				relevant = true;
				break;
			}
		}
		return relevant;
	}

}
