package fr.brarivan.dsl.viewpoint.collab.api.lock;

import fr.brarivan.dsl.viewpoint.collab.internal.lock.CDOLockManagerImpl;

import java.util.Collection;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.sirius.ecore.extender.business.api.permission.exception.LockedInstanceException;

/**
 * Manages the locks taken on shared elements: explicit locks (asked by the user) and implicit ones
 * (taken when an element is edited, released on commit).
 * 
 */
public interface CDOLockManager {

    /**
     * The lock manager.
     */
    CDOLockManager INSTANCE = new CDOLockManagerImpl();

    /**
     * Locks held through this user's own view.
     */
    boolean isLockedByMe(EObject element);

    boolean isLockedByOthers(EObject element);

    boolean isLockedByAny(EObject element);

    boolean isUnlocked(EObject element);

    /**
     * Explicit locks are the ones asked by the user; implicit ones are taken on edit and released
     * on commit.
     */
    boolean isExplicitlyLockedByMe(EObject element);

    SiriusCDOLockStrategy getLockStrategy();

    /**
     * The strategy decides which notifications need locks and which elements they lock.
     */
    void setLockStrategy(SiriusCDOLockStrategy lockStrategy);

    /**
     * Locks the given elements (and their descendants if lockRecursively).
     * 
     * @return the elements locked
     * @throws LockedInstanceException
     *             if one of them cannot be locked
     */
    Collection<CDOObject> acquireLock(Collection<CDOObject> elementsToLock, boolean lockExplicitly,
            boolean lockRecursively) throws LockedInstanceException;

    /**
     * Implicitly locks the elements the lock strategy gives for the notification.
     * 
     * @return the command to run (a LockTriggerCommand when something was locked)
     */
    Command lockElementsFromNotification(Notification notification) throws LockedInstanceException;

    Command lockElementsFromNotifications(Collection<Notification> notifications) throws LockedInstanceException;

    /**
     * Explicit locks only; with unlockRecursively the descendants are released too.
     */
    void releaseExplicitLocks(Collection<? extends CDOObject> elementsToUnlock, boolean unlockRecursively);

    /**
     * Implicit locks only, the ones taken when an element is edited.
     */
    void releaseImplicitLocks(Collection<? extends CDOObject> elementsToUnlock, boolean unlockRecursively);

    void releaseAllImplicitLocksAcquiredByTransaction(CDOTransaction cdoTransaction);

    void releaseAllExplicitLocksAcquiredByTransaction(CDOTransaction cdoTransaction);

    /**
     * Called before the commit of the transaction; transactionCommitted follows it.
     */
    void transactionAboutToCommit(CDOTransaction cdoTransaction);

    void transactionCommitted(CDOTransaction cdoTransaction);

    /**
     * Durable locks outlive the session, unlike temporary ones.
     */
    void transformTemporaryLocksIntoDurableLocks(CDOTransaction cdoTransaction);

    void computeLockedElementsFromDurableTransaction(CDOTransaction durableTransaction);

    /**
     * Tells the listeners of the local session through a LockEvent.
     */
    void notifyLocalSessionOfLockOperation(CDOTransaction cdoTransaction, Collection<CDOID> lockedElements);

    void notifyLocalSessionOfUnlockOperation(CDOTransaction cdoTransaction, Collection<CDOID> unlockedElements);

    /**
     * Forgets what is recorded for the transaction.
     */
    void dispose(CDOTransaction transaction);
}
