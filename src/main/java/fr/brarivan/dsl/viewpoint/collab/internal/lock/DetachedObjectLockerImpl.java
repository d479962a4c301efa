/*
 * Locks a detached CDO object and its whole containment subtree as soon as the transaction reports
 * the detachment. The constructor registers the instance as a handler on the transaction, so CDO
 * calls detachingObject for each object being detached. For an object that is not NEW and not yet
 * recorded, it records the object and its descendants in a shared set. It builds one
 * container-change notification per element and passes the batch to the lock manager. A failed
 * lock is logged and turned into an OperationCanceledException. dispose clears the set and
 * unregisters the handler.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.lock;

import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.api.lock.CDOLockManager;
import fr.brarivan.dsl.viewpoint.collab.api.lock.DetachedObjectLocker;
import fr.brarivan.dsl.viewpoint.collab.internal.ChangedObjectLocker;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.CDOState;
import org.eclipse.emf.cdo.transaction.CDODefaultTransactionHandler1;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.transaction.CDOTransactionHandler1;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.sirius.ecore.extender.business.api.permission.exception.LockedInstanceException;
import org.eclipse.sirius.tools.api.SiriusPlugin;

/**
 * Implementation of {@link DetachedObjectLocker}. This locker will lock recursively CDO
 * object when a CDO object is detached.
 * 
 *
 */
public class DetachedObjectLockerImpl extends CDODefaultTransactionHandler1 implements CDOTransactionHandler1, DetachedObjectLocker {

    /**
     * Transaction this handler is registered on. dispose sets it to null, so a second dispose call
     * skips the unregistering.
     */
    private CDOTransaction cdoTransaction;

    /**
     * Insertion-ordered record of detached objects and their descendants. It also guards against
     * repeat work: a later detachingObject call for a descendant already recorded by its
     * ancestor's walk returns early.
     */
    private Set<CDOObject> detachedCDOObjects = new LinkedHashSet<>();

    /**
     * Default constructor.
     * 
     * @param cdoTransaction
     *            the transaction.
     */
    public DetachedObjectLockerImpl(CDOTransaction cdoTransaction) {
        this.cdoTransaction =  cdoTransaction;
        // Registering in the constructor means callbacks start as soon as construction finishes.
        // dispose is the matching removal.
        cdoTransaction.addTransactionHandler(this);
    }

    @Override
    public void detachingObject(CDOTransaction transaction, CDOObject object) {
        try {
            /* Skip new objects and objects already handled. */
            if (CDOState.NEW.equals(object.cdoState()) || detachedCDOObjects.contains(object)) {
                return;
            }
            // The object is recorded before locking, so it stays in the set even when locking
            // fails below, until the rollback of the cancelled command clears the set
            // (ChangedObjectLocker.finalizeForRollback).
            detachedCDOObjects.add(object);
    
            EObject eObject = CDOUtil.getEObject(object);
            if (eObject instanceof InternalEObject) {
                InternalEObject notifier = (InternalEObject) eObject;
                if (!notifier.eIsProxy()) {

                    int oldContainerFeatureID = notifier.eContainerFeatureID();
                    InternalEObject oldContainer = notifier.eInternalContainer();
                    Collection<Notification> detachmentNotifications = new ArrayList<>();

                    // Models the object leaving its container: a SET on its container feature ID,
                    // with the old container as the old value and null as the new value, read
                    // while the object still has its container.
                    Notification notification = new ENotificationImpl(notifier, Notification.SET, oldContainerFeatureID, oldContainer, null);
                    detachmentNotifications.add(notification);
                    // Descendants are appended after the root, so a single
                    // lockElementsFromNotifications call covers the whole subtree.
                    detachAllContents(object, detachmentNotifications);
                    CDOLockManager.INSTANCE.lockElementsFromNotifications(detachmentNotifications);
                }

            }
        } catch (LockedInstanceException lockException) {
            // Only LockedInstanceException is handled here. It is logged as a warning and rethrown
            // as a cancellation carrying the shared lock error status.
            SiriusPlugin.getDefault().warning(MessageFormat.format(Messages.NonDirtyingCapableWorkspaceCommandStack_executionErrorPattern, lockException.getMessage()), lockException);
            // Let the command cancel itself.
            throw new OperationCanceledException(ChangedObjectLocker.REMOTE_ELEMENT_MODIFICATION_LOCK_ERROR_STATUS);
        }
    }

    /**
     * Walks every nested content through eAllContents, skipping proxies. Each remaining descendant
     * is recorded and gets the same container-change notification as the root. Unlike the root,
     * descendants are recorded without a NEW state check.
     */
    private void detachAllContents(CDOObject object, Collection<Notification> detachmentNotifications) {
        TreeIterator<EObject> contentIterator = object.eAllContents();
        while (contentIterator.hasNext()) {
            EObject next = contentIterator.next();
            if (next instanceof InternalEObject) {
                InternalEObject notifier = (InternalEObject) next;
                if (!notifier.eIsProxy()) {

                    int oldContainerFeatureID = notifier.eContainerFeatureID();
                    InternalEObject oldContainer = notifier.eInternalContainer();
                    CDOObject cdoObject = CDOUtil.getCDOObject(next);
                    detachedCDOObjects.add(cdoObject);

                    Notification notification = new ENotificationImpl(notifier, Notification.SET, oldContainerFeatureID, oldContainer, null);
                    detachmentNotifications.add(notification);
                }
            }
        }
    }

    @Override
    public Set<CDOObject> getDetachedCDOObjects() {
        // Returns the live set rather than a copy, so callers see later additions and the clear
        // done by dispose.
        return detachedCDOObjects;
    }

    @Override
    public void dispose() {
        detachedCDOObjects.clear();
        if (cdoTransaction != null) {
            cdoTransaction.removeTransactionHandler(this);
            cdoTransaction = null;
        }

    }

}
