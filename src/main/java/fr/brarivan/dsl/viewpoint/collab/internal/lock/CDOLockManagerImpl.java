/*
 * Manages CDO write locks for collaborative Sirius editing and keeps, for each transaction, two ID
 * records: locks taken automatically from model notifications and locks taken explicitly.
 * acquireLock widens the request through the lock strategy and drops elements already recorded or
 * temporary. It then groups the rest by transaction, locks each group on the server, records the
 * IDs, and notifies session listeners and the lock-based permission authority. The release paths
 * reverse this, and an element recorded under both kinds stays locked. transactionAboutToCommit
 * marks which locks the commit may release, and transactionCommitted then clears the records
 * without a second server call. Contributed lock operations get pre and post callbacks around
 * acquisition and release.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.lock;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.api.RepositoryConnectionException;
import fr.brarivan.dsl.viewpoint.collab.api.lock.CDOLockManager;
import fr.brarivan.dsl.viewpoint.collab.api.lock.LockEvent;
import fr.brarivan.dsl.viewpoint.collab.api.lock.LockOperation;
import fr.brarivan.dsl.viewpoint.collab.api.lock.SiriusCDOLockStrategy;
import fr.brarivan.dsl.viewpoint.collab.api.preferences.CDOSiriusPreferenceKeys;
import fr.brarivan.dsl.viewpoint.collab.internal.ComposedPermissionAuthority;
import fr.brarivan.dsl.viewpoint.collab.internal.lock.commands.LockTriggerCommand;
import fr.brarivan.dsl.viewpoint.collab.internal.savingpolicy.DetachedObjectIdsHolder;
import fr.brarivan.dsl.viewpoint.collab.internal.stream.CollabStreamUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.cdo.CDOLock;
import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.CDOState;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.security.NoPermissionException;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.transaction.CDOPushTransaction;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.cdo.util.LockTimeoutException;
import org.eclipse.emf.cdo.util.ObjectNotFoundException;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.NotificationImpl;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.internal.cdo.CDOObjectImpl;
import org.eclipse.net4j.util.concurrent.IRWLockManager;
import org.eclipse.sirius.business.api.query.ResourceQuery;
import org.eclipse.sirius.diagram.business.api.query.EObjectQuery;
import org.eclipse.sirius.ecore.extender.business.api.permission.IPermissionAuthority;
import org.eclipse.sirius.ecore.extender.business.api.permission.LockStatus;
import org.eclipse.sirius.ecore.extender.business.api.permission.PermissionAuthorityRegistry;
import org.eclipse.sirius.ecore.extender.business.api.permission.exception.LockedInstanceException;
import org.eclipse.sirius.ecore.extender.business.internal.permission.ReadOnlyWrapperPermissionAuthority;

/**
 * An implementation of the CDOLockManager.
 * 
 */
@SuppressWarnings("restriction")
public final class CDOLockManagerImpl implements CDOLockManager {

    /**
     * Timeout given to every lockObjects call in acquireLock. When a group cannot be locked in
     * time, the LockTimeoutException becomes a LockedInstanceException listing the whole group.
     */
    private static final long LOCK_TIMEOUT = 1;

    /**
     * <p>
     * Setting this property to <code>true</code> as a <b>system property</b> enables a more strict locking
     * policy preventing objects from being locked if they are already locked by another user.
     * <p>
     * This more strict policy results in an additional lock status check for each element to lock.
     */
    private static final String PREVENTIVE_LOCK_BY_OTHER_CHECK = "fr.brarivan.dsl.viewpoint.collab.lock.by.other.preventive.check"; //$NON-NLS-1$

    /**
     * Widens the elements to lock or unlock and filters relevant notifications. It can be replaced
     * through setLockStrategy, and each later call reads the current value.
     */
    private SiriusCDOLockStrategy lockStrategy = new WrappedLockStrategy();

    /**
     * IDs locked automatically, keyed by the concrete transaction because getLockedElements
     * unwraps push transactions. The weak keys let an entry vanish once its transaction is
     * unreachable, and dispose removes it earlier.
     */
    private final Map<CDOTransaction, Set<CDOID>> transactionToAutomaticallyLockedElements = new WeakHashMap<CDOTransaction, Set<CDOID>>();

    /**
     * IDs locked explicitly, keyed and cleaned up like the automatic record. An ID may sit in both
     * records, and each release path checks the other record before unlocking.
     */
    private final Map<CDOTransaction, Set<CDOID>> transactionToExplicitlyLockedElements = new WeakHashMap<CDOTransaction, Set<CDOID>>();

    /** The provider in charge of providing the list of locking operations contributions to notify. */
    private final LockOperationProvider lockOperationProvider = new LockOperationProvider();

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public boolean isLockedByMe(EObject element) {
        // Reads the object's own write lock, so this reports locks held through this view. A
        // non-CDO element gives false, and so does an IllegalStateException raised by the CDO
        // calls.
        try {
            Optional<CDOObject> cdoElement = Optional.ofNullable(CDOUtil.getCDOObject(element));
            return cdoElement
                    .map(CDOObject::cdoWriteLock)
                    .map(CDOLock::isLocked)
                    .orElse(false);
        } catch (IllegalStateException e) {
            // The element is then considered as not locked.
            return false;
        }
    }

