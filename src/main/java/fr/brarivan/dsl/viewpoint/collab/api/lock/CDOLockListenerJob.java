/*
 * Collects CDO lock-change events and, after a delay, replays them on the UI thread as lock or
 * unlock notifications to a permission authority. addChangeEvent first updates the lock cache, but
 * only when the authority is a read-only wrapper around a composed authority. It stores the
 * changed objects under their event and then schedules or postpones the job. runInUIThread drains
 * that map and passes the copy to handleChangeEvents, which calls processLockOrUnlockEvent for
 * each event that still has objects and an open view. The synchronized map is the only state
 * shared between callers of addChangeEvent and the UI thread.
 */
package fr.brarivan.dsl.viewpoint.collab.api.lock;

import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.internal.ComposedPermissionAuthority;
import fr.brarivan.dsl.viewpoint.collab.internal.lock.CDOLockBasedPermissionAuthority;
import fr.brarivan.dsl.viewpoint.collab.internal.permission.CDOPermissionBasedPermissionAuthority;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.cdo.common.lock.CDOLockChangeInfo;
import org.eclipse.emf.cdo.view.CDOViewLocksChangedEvent;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.sirius.ecore.extender.business.api.permission.IPermissionAuthority;
import org.eclipse.sirius.ecore.extender.business.api.permission.LockStatus;
import org.eclipse.sirius.ecore.extender.business.internal.permission.ReadOnlyWrapperPermissionAuthority;
import org.eclipse.ui.progress.UIJob;

public class CDOLockListenerJob extends UIJob {

    /**
     * The unique job family Id for this job.
     */
    public static final String FAMILY = CDOLockListenerJob.class.getName();

    /**
     * Milliseconds handed to schedule and wakeUp, so a burst of events is handled only after this
     * much quiet time.
     */
    private long delay;

    /**
     * Insertion order is kept so notifications go out in the order events arrived; the
     * synchronized wrapper guards the map because additions and the UI-thread drain can happen on
     * different threads.
     */
    private Map<CDOViewLocksChangedEvent, Collection<EObject>> changeEvents = Collections.synchronizedMap(new LinkedHashMap<>());

    private IPermissionAuthority permissionAuthority;

    public CDOLockListenerJob(IPermissionAuthority permissionAuthority, long delay) {
        super(Messages.CDOLockListenerJob_name);
        this.permissionAuthority = permissionAuthority;
        this.delay = delay;
    }

    @Override
    public IStatus runInUIThread(IProgressMonitor monitor) {
        // Copying and clearing under one lock means an event added during handling goes into the
        // emptied map for the next run, so it is neither lost nor handled twice; notifications
        // then run outside the lock so addChangeEvent is not blocked.
        Map<CDOViewLocksChangedEvent, Collection<EObject>> pendingChangeEvents = Collections.synchronizedMap(new LinkedHashMap<>());
        synchronized (changeEvents) {
            pendingChangeEvents.putAll(changeEvents);
            changeEvents.clear();
        }
        handleChangeEvents(pendingChangeEvents);
        return Status.OK_STATUS;
    }

    /*
     * If we use CDOLockBasedPermissionAuthority, update lock cache 
     */
    protected Collection<EObject> updateLockCache(CDOViewLocksChangedEvent changeEvent) {

        // By default, do nothing
        if (!(permissionAuthority instanceof ReadOnlyWrapperPermissionAuthority)) {
            // The empty set makes handleChangeEvents skip this event, so no notification is sent
            // for it either.
            return Collections.emptySet();
        }

        Collection<EObject> updatedLockStates = new LinkedHashSet<>();
        // Assumes the wrapped authority is a ComposedPermissionAuthority; any other wrapped type
        // fails here with a ClassCastException.
        CDOLockBasedPermissionAuthority cdoLockBasedPermissionAuthority = ((ComposedPermissionAuthority) ((ReadOnlyWrapperPermissionAuthority) permissionAuthority)
                .getWrappedAuthority()).getCDOLockBasedPermissionAuthority();
        List<EObject> affectedObjects = Arrays.asList(changeEvent.getAffectedObjects());

        // LOCK is tested before UNLOCK, so an event carrying both operations is treated only as a
        // lock, matching processLockOrUnlockEvent.
        if (changeEvent.getOperations().contains(CDOLockChangeInfo.Operation.LOCK)) {
            updatedLockStates.addAll(
                    cdoLockBasedPermissionAuthority.updateCachesOnLockOperation(affectedObjects, LockStatus.LOCKED_BY_OTHER));
        } else if (changeEvent.getOperations().contains(CDOLockChangeInfo.Operation.UNLOCK)) {
            Collection<EObject> toUnlock = new LinkedHashSet<>();
            for (EObject obj : affectedObjects) {
                // Objects this client still holds a lock on keep their cached state; for affected
                // objects {a, b} with a locked by me, only b is unlocked in the cache.
                if (!CDOLockManager.INSTANCE.isLockedByMe(obj)) {
                    toUnlock.add(obj);
                }
            }
            updatedLockStates.addAll(cdoLockBasedPermissionAuthority.updateCachesOnUnlockOperation(toUnlock));
            return updatedLockStates;
        }
        // Reached for a lock, or with an empty set when the event has neither operation, in which
        // case it is skipped later.
        return updatedLockStates;
    }

