package fr.brarivan.dsl.viewpoint.collab.api.lock;

import java.util.Collection;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.common.notify.Notification;

/**
 * A lock strategy: tells which model changes need locks, and which elements to lock for them.
 * 
 */
public interface SiriusCDOLockStrategy {

    /**
     * @return true if the change described by the notification needs elements to be locked.
     */
    boolean isRelevantNotification(Notification notification);

    /**
     * @return the elements to lock for the change described by the notification.
     */
    Collection<? extends CDOObject> getElementsToLock(Notification notification);
}
