/*
 * Guava predicate that tests a notification against the lock strategy held by
 * CDOLockManager.INSTANCE, read again on each call so a replaced strategy is used at once.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.lock;

import com.google.common.base.Predicate;

import fr.brarivan.dsl.viewpoint.collab.api.lock.CDOLockManager;
import fr.brarivan.dsl.viewpoint.collab.api.lock.SiriusCDOLockStrategy;

import org.eclipse.emf.common.notify.Notification;

public class RelevantNotificationPredicate implements Predicate<Notification> {

	@Override
	public boolean apply(Notification notification) {
		SiriusCDOLockStrategy lockStrategy = CDOLockManager.INSTANCE.getLockStrategy();
		return lockStrategy.isRelevantNotification(notification);
	}

}
