/*
 * Decides that a list add or remove is relevant when the ChangeFilter of the CDO transaction
 * holding the changed object accepts it, yet asks for no elements to lock. getChangeFilter takes
 * the object from the notifier, else the new value, else the old value, then reaches the
 * transaction through that object's CDO view.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.lock;

import fr.brarivan.dsl.viewpoint.collab.api.lock.SiriusCDOLockStrategy;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.spi.cdo.InternalCDOObject;
import org.eclipse.emf.spi.cdo.InternalCDOView;

/**
 * CDO Lock Strategy applying the "Scope of Lock" behavior, mainly preventing lock propagation to container when the change is done in a model section protected by a {@link ChangeFilter}.
 */
public class RelaxedLockStrategy implements SiriusCDOLockStrategy {

	@Override
	public boolean isRelevantNotification(Notification notification) {
		boolean relevant = false;
		ChangeFilter changeFilter = null;
		// Only list additions and removals can be relevant; SET, UNSET and all other event types
		// fall to default and give false.
		switch (notification.getEventType()) {
		case Notification.ADD:
		case Notification.REMOVE:
		case Notification.ADD_MANY:
		case Notification.REMOVE_MANY:
			changeFilter = getChangeFilter(notification);
			// A null filter means no EObject in a CDOTransaction was found, so the notification
			// stays irrelevant.
			if (changeFilter != null) {
				relevant = changeFilter.acceptsNotification(notification);
			}
			break;
		default:
			relevant = false;
		}
		return relevant;
	}

	@Override
	public Collection<? extends CDOObject> getElementsToLock(Notification notification) {
		// Empty for every notification, so even a relevant change gets no locks from this
		// strategy.
		return Collections.emptyList();
	}

	protected ChangeFilter getChangeFilter(Notification notification) {
		ChangeFilter changeFilter = null;
	
		// Try to get transaction from the notifier or from a value.
		EObject object = notification.getNotifier() instanceof EObject ? (EObject) notification.getNotifier() : null;
		if (object == null) {
			// With a non-EObject notifier, a REMOVE has no new value, so the removed object is
			// used.
			object = notification.getNewValue() instanceof EObject ? (EObject) notification.getNewValue() : notification.getOldValue() instanceof EObject ? (EObject) notification.getOldValue() : null;
		}
	
		if (object != null) {
			CDOObject cdoObject = CDOUtil.getCDOObject(object);
			if (cdoObject instanceof InternalCDOObject) {
				InternalCDOView view = ((InternalCDOObject) cdoObject).cdoView();
				if (view instanceof CDOTransaction) {
					changeFilter = ChangeFilter.getChangeFilterFromTransaction((CDOTransaction) view);
				}
			}
		}
	
		return changeFilter;
	}

}