    /**
     * A null object, or one with no view, fails this test, so isLockedByOthers never asks a
     * detached object for its lock.
     */
    private boolean associatedWithView(CDOObject cdoObject) {
        return Optional.ofNullable(cdoObject)
                .map(CDOObject::cdoView)
                .isPresent();
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public boolean isLockedByOthers(EObject element) {
        // Gives true only for a CDO object attached to a view whose write lock is held by another
        // session. Every other case, including errors, gives false.
        try {
            Optional<CDOObject> cdoElement = Optional.ofNullable(CDOUtil.getCDOObject(element));
            return cdoElement.filter(this::associatedWithView)
                    .map(CDOObject::cdoWriteLock)
                    .map(CDOLock::isLockedByOthers)
                    .orElse(false);
        } catch (IllegalStateException e) {
            // The element is then considered as not locked by others.
            return false;
        }
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public boolean isLockedByAny(EObject element) {
        // Defined as the negation of isUnlocked, so elements that are not CDO objects, or that
        // raise IllegalStateException there, count as not locked by anyone.
        return !isUnlocked(element);
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public boolean isUnlocked(EObject element) {
        // An element is unlocked only when no other session holds it and it is not locked through
        // this view either. A null CDO object counts as unlocked.
        try {
            CDOObject cdoElement = CDOUtil.getCDOObject(element);
            if (cdoElement == null) {
                return true;
            }
            CDOLock cdoWriteLock = cdoElement.cdoWriteLock();
            // The CDOObject is passed back through the EObject entry point, so the same error
            // handling applies to the other-session check.
            return !isLockedByOthers(cdoElement) && !cdoWriteLock.isLocked();
        } catch (IllegalStateException e) {
            // See isLockedByOthers(EObject)
            return true;
        }
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public SiriusCDOLockStrategy getLockStrategy() {
        // Returns the strategy used by both acquisition and release.
        return this.lockStrategy;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void setLockStrategy(SiriusCDOLockStrategy lockStrategy) {
        // Affects only later calls; IDs already recorded in either record are left as they are.
        this.lockStrategy = lockStrategy;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public Collection<CDOObject> acquireLock(Collection<CDOObject> elementsToLock, boolean lockExplicitly,
            boolean lockRecursively) throws LockedInstanceException {

        // Contributed operations are told before any expansion or server call. postLockAcquire
        // runs on both the empty return and the normal end.
        preLockAcquire();

        // The strategy may add related elements; see getElementsAccordingToLockStrategy.
        Collection<CDOObject> elementsToLockAccordingToLockStrategy = getElementsAccordingToLockStrategy(elementsToLock);
        // This step may throw for frozen, invalid or, if the system property is set, other-held
        // elements. It may also record IDs already locked on the cache without returning them.
        Collection<CDOObject> allElementsToLock = checkLockStatusOfElementsToLock(
                elementsToLockAccordingToLockStrategy, lockExplicitly, lockRecursively);

        // Nothing new needs a server lock, for example when every element is temporary or already
        // recorded, so the empty collection is returned as-is.
        if (allElementsToLock.isEmpty()) {
            postLockAcquire();
            return allElementsToLock;
        }
        final Map<CDOTransaction, Set<CDOObject>> elementsPerTransactions;
        // Grouping fails with a NoPermissionException for a non-writable revision before any group
        // is locked. Connection failures are turned into LockedInstanceException.
        try {
            elementsPerTransactions = getElementsToLockSortedByTransaction(allElementsToLock);
        } catch (RepositoryConnectionException e) {
            throw new LockedInstanceException(e.getMessage());
        }

        // Each transaction is locked as its own group. A failure throws at once, and groups locked
        // earlier in this loop stay locked and recorded.
        Iterator<Map.Entry<CDOTransaction, Set<CDOObject>>> iterator = elementsPerTransactions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<CDOTransaction, Set<CDOObject>> entry = iterator.next();
            CDOTransaction cdoTransaction = entry.getKey();
            Set<CDOObject> elementToLockCollection = entry.getValue();
            // Filled in iteration order, so a timeout can report every EObject of the failed
            // group.
            EObject[] lockedEObjects = new EObject[elementToLockCollection.size()];
            try {
                // The IDs are gathered before the server call, so the record and the listener
                // event use the same ordered set.
                Set<CDOID> elementsToLocIDs = new LinkedHashSet<>();
                int i = 0;
                for (CDOObject cdoObject : elementToLockCollection) {
                    elementsToLocIDs.add(cdoObject.cdoID());
                    lockedEObjects[i++] = CDOUtil.getEObject(cdoObject);
                }
                // The IDs are recorded only after this call returns, so a timeout or interruption
                // leaves the record unchanged for this group.
                cdoTransaction.lockObjects(elementToLockCollection, IRWLockManager.LockType.WRITE, LOCK_TIMEOUT);
                // The record chosen depends on lockExplicitly; releaseLocks and
                // transactionCommitted later read these same IDs.
                addLockedObjectsForTransaction(cdoTransaction, elementsToLocIDs, lockExplicitly);
                notifyLocalSessionOfLockOperation(cdoTransaction, elementsToLocIDs);
                // Present only when the resource set's authority is a read-only wrapper around a
                // ComposedPermissionAuthority; otherwise no lock status is pushed.
                Optional<CDOLockBasedPermissionAuthority> cdoPermissionAuthority = getCDOPermissionAuthority(
                        cdoTransaction.getResourceSet());
                cdoPermissionAuthority.ifPresent(permissionAuthority -> {
                    permissionAuthority.notifyLock(elementToLockCollection, LockStatus.LOCKED_BY_ME);
                });

            } catch (InterruptedException exception) {
                // An interruption keeps only the message, with no element list.
                throw new LockedInstanceException(exception.getMessage());
            } catch (LockTimeoutException exception) {
                // A timeout reports every object in the failed group as locked.
                throw new LockedInstanceException(lockedEObjects);
            }
        }

        postLockAcquire();

        // Holds only the elements sent to the server, so callers such as
        // lockElementsFromNotifications wrap exactly the newly locked objects.
        return allElementsToLock;
    }

    /**
     * Notifies all the operation contributed to the subscription to provide the ability to perform
     * operations for this operation starts.
     */
    protected void preLockAcquire() {
        // Runs each contributed operation in the order the provider returns them.
        for (LockOperation operation : this.lockOperationProvider.getContributedLockOperations()) {
            operation.preLockAcquire();
        }
    }

    /**
     * Notifies all the operation contributed to the subscription to provide the ability to perform
     * operations when this operation ends.
     */
    protected void postLockAcquire() {
        for (LockOperation operation : this.lockOperationProvider.getContributedLockOperations()) {
            operation.postLockAcquire();
        }
    }

    /**
     * Copies the input into a HashSet, which drops duplicates but not order. Each input element is
     * then expanded once: if the strategy maps A to {A, parent P}, the result is {A, P} and P
     * itself is not expanded again. Expansion loops over the original collection, not the growing
     * set.
     */
    private Collection<CDOObject> getElementsAccordingToLockStrategy(Collection<? extends CDOObject> elements) {
        Collection<CDOObject> elementsWithAddedElements = new HashSet<CDOObject>(elements);

        for (CDOObject cdoObject : elements) {
            // Builds a notification whose notifier is the element, with event type -1 and null
            // values, so the notification-based strategy can be asked about a plain element.
            elementsWithAddedElements.addAll(this.lockStrategy.getElementsToLock(new NotificationImpl(-1, null, null) {
                @Override
                public Object getNotifier() {
                    return cdoObject;
                }
            }));
        }

        return elementsWithAddedElements;
    }

    /**
     * {@inheritDoc} It manages automatic locking of elements depending on the locking strategy.
     * 
     */
    @Override
    public Command lockElementsFromNotification(Notification notification) throws LockedInstanceException {
        // Wraps the single notification so both entry points share one path.
        return lockElementsFromNotifications(Collections.singletonList(notification));
    }

    /**
     * {@inheritDoc} It manages automatic locking of elements depending on the locking strategy.
     */
    @Override
    public Command lockElementsFromNotifications(Collection<Notification> notifications) throws LockedInstanceException {
        // Stays null when no relevant notification yields elements, so callers must accept a null
        // command.
        Command triggerCommand = null;
        Collection<Notification> relevantNotifications = getRelevantNotifications(notifications);

        Set<CDOObject> elementsToLock = getElementsToLock(relevantNotifications);

        if (!elementsToLock.isEmpty()) {
            // Locks are automatic and not recursive, so they go into the automatic record and
            // commit releases them.
            Collection<CDOObject> lockedCDOObjects = acquireLock(elementsToLock, false, false);
            // If every element was already recorded, acquireLock returns an empty collection and
            // the command wraps nothing.
            triggerCommand = new LockTriggerCommand(lockedCDOObjects);
        }

        return triggerCommand;
    }

    /**
     * A LinkedHashSet keeps the first-seen order across notifications and drops duplicates. Null
     * or empty strategy results are skipped.
     */
    private Set<CDOObject> getElementsToLock(Collection<Notification> relevantNotifications) {
        Set<CDOObject> elementsToLock = new LinkedHashSet<>();

        for (Notification relevantNotification : relevantNotifications) {
            Collection<? extends CDOObject> elementsToLockForCurrentNotif = this.lockStrategy
                    .getElementsToLock(relevantNotification);
            if (elementsToLockForCurrentNotif != null && !elementsToLockForCurrentNotif.isEmpty()) {
                elementsToLock.addAll(elementsToLockForCurrentNotif);
            }
        }
        return elementsToLock;
    }

    private Collection<Notification> getRelevantNotifications(Collection<Notification> notifications) {
        // Keeps only the notifications the current strategy marks as relevant, in their original
        // order.
        return notifications.stream().filter(this.lockStrategy::isRelevantNotification).collect(Collectors.toList());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void releaseExplicitLocks(Collection<? extends CDOObject> elementsToUnlock, boolean unlockRecursively) {
        // Explicit release: elements that are also recorded as automatic keep their server lock.
        releaseLocks(elementsToUnlock, unlockRecursively, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void releaseImplicitLocks(Collection<? extends CDOObject> elementsToUnlock, boolean unlockRecursively) {
        // Automatic release: elements recorded as explicit keep their server lock.
        releaseLocks(elementsToUnlock, unlockRecursively, false);
    }

    /**
     * Notifies all the operation contributed to the subscription to provide the ability to perform
     * operations for this operation starts.
     */
    protected void preLockRelease() {
        // Runs each contributed operation before any release work.
        for (LockOperation operation : lockOperationProvider.getContributedLockOperations()) {
            operation.preLockRelease();
        }
    }

    /**
     * Notifies all the operation contributed to the subscription to provide the ability to perform
     * operations when this operation ends.
     */
    protected void postLockRelease() {
        for (LockOperation operation : lockOperationProvider.getContributedLockOperations()) {
            operation.postLockRelease();
        }
    }

    /**
     * Widens the elements through the strategy, picks which ones to release per transaction, and
     * unlocks them on the server. It then removes the ones that are truly released from the record
     * of the released kind.
     */
    private void releaseLocks(Collection<? extends CDOObject> elementsToUnlock, boolean unlockRecursively,
            boolean explicitLock) {

        // Notify the lock operation.
        preLockRelease();

        // Uses the same one-level strategy expansion as acquisition, so locking and unlocking
        // cover the same related elements.
        Collection<CDOObject> elementsToUnlockAccordingToLockStrategy = getElementsAccordingToLockStrategy(
                elementsToUnlock);

        // The selection rules differ for explicit and automatic release; see
        // getElementsToUnlockSortedByTransaction.
        Map<CDOTransaction, Set<CDOObject>> elementsToUnlockPerTransactions = getElementsToUnlockSortedByTransaction(
                elementsToUnlockAccordingToLockStrategy, unlockRecursively, explicitLock);

        // The lock record is cleaned here after doUnlockElements. This covers the automatic case,
        // which doUnlockElements leaves untouched; IDs whose unlock failed stay recorded.
        doUnlockElements(elementsToUnlockPerTransactions, explicitLock, true);

        // Example: an explicit release of A and B where the server frees A but B is still held
        // removes A's ID from the explicit record and keeps B's. An ID held in both records is
        // skipped earlier and stays in both.
        elementsToUnlockPerTransactions.forEach((transaction, cdoSet) -> {
            Set<CDOID> lockedElements = getLockedElements(transaction, explicitLock);
            // The check runs after the server unlock, so only IDs no longer held through this view
            // are dropped.
            List<CDOID> elementsToRemove = cdoSet.stream().filter(cdoObject -> !isLockedByMe(cdoObject)).map(CDOObject::cdoID).collect(Collectors.toList());
            lockedElements.removeAll(elementsToRemove);
        });

        // Notify the lock operation release.
        postLockRelease();
    }

    /**
     * Exemptions added in transactionAboutToCommit apply to one commit only, so they are cleared
     * before anything else.
     */
    @Override
    public void transactionCommitted(CDOTransaction cdoTransaction) {

        /* clean any exemption that might have been added for the commit */
        cdoTransaction.options().clearAutoReleaseLocksExemptions();
        /* then, proceed to release locks for the transaction */
        if (Boolean.TRUE.equals(
                CDOSiriusActivator.getDefault().getBooleanCollabPreference(CDOSiriusPreferenceKeys.PREF_RELEASE_EXPLICIT_LOCK_ON_COMMIT))) {
            // Explicit locks are handled first. When an ID is in both records, this pass skips it
            // and clears the explicit record, so the automatic pass below no longer sees an
            // explicit entry and includes it.
            releaseAllLocksAcquiredByTransaction(cdoTransaction, true, false);
        }
        // Automatic locks are always cleared after commit. Passing false means no unlock request
        // is sent and the elements count as already released by the commit.
        releaseAllLocksAcquiredByTransaction(cdoTransaction, false, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void releaseAllImplicitLocksAcquiredByTransaction(CDOTransaction cdoTransaction) {
        // A direct release: an unlock request is sent to the server.
        releaseAllLocksAcquiredByTransaction(cdoTransaction, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void releaseAllExplicitLocksAcquiredByTransaction(CDOTransaction cdoTransaction) {
        // A direct release: an unlock request is sent to the server.
        releaseAllLocksAcquiredByTransaction(cdoTransaction, true);
    }

    private void releaseAllLocksAcquiredByTransaction(CDOTransaction cdoTransaction, boolean explicitLock) {
        releaseAllLocksAcquiredByTransaction(cdoTransaction, explicitLock, true);
    }

    /**
     * When sendRemoteUnlock is false, the commit is taken to have freed the server locks already,
     * so only records and notifications are updated.
     */
    private void releaseAllLocksAcquiredByTransaction(CDOTransaction cdoTransaction, boolean explicitLock,
            boolean sendRemoteUnlock) {
        // Filled by filterLockedElements with detached IDs and IDs whose objects can no longer be
        // resolved.
        Set<CDOID> deletedElementsIds = new LinkedHashSet<>();

        // The live record set is returned; filterLockedElements removes detached IDs from it, and
        // it is cleared at the end.
        Set<CDOID> lockedElements = getLockedElements(cdoTransaction, explicitLock);

        // Inverting sendRemoteUnlock tells the filter that the commit has already released the
        // elements.
        Set<CDOObject> elementsToUnlock = filterLockedElements(cdoTransaction, lockedElements, deletedElementsIds, explicitLock, !sendRemoteUnlock);

        // Deleted objects cannot be unlocked through the transaction. Listeners hear about those
        // IDs that can still be resolved, and the permission authority gets objects built from the
        // bare IDs.
        if (!deletedElementsIds.isEmpty()) {
            /*
             * The notifications is needed to unlock element deleted in a transaction, for quick unlock
             * locally
             */
            notifyLocalSessionOfUnlockOperation(cdoTransaction, deletedElementsIds);
            Set<CDOObject> fakeDeletedElements = deletedElementsIds
                .stream()
                .map(cdoid -> {
                    // A new CDOObjectImpl carrying only the ID lets notifyUnlock, which takes
                    // objects, be told about an ID that no longer resolves.
                    CDOObjectImpl fakeDeletedObject = new CDOObjectImpl();
                    fakeDeletedObject.cdoInternalSetID(cdoid);
                    return fakeDeletedObject;
                })
                .collect(Collectors.toSet());
            /*
             * Notification of locally deleted objects is made manually.
             */
            Optional<CDOLockBasedPermissionAuthority> cdoPermissionAuthority = getCDOPermissionAuthority(
                    cdoTransaction.getResourceSet());
            if (!fakeDeletedElements.isEmpty()) {
                cdoPermissionAuthority.ifPresent(cpa -> cpa.notifyUnlock(fakeDeletedElements));
            }
        }

        // Wrapped in a one-entry map so the shared unlock routine handles the server call, the
        // error log and the authority notification.
        if (!elementsToUnlock.isEmpty()) {
            Map<CDOTransaction, Set<CDOObject>> elementsToUnlockPerTransactions = new HashMap<>();
            elementsToUnlockPerTransactions.put(cdoTransaction, elementsToUnlock);
            doUnlockElements(elementsToUnlockPerTransactions, explicitLock, sendRemoteUnlock);
        }

        // The whole record of this kind is emptied, including IDs skipped because the other kind
        // also holds them or because they were not locked on the cache.
        lockedElements.clear();
    }

    /**
     * Filters the locked elements for the given transaction. Deleted elements are removed and filled into
     * the given <code>deletedElementsIds</code>, and the elements still locked by me (or released by the commit) are returned.
     * 
     * @param cdoTransaction
     *            The CDO transaction
     * @param lockedElements
     *            The transaction's locked elements
     * @param deletedElementsIds
     *            Filled list with detected deleted elements in the transaction
     * @param explicitLock
     *            whether the given locked elements are the explicitly locked ones
     * @param releasedByCommit
     *            whether a commit has already released their locks (they are then no longer locked on the cache)
     * @return The list of filtered elements to unlock
     */
    private Set<CDOObject> filterLockedElements(CDOTransaction cdoTransaction, Set<CDOID> lockedElements, Set<CDOID> deletedElementsIds, boolean explicitLock,
            boolean releasedByCommit) {
        // Besides returning the elements to unlock, this method removes detached IDs from
        // lockedElements and adds deleted IDs to deletedElementsIds.
        Set<CDOObject> elementsToUnlock = new LinkedHashSet<>();

        // A closed transaction, or no record, gives an empty result and reports no deletions.
        if (cdoTransaction.isClosed() || lockedElements == null || lockedElements.isEmpty()) {
            return elementsToUnlock;
        } else {

            // Every ID held by the saving-policy detached holder is added to deletedElementsIds,
            // even if it was never locked, and is removed from the record.
            DetachedObjectIdsHolder detachedObjectIdsHolder = DetachedObjectIdsHolder.getDetachedObjectIdsHolder(cdoTransaction);
            Optional<Collection<CDOID>> detachedObjectIds = Optional.ofNullable(detachedObjectIdsHolder.getDetachedObjectIds());
            detachedObjectIds.ifPresent(detachedIds -> {
                lockedElements.removeAll(detachedIds);
                deletedElementsIds.addAll(detachedIds);
            });

            for (CDOID lockedElementID : lockedElements) {
                boolean objectHasBeenDeleted = false;
                try {
                    // Loads on demand; an ID whose object no longer exists throws
                    // ObjectNotFoundException and is then treated as deleted.
                    CDOObject lockedElement = cdoTransaction.getObject(lockedElementID, true);
                    // An object counts as deleted when it lost its ID, or when it is TRANSIENT
                    // with no container. It can still be returned for unlocking if the test below
                    // passes.
                    if (lockedElement.cdoID() == null || (lockedElement.eContainer() == null && lockedElement.cdoState() == CDOState.TRANSIENT)) {
                        objectHasBeenDeleted = true;
                    }
                    // Do not unlock elements also locked by the other kind
                    if ((releasedByCommit || CDOLockUtil.isLockedByMeRequestedOnCache(lockedElement)) && !getLockedElements(cdoTransaction, !explicitLock).contains(lockedElement.cdoID())) {
                        elementsToUnlock.add(lockedElement);
                    }
                } catch (ObjectNotFoundException e) {
                    objectHasBeenDeleted = true;
                }
                // Deletions are logged at debug level only, with a LockedInstanceException
                // attached for the trace, and the ID goes into deletedElementsIds.
                if (objectHasBeenDeleted) {
                    String message = MessageFormat.format(Messages.CDOLockManagerImpl_unlockDeletedObjectErrorPattern, lockedElementID);
                    CDOSiriusActivator.getDefault().logForDebug(message, new LockedInstanceException(message));
                    deletedElementsIds.add(lockedElementID);
                }
            }
            return elementsToUnlock;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void transformTemporaryLocksIntoDurableLocks(CDOTransaction cdoTransaction) {
        // Moves every automatic ID into the explicit record. From then on commit releases them
        // only when the release-explicit-locks-on-commit preference is set.
        Set<CDOID> automaticallyLockedElements = getLockedElements(cdoTransaction, false);
        Set<CDOID> explicitelyLockedElements = getLockedElements(cdoTransaction, true);

        if (!automaticallyLockedElements.isEmpty()) {
            explicitelyLockedElements.addAll(automaticallyLockedElements);
            automaticallyLockedElements.clear();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose(CDOTransaction transaction) {
        // Drops both records for this transaction key. A push transaction's records are held under
        // its delegate.
        transactionToAutomaticallyLockedElements.remove(transaction);
        transactionToExplicitlyLockedElements.remove(transaction);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyLocalSessionOfLockOperation(CDOTransaction cdoTransaction, Collection<CDOID> lockedElements) {
        // Every given ID is reported, with no resolvability check, unlike the unlock variant.
        notifyLocalSessionListeners(cdoTransaction.getSession(), lockedElements);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyLocalSessionOfUnlockOperation(CDOTransaction cdoTransaction, Collection<CDOID> unlockedElements) {
        // Only IDs that still resolve in the transaction are reported; if none do, listeners
        // receive no event.
        List<CDOID> unlockedElementsToNotify = unlockedElements.stream().filter(cdoID -> retrieveCDOObject(cdoTransaction, cdoID) != null).collect(Collectors.toList());
        if (unlockedElementsToNotify.size() > 0) {
            notifyLocalSessionListeners(cdoTransaction.getSession(), unlockedElementsToNotify);
        }
    }

    /**
     * Does not load on demand; a missing or unreachable object gives null, which drops the ID from
     * the unlock event.
     */
    private CDOObject retrieveCDOObject(CDOTransaction cdoTransaction, CDOID cdoID) {
        CDOObject object = null;
        try {
            object = cdoTransaction.getObject(cdoID, false);
        } catch (ObjectNotFoundException e) {
            // The object has been deleted: it is not notified.
        } catch (IllegalStateException e) {
            // The object cannot be retrieved: it is not notified.
        }
        return object;
    }

    /**
     * A null listener array sends nothing. Otherwise one LockEvent over a copy of the IDs goes to
     * each listener in array order.
     */
    private void notifyLocalSessionListeners(CDOSession localSession, Collection<CDOID> elements) {
        Optional.ofNullable(localSession.getListeners()).ifPresent(sessionListeners -> {
            List<CDOID> cdoLockedElements = new ArrayList<CDOID>(elements);
            LockEvent lockEvent = new LockEvent(cdoLockedElements, localSession);
            Arrays.asList(sessionListeners).forEach(listener -> {
                listener.notifyEvent(lockEvent);
            });
        });
    }

    /**
     * Push transactions are unwrapped, so a push transaction and its delegate share one record.
     */
    private Set<CDOID> getLockedElements(CDOTransaction cdoTransaction, boolean explicitLock) {
        CDOTransaction concreteTransaction;
        if (cdoTransaction instanceof CDOPushTransaction) {
            concreteTransaction = ((CDOPushTransaction) cdoTransaction).getDelegate();
        } else {
            concreteTransaction = cdoTransaction;
        }
        Map<CDOTransaction, Set<CDOID>> transactionToLockedElements = explicitLock ? transactionToExplicitlyLockedElements
                : transactionToAutomaticallyLockedElements;
        // computeIfAbsent returns the live set and creates it on first use, so callers change the
        // record directly. Even a read registers the transaction.
        return transactionToLockedElements.computeIfAbsent(concreteTransaction, ct -> new LinkedHashSet<>());
    }

    private void addLockedObjectsForTransaction(CDOTransaction transaction, Set<CDOID> lockedElements,
            boolean lockExplicitly) {
        // Writes into the record selected by lockExplicitly, through the unwrapping in
        // getLockedElements.
        getLockedElements(transaction, lockExplicitly).addAll(lockedElements);
    }

    private Collection<CDOObject> checkLockStatusOfElementsToLock(
            final Collection<? extends CDOObject> availableElementsToLock, boolean lockExplicitly,
            boolean lockRecursively) throws LockedInstanceException {

        // Holds only elements that need a server call; elements already locked on the cache are
        // recorded here but never returned.
        final Collection<CDOObject> elementsToReallyLock = new HashSet<CDOObject>();
        Set<CDOObject> elementsToLock = new LinkedHashSet<>(availableElementsToLock);
        // Adds every descendant of the given elements, not of those added by the strategy.
        // Descendants that are not CDO objects map to null and are filtered out below.
        if (lockRecursively) {
            // Collect all the descendants elements in order to lock them also.
            availableElementsToLock.stream().map(EObject::eAllContents)
                    .flatMap(CollabStreamUtil::iteratorToStream)
                    .map(CDOUtil::getCDOObject)
                    .forEach(elementsToLock::add);
        }
        // Boolean.getBoolean reads the system property, which enables the check only when its
        // value is true, ignoring case.
        boolean preventiveLockByOtherCheck = Boolean.getBoolean(PREVENTIVE_LOCK_BY_OTHER_CHECK);
        elementsToLock.stream().map(CDOUtil::getCDOObject).filter(Objects::nonNull)
                // Temporary objects are not locked.
                .filter(this::isNotTemporary)
                .forEach(currentElementToLock -> {
                    // The element's view is cast to CDOTransaction, so only elements in
                    // transactions can be processed.
                    Set<CDOID> lockedElementsToConsider = getLockedElements(
                            (CDOTransaction) currentElementToLock.cdoView(), lockExplicitly);

                    // Already locked on the cache: the lock is only added to this kind's record if
                    // absent, and no new request is made.
                    if (CDOLockUtil.isLockedByMeRequestedOnCache(currentElementToLock)) {
                        if (!lockedElementsToConsider.contains(currentElementToLock.cdoID())) {
                            addLockedObjectsForTransaction((CDOTransaction) currentElementToLock.cdoView(),
                                    Collections.singleton(currentElementToLock.cdoID()), lockExplicitly);
                        }
                    } else {
                        // A frozen, invalid or, when enabled, other-held element throws at once.
                        // The stream stops, and any IDs recorded for earlier elements stay
                        // recorded.
                        if (isFrozen(currentElementToLock) || currentElementToLock.cdoInvalid()
                                || (preventiveLockByOtherCheck && isLockedByOthers(currentElementToLock))) {
                            throw new LockedInstanceException(CDOUtil.getEObject(currentElementToLock));
                        }
                        // Example: an element recorded in this kind but not locked on the cache is
                        // skipped here. With lockExplicitly true, an element recorded only as
                        // automatic is still returned and locked.
                        if (!lockedElementsToConsider.contains(currentElementToLock.cdoID())) {
                            elementsToReallyLock.add(currentElementToLock);
                        }
                    }
                });

        return elementsToReallyLock;
    }

    /**
     * A null object or an object with no ID gives false, so such elements are never locked.
     */
    private boolean isNotTemporary(CDOObject cdoObject) {
        return Optional.ofNullable(cdoObject)
                .map(CDOObject::cdoID)
                .map(cdoID -> !cdoID.isTemporary())
                .orElse(false);
    }

    private Map<CDOTransaction, Set<CDOObject>> getElementsToLockSortedByTransaction(Collection<CDOObject> elements)
            throws RepositoryConnectionException, LockedInstanceException {

        // A LinkedHashMap keeps transactions in first-seen order, which sets the order in which
        // acquireLock locks the groups.
        final Map<CDOTransaction, Set<CDOObject>> elementsPerTransactions = new LinkedHashMap<CDOTransaction, Set<CDOObject>>();
        for (final CDOObject currentObjectToLock : elements) {

            final CDOView cdoView = currentObjectToLock.cdoView();
            // Elements whose view is not a transaction are left out of the result but still pass
            // through the permission check below.
            if (cdoView instanceof CDOTransaction) {
                final CDOTransaction cdoTransaction = (CDOTransaction) cdoView;
                Set<CDOObject> transactionElements = elementsPerTransactions.get(cdoTransaction);
                if (transactionElements == null) {
                    // Initial capacity 1 because many groups hold a single element.
                    transactionElements = new LinkedHashSet<CDOObject>(1);
                    elementsPerTransactions.put(cdoTransaction, transactionElements);
                }
                transactionElements.add(currentObjectToLock);
            }

            // Representations resources, elements with no revision and writable revisions pass.
            // Any other element aborts the whole grouping with a NoPermissionException before any
            // group is locked.
            if (isSpecificCaseOfAirdResource(currentObjectToLock) || currentObjectToLock.cdoRevision() == null
                    || currentObjectToLock.cdoRevision().isWritable()) {
                continue;
            } else {
                throw new NoPermissionException(currentObjectToLock, MessageFormat.format(
                        Messages.CDOLockManagerImpl_noPermissionToLockObjectErrorPattern, currentObjectToLock));
            }
        }
        return elementsPerTransactions;
    }

    private boolean isSpecificCaseOfAirdResource(CDOObject currentObject) {
        // True only for a CDOResource that ResourceQuery identifies as a representations resource;
        // such resources skip the revision permission check.
        if (currentObject instanceof CDOResource
                && new ResourceQuery((CDOResource) currentObject).isRepresentationsResource()) {
            return true;
        }
        return false;
    }

    private Map<CDOTransaction, Set<CDOObject>> getElementsToUnlockSortedByTransaction(
            Collection<? extends CDOObject> elementsToUnlock, boolean unlockRecursively, boolean explicitLock) {
        // A HashMap is enough here; each transaction's set is still a LinkedHashSet, which keeps
        // element order.
        Map<CDOTransaction, Set<CDOObject>> elementsToUnlockPerTransactions = new HashMap<>();
        for (CDOObject elementToUnlock : elementsToUnlock) {
            CDOTransaction transaction = (CDOTransaction) elementToUnlock.cdoView();

            // An element qualifies when it is locked on the cache, or when it is inside a diagram
            // or is a representations resource and is locked by me through its write lock.
            if (CDOLockUtil.isLockedByMeRequestedOnCache(elementToUnlock)
                    || (((new EObjectQuery(CDOUtil.getEObject(elementToUnlock)).getParentDiagram().some())
                            || isSpecificCaseOfAirdResource(elementToUnlock)) && isLockedByMe(elementToUnlock))) {
                // Explicit release defers to releaseExplicitLock, which spares elements that are
                // also recorded as automatic.
                if (explicitLock) {
                    releaseExplicitLock(elementsToUnlockPerTransactions, elementToUnlock, transaction);
                } else {// release lock only if not already registered as
                        // explicit lock !
                    if (!getLockedElements(transaction, true).contains(elementToUnlock.cdoID())) {
                        elementsToUnlockPerTransactions.computeIfAbsent(transaction, k -> new LinkedHashSet<>())
                                .add(elementToUnlock);
                    }
                }
            }
            // Descendants locked on the cache are always released through the explicit rule,
            // whatever explicitLock is, and under the parent's transaction.
            if (unlockRecursively) {
                Stream.of(elementToUnlock).map(EObject::eAllContents)
                        .flatMap(CollabStreamUtil::iteratorToStream).map(CDOUtil::getCDOObject)
                        .filter(CDOLockUtil::isLockedByMeRequestedOnCache)
                        .forEach(cdoo -> {
                            releaseExplicitLock(elementsToUnlockPerTransactions, cdoo, transaction);
                        });

            }
        }

        return elementsToUnlockPerTransactions;
    }

    /**
     * Example: A recorded in both kinds loses only its explicit entry and keeps its server lock
     * for the automatic owner. A recorded only as explicit is queued for unlocking.
     */
    private void releaseExplicitLock(Map<CDOTransaction, Set<CDOObject>> elementsToUnlockPerTransactions,
            CDOObject elementToUnlock, CDOTransaction transaction) {
        // release lock only if not already registered as automatic
        // lock !
        if (!getLockedElements(transaction, false).contains(elementToUnlock.cdoID())) {
            elementsToUnlockPerTransactions.computeIfAbsent(transaction, t -> new LinkedHashSet<CDOObject>())
                    .add(elementToUnlock);
        } else {
            getLockedElements(transaction, true).remove(elementToUnlock.cdoID());
        }
    }

    /**
     * When sendRemoteUnlock is false, the elements were freed by the commit, so every element
     * should count as unlocked.
     */
    private void doUnlockElements(Map<CDOTransaction, Set<CDOObject>> elementsToUnlockPerTransactions,
            boolean unlockExplicitely, boolean sendRemoteUnlock) {
        // After unlocking, elements still locked by me are reported as not
        // released.
        elementsToUnlockPerTransactions.forEach((transaction, elementsToUnlock) -> {
            // Unlocks the whole set in one request per transaction.
            if (sendRemoteUnlock) {
                transaction.unlockObjects(elementsToUnlock, IRWLockManager.LockType.WRITE);
            }
            Set<CDOObject> unlockedElements = new LinkedHashSet<CDOObject>();
            final Collection<CDOObject> failedToUnlock = new ArrayList<CDOObject>();
            for (CDOObject obj : elementsToUnlock) {
                // Elements still locked by me after the request are logged as one error and left
                // out of the authority notification and the record cleanup.
                if (!isLockedByMe(obj)) {
                    unlockedElements.add(obj);
                } else {
                    failedToUnlock.add(obj);
                }
            }
            if (!failedToUnlock.isEmpty()) {
                CDOSiriusActivator.getDefault()
                        .log(IStatus.ERROR, MessageFormat.format(Messages.CDOLockManagerImpl_lockNoteReleasedByServerErrorPattern, failedToUnlock));
            }

            Optional<CDOLockBasedPermissionAuthority> cdoPermissionAuthority = getCDOPermissionAuthority(transaction.getResourceSet());
            // Only the elements that are truly released are reported to the lock-based permission
            // authority.
            cdoPermissionAuthority.ifPresent(cpa -> cpa.notifyUnlock(unlockedElements));

            Collection<CDOID> unlockedElementIDs = unlockedElements
                    .stream()
                    .map(CDOObject::cdoID)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            // Only the explicit record is cleaned here; releaseLocks cleans the automatic record,
            // and releaseAllLocksAcquiredByTransaction clears the whole record.
            if (unlockExplicitely) {
                getLockedElements(transaction, unlockExplicitely).removeAll(unlockedElementIDs);
            }
        });
    }

    private boolean isFrozen(CDOObject currentElementToLock) {
        // Uses the authority registered for the element's resource set. With no authority the
        // element is not frozen.
        Optional<IPermissionAuthority> permissionAuthority = Optional.ofNullable(PermissionAuthorityRegistry.getDefault().getPermissionAuthority(
                currentElementToLock.cdoView().getResourceSet()));
        if (permissionAuthority.isPresent() && permissionAuthority.get().isFrozen(currentElementToLock)) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void computeLockedElementsFromDurableTransaction(CDOTransaction durableTransaction) {
        // Every dirty object of the durable transaction is treated as locked by me. Their IDs go
        // into the automatic record, so the next commit releases them. No server request is made.
        Set<CDOObject> allPreviouslyLockedElements = new LinkedHashSet<CDOObject>();
        addLockedObjectsForTransaction(durableTransaction, durableTransaction.getDirtyObjects().keySet(), false);
        allPreviouslyLockedElements.addAll(durableTransaction.getDirtyObjects().values());

        Optional<CDOLockBasedPermissionAuthority> cdoPermissionAuthority = getCDOPermissionAuthority(
                durableTransaction.getResourceSet());
        cdoPermissionAuthority.ifPresent(cpa -> {
            cpa.notifyLock(allPreviouslyLockedElements, LockStatus.LOCKED_BY_ME);
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isExplicitlyLockedByMe(EObject element) {
        Optional<CDOObject> optionalCDOObject = Optional.ofNullable(CDOUtil.getCDOObject(element));
        // Reads only the explicit record, not server state. The view is cast to CDOTransaction,
        // and the lookup creates an empty record for a new transaction.
        return optionalCDOObject.map(cdoObject -> {
            CDOTransaction transaction = (CDOTransaction) cdoObject.cdoView();
            Set<CDOID> explicitlyLockedElements = getLockedElements(transaction, true);
            return explicitlyLockedElements.contains(cdoObject.cdoID());
        }).orElse(false);
    }

    /**
     * Gives an empty Optional unless the registered authority is a read-only wrapper around a
     * ComposedPermissionAuthority; a null inner authority also gives empty.
     */
    private Optional<CDOLockBasedPermissionAuthority> getCDOPermissionAuthority(ResourceSet rs) {
        // Fetches the CDOLockBasedPermissionAuthority from RS, passing by the
        // ROPermAuthority and ComposedPermissionAuthority.
        Optional<IPermissionAuthority> permissionAuthority = Optional
                .ofNullable(PermissionAuthorityRegistry.getDefault().getPermissionAuthority(rs));
        return permissionAuthority.filter(ReadOnlyWrapperPermissionAuthority.class::isInstance)
                .map(ReadOnlyWrapperPermissionAuthority.class::cast)
                .map(ReadOnlyWrapperPermissionAuthority::getWrappedAuthority)
                .filter(ComposedPermissionAuthority.class::isInstance)
                .map(ComposedPermissionAuthority.class::cast)
                .map(ComposedPermissionAuthority::getCDOLockBasedPermissionAuthority);
    }

    @Override
    public void transactionAboutToCommit(CDOTransaction cdoTransaction) {
        // Only the auto-release-disabled mode is supported. The elements collected here are
        // registered as exemptions, which transactionCommitted treats as released by the commit.
        if (!cdoTransaction.options().isAutoReleaseLocksEnabled()) {
            ArrayList<CDOObject> cdoObjectsToReleaseLock = new ArrayList<>();

            Set<CDOID> lockedElements = getLockedElements(cdoTransaction, false);
            // Uses the automatic record with the cache test, so only elements still locked by me
            // and not recorded as explicit are included. The deleted-ID set is thrown away.
            cdoObjectsToReleaseLock.addAll(filterLockedElements(cdoTransaction, lockedElements, new HashSet<>(), false, false));

            if (Boolean.TRUE.equals(CDOSiriusActivator.getDefault()
                    .getBooleanCollabPreference(CDOSiriusPreferenceKeys.PREF_RELEASE_EXPLICIT_LOCK_ON_COMMIT))) {
                // An explicitly locked ID that can no longer be resolved is a deleted element, and
                // is skipped as in the filtered automatic set above.
                for (CDOID elementCdoid : getLockedElements(cdoTransaction, true)) {
                    try {
                        CDOObject object = cdoTransaction.getObject(elementCdoid);
                        cdoObjectsToReleaseLock.add(object);
                    } catch (ObjectNotFoundException e) {
                        // Deleted: transactionCommitted reports it as unlocked.
                    }
                }
            }

            // Exemptions are not recursive; transactionCommitted clears them after the commit.
            cdoTransaction.options().addAutoReleaseLocksExemptions(false,
                    cdoObjectsToReleaseLock.toArray(new CDOObject[cdoObjectsToReleaseLock.size()]));
        } else {
            // With auto-release enabled, an error is logged and no exemption is set, while
            // transactionCommitted still clears the records.
            IStatus status = new Status(IStatus.ERROR, "fr.brarivan.dsl.viewpoint.collab", //$NON-NLS-1$
                    Messages.CDOLockManagerImpl_unsupportedIsAutoReleaseLocksEnabledValue);
            CDOSiriusActivator.getDefault().getLog().log(status);
        }
    }
}
