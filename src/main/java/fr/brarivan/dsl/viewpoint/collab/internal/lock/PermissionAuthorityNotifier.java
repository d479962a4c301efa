package fr.brarivan.dsl.viewpoint.collab.internal.lock;

import fr.brarivan.dsl.viewpoint.collab.api.lock.CDOLockListenerJob;

import java.util.Optional;

import org.eclipse.emf.cdo.common.lock.CDOLockOwner;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.view.CDOViewLocksChangedEvent;
import org.eclipse.net4j.util.concurrent.IRWLockManager;
import org.eclipse.net4j.util.event.IEvent;
import org.eclipse.net4j.util.event.IListener;
import org.eclipse.sirius.ecore.extender.business.api.permission.IPermissionAuthority;

/**
 * Class that listens on a CDOTransaction to catch remote lock events and delegate the corresponding
 * operations to the permission authority.
 *
 */
public class PermissionAuthorityNotifier implements IListener {

    /**
     * Delay passed to every CDOLockListenerJob created by getListenerJob(); being static, it is
     * shared by all notifiers.
     */
    private static int cdoLockListenerJobSheduleDelay = 150;

    protected CDOLockListenerJob listenerJob;

    private CDOTransaction cdoTransaction;

    private IPermissionAuthority permissionAuthority;

    /**
     * Constructor.
     *
     * @param cdoTransaction
     *            the CDOTransaction to process.
     * @param permissionAuthority
     *            the permission authority to notify.
     */
    public PermissionAuthorityNotifier(CDOTransaction cdoTransaction, IPermissionAuthority permissionAuthority) {
        this.cdoTransaction = cdoTransaction;
        this.permissionAuthority = permissionAuthority;
        // The listener is registered on construction, so dispose() must be called to detach it
        // from the transaction.
        cdoTransaction.addListener(this);
    }

    @Override
    public void notifyEvent(IEvent event) {
        // Events of other kinds from the transaction are ignored.
        if (event instanceof CDOViewLocksChangedEvent) {
            CDOViewLocksChangedEvent viewLocksChangedEvent = (CDOViewLocksChangedEvent) event;
            final CDOLockOwner lockOwner = viewLocksChangedEvent.getLockOwner();
            // We can consider only write locks events, as other locks (read..) do not have any impact on the permissions.
            if (lockOwner != null && !lockOwner.equals(cdoTransaction)
                    && (viewLocksChangedEvent.getLockType() == IRWLockManager.LockType.WRITE || viewLocksChangedEvent.getLockType() == null)) {
                // Only events that have an owner other than this transaction and a WRITE or unset
                // lock type get here. Events with no lock type are forwarded as well.
                CDOLockListenerJob lockListenerJob = getListenerJob();
                lockListenerJob.addChangeEvent(viewLocksChangedEvent);
            }
        }
    }

    /**
     * Returns the listener job, creating it if needed.
     *
     * @return the CDOLockListenerJob
     */
    protected CDOLockListenerJob getListenerJob() {
        // The job is created on the first relevant event and reused afterwards, so all events of
        // this notifier go to a single job.
        listenerJob = Optional.ofNullable(listenerJob).orElseGet(() -> new CDOLockListenerJob(permissionAuthority,
                cdoLockListenerJobSheduleDelay));
        return listenerJob;
    }

    /**
     * Cleans the ressources used by the PermissionAuthorityNotifier class.
     */
    public void dispose() {
        // The job exists only if at least one relevant event was received.
        if (listenerJob != null) {
            listenerJob.cancel();
        }
        cdoTransaction.removeListener(this);
        // The fields are cleared only after the listener is removed. The notifier must not receive
        // events or be reused after dispose().
        cdoTransaction = null;
        permissionAuthority = null;
    }

}