    protected void handleChangeEvents(Map<CDOViewLocksChangedEvent, Collection<EObject>> newChangeEvents) {
        newChangeEvents.forEach((changeEvent, toNotify) -> {
            // Events with no changed objects, or whose view has since closed, are dropped without
            // notifying.
            if (toNotify != null && !toNotify.isEmpty() && !changeEvent.getSource().isClosed()) {
                processLockOrUnlockEvent(toNotify, changeEvent);
            }
        });
    }

    public void addChangeEvent(CDOViewLocksChangedEvent changeEvent) {
        // The cache is updated at once on the caller's thread; only the notifications are delayed
        // and batched.
        Collection<EObject> updatedObjects = updateLockCache(changeEvent);
        changeEvents.put(changeEvent, updatedObjects);
        // When the job is waiting, sleep followed by wakeUp restarts the delay. A burst of events
        // is then handled by a single run. A running job may have drained the map already, so it
        // is scheduled to run again.
        if (getState() == Job.NONE || !sleep()) {
            schedule(delay);
        } else {
            wakeUp(delay);
        }
    }

    /**
     * Sends the lock or unlock notification matching the operations of the given event.
     * 
     * @param eObjects
     * @param changeEvent
     */
    protected void processLockOrUnlockEvent(Collection<EObject> eObjects, CDOViewLocksChangedEvent changeEvent) {
        // The wrapper branch notifies both inner authorities: the lock-based one with
        // LOCKED_BY_OTHER, then the permission-based one.
        if (changeEvent.getOperations().contains(CDOLockChangeInfo.Operation.LOCK)) {
            if (!(permissionAuthority instanceof ReadOnlyWrapperPermissionAuthority)) {
                permissionAuthority.notifyLock(eObjects);
            } else {
                CDOLockBasedPermissionAuthority cdoLockBasedPermissionAuthority = ((ComposedPermissionAuthority) ((ReadOnlyWrapperPermissionAuthority) permissionAuthority)
                        .getWrappedAuthority()).getCDOLockBasedPermissionAuthority();
                cdoLockBasedPermissionAuthority.sendLockNotification(eObjects, LockStatus.LOCKED_BY_OTHER);

                CDOPermissionBasedPermissionAuthority cdoPermissionBasedPermissionAuthority = ((ComposedPermissionAuthority) ((ReadOnlyWrapperPermissionAuthority) permissionAuthority)
                        .getWrappedAuthority()).getCDOPermissionBasedPermissionAuthority();
                cdoPermissionBasedPermissionAuthority.notifyLock(eObjects);
            }
        } else if (changeEvent.getOperations().contains(CDOLockChangeInfo.Operation.UNLOCK)) {
            if (!(permissionAuthority instanceof ReadOnlyWrapperPermissionAuthority)) {
                permissionAuthority.notifyUnlock(eObjects);
            } else {
                CDOLockBasedPermissionAuthority cdoLockBasedPermissionAuthority = ((ComposedPermissionAuthority) ((ReadOnlyWrapperPermissionAuthority) permissionAuthority)
                        .getWrappedAuthority()).getCDOLockBasedPermissionAuthority();
                cdoLockBasedPermissionAuthority.sendUnlockNotification(eObjects);

                CDOPermissionBasedPermissionAuthority cdoPermissionBasedPermissionAuthority = ((ComposedPermissionAuthority) ((ReadOnlyWrapperPermissionAuthority) permissionAuthority)
                        .getWrappedAuthority()).getCDOPermissionBasedPermissionAuthority();
                cdoPermissionBasedPermissionAuthority.notifyUnlock(eObjects);
            }
        }
    }

    @Override
    public boolean belongsTo(Object family) {
        // Lets job-manager calls that take a family, such as join or cancel, find every instance
        // of this job through FAMILY.
        return FAMILY.equals(family);
    }

}
