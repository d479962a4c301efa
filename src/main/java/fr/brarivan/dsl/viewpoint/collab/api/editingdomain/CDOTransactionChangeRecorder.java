package fr.brarivan.dsl.viewpoint.collab.api.editingdomain;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.emf.cdo.CDODeltaNotification;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.transaction.impl.InternalTransaction;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.TransactionChangeRecorder;

/**
 * A {@link TransactionChangeRecorder} that places the appropriate adapters on elements created remotely and
 * reported through CDO delta notifications.
 *
 * @see InternalTransactionalEditingDomain#setChangeRecorder(TransactionChangeRecorder)
 */
public class CDOTransactionChangeRecorder extends TransactionChangeRecorder {

    /**
     * Whether the active transaction has to be checked before handling a CDO delta notification.
     */
    private boolean checkActiveTransaction = true;

    /**
     * Constructor.
     *
     * @param domain
     *            the domain that created me
     * @param rset
     *            the resource set to observe
     */
    public CDOTransactionChangeRecorder(InternalTransactionalEditingDomain domain, ResourceSet rset) {
        super(domain, rset);

    }

    /**
     * Add the relevant elements to a set of affected objects.
     *
     * @param notification
     *            a change notification
     */
    @Override
    public void notifyChanged(Notification notification) {
        /*
         * Notifications setting a resource set to null are ignored.
         */
        if (notification.getOldValue() instanceof ResourceSet
                && ((notification.getNewValue() == null) && (notification.getEventType() == Notification.SET))) {
            // A SET from a resource set to null is dropped before it reaches either the CDO branch
            // or the parent recorder.
            return;
        }

        // A CDO delta takes the remote path only when the current thread does not own the active
        // transaction. Deltas raised inside the thread's own transaction are recorded normally.
        if (notification instanceof CDODeltaNotification && checkActiveTransaction()) {
            handleRemotelyCreatedElements(notification);
        } else {
            super.notifyChanged(notification);
        }
    }

    /**
     * Checks whether the current thread owns the active transaction of the editing domain.
     *
     * @return <code>true</code> if the check is disabled or if there is no active transaction owned by the
     *         current thread, <code>false</code> otherwise.
     */
    private boolean checkActiveTransaction() {
        boolean checked = true;
        // When the check is disabled, every CDO delta is treated as remote.
        if (checkActiveTransaction) {
            InternalTransactionalEditingDomain domain = getEditingDomain();
            // Without a domain the result stays true.
            if (domain != null) {
                InternalTransaction activeTransaction = domain.getActiveTransaction();
                // True when there is no active transaction or another thread owns it.
                checked = activeTransaction == null || activeTransaction.getOwner() != Thread.currentThread();
            }
        }
        return checked;
    }

    /**
     * Verify that appropriate adapters have been placed on remotely created elements and resources.
     *
     * @param notification
     *            Current received notification.
     */
    protected void handleRemotelyCreatedElements(Notification notification) {
        // Only additions need new adapters. Every other event type is ignored here.
        switch (notification.getEventType()) {
        case Notification.ADD:
        case Notification.ADD_MANY:
            Object notifier = notification.getNotifier();

            if (notifier instanceof Notifier) {
                if (notification.getNewValue() instanceof EObject) {
                    EObject newValue = (EObject) notification.getNewValue();
                    addAdapterToNewEObject(newValue);
                } else if (notification.getNewValue() instanceof Collection<?>) {
                    Iterator<?> iterator = ((Collection<?>) notification.getNewValue()).iterator();
                    while (iterator.hasNext()) {
                        Object object = iterator.next();
                        if (object instanceof EObject) {
                            EObject newValue = (EObject) object;

                            addAdapterToNewEObject(newValue);
                        }
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    private void addAdapterToNewEObject(EObject newValue) {
        addAdapter(newValue);
        // Adapters go on the whole containment tree, not just the added root, so changes to
        // descendants are recorded too.
        TreeIterator<EObject> children = newValue.eAllContents();
        while (children.hasNext()) {
            EObject child = children.next();
            addAdapter(child);
        }
    }

    /**
     * Sets whether the check for active transaction has to be done or not.
     *
     * @param newCheckActiveTransaction
     *            the new flag
     */
    public void checkActiveTransaction(boolean newCheckActiveTransaction) {
        // Passing false sends every CDO delta down the remote-creation path, whichever thread owns
        // the active transaction.
        this.checkActiveTransaction = newCheckActiveTransaction;
    }

}
