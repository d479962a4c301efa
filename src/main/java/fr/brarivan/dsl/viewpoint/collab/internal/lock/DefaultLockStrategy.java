/*
 * Relevance rests entirely on CDOSiriusUtil.isRemoteAndCommittedObject applied to the notifier.
 * getElementsToLock repeats that test and returns either the notifier alone, as its CDO object, or
 * nothing.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.lock;

import fr.brarivan.dsl.viewpoint.collab.api.lock.SiriusCDOLockStrategy;
import fr.brarivan.dsl.viewpoint.collab.api.util.CDOSiriusUtil;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;

/**
 * Default CDO Lock Strategy, contributed with the "never" behavior: the committed object a notification is about is locked.
 */
public class DefaultLockStrategy implements SiriusCDOLockStrategy {

	@Override
	public boolean isRelevantNotification(Notification notification) {
		return CDOSiriusUtil.isRemoteAndCommittedObject(notification.getNotifier());
	}

	@Override
	public Collection<? extends CDOObject> getElementsToLock(Notification notification) {
		// An irrelevant notification gives an empty list, so nothing is locked for it.
		return isRelevantNotification(notification) ? Collections.singletonList(CDOUtil.getCDOObject((EObject) notification.getNotifier())) : Collections.emptyList();
	}

}
