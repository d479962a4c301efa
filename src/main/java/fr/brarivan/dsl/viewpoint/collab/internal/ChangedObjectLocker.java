/*
 * Checks each write transaction of an EMF transactional editing domain and locks, through
 * `CDOLockManager`, the CDO-shared objects it changes, cancelling the transaction when locking
 * fails. The constructor installs the instance as the domain's `validate_edit` option, and
 * `dispose` removes it again. `validateEdit` runs the delegate first, then filters the
 * transaction's non-touch notifications down to shared content and records the objects the lock
 * command reports. At the end of the transaction, `finalizeForCommit` collapses CDO savepoints and
 * sets a new one, remembered in `lastSavepoint`. `finalizeForRollback` returns the CDO transaction
 * to that savepoint, or rolls it back fully, then releases implicit locks on the recorded changed
 * and detached objects. Both finalizers clear the recorded sets in a finally block.
 */
package fr.brarivan.dsl.viewpoint.collab.internal;

import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.api.lock.CDOLockManager;
import fr.brarivan.dsl.viewpoint.collab.api.lock.DetachedObjectLocker;
import fr.brarivan.dsl.viewpoint.collab.api.util.CDOSiriusUtil;
import fr.brarivan.dsl.viewpoint.collab.internal.lock.commands.LockTriggerCommand;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.common.security.NoPermissionException;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.transaction.CDOSavepoint;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.cdo.view.CDOViewSet;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.spi.cdo.InternalCDOTransaction;
import org.eclipse.emf.transaction.Transaction;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.TransactionValidator;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.emf.transaction.util.ValidateEditSupport;
import org.eclipse.sirius.ecore.extender.business.api.permission.exception.LockedInstanceException;
import org.eclipse.sirius.ext.emf.tx.DelegatingValidateEditSupport;
import org.eclipse.sirius.tools.api.SiriusPlugin;
import org.eclipse.sirius.viewpoint.DRepresentationDescriptor;
import org.eclipse.sirius.viewpoint.ViewpointPackage;

/**
 * A {@link ValidateEditSupport} that delegates to the
 * {@link ValidateEditSupport} it receives in its constructor.
 * 
 * Additionally, this {@link ValidateEditSupport} checks if the current
 * transaction changes shared elements, such as elements contained in a CDO
 * Resource. In case it does, those elements are locked. If that lock fails, a
 * cancel status is returned. Otherwise, the locked elements are stored in a
 * private field of type {@link Set}. This set is reinitialized when the
 * transaction is committed or rolled back. In this last case, the
 * {@link CDOLockManager} is asked to release the implicit locks acquired on
 * these objects.
 * 
 */
public class ChangedObjectLocker extends DelegatingValidateEditSupport {

    /**
     * Message of the CANCEL status returned when a shared element cannot be locked.
     */
    public static final String REMOTE_ELEMENT_MODIFICATION_LOCK_ERROR_STATUS = Messages.ChangedObjectLocker_modifiedElementLockError;

    /**
     * Set to null by `dispose`, so `validateEdit` and the finalize methods, which all read it,
     * must run before disposal.
     */
    private InternalTransactionalEditingDomain domain;

    /**
     * Objects locked during the current EMF transaction, kept in insertion order and emptied at
     * the end of every commit or rollback of a write transaction.
     */
    private Set<CDOObject> changedCDOObjects = new LinkedHashSet<CDOObject>();

    /**
     * Optional source of detached objects, whose set is released and cleared together with the
     * changed objects.
     */
    private DetachedObjectLocker detachedObjectLocker;

    /**
     * Last valid savepoint set at the end of a committed write transaction; a later rollback goes
     * back to it instead of rolling back the whole CDO transaction.
     */
    private CDOSavepoint lastSavepoint;

    /**
     * Default constructor.
     * 
     * @param domain
     *            the editing domain for which the ChangedObjectlocker is
     *            created.
     * @param delegate
     *            the {@link ValidateEditSupport} this creation should delegate
     *            to.
     * @param detachedObjectLocker
     *            the locker providing the detached objects, may be null.
     */
    public ChangedObjectLocker(InternalTransactionalEditingDomain domain, ValidateEditSupport delegate, DetachedObjectLocker detachedObjectLocker) {
        // Installs itself as the "validate_edit" option for new transactions and for undo/redo, so
        // every write in the domain passes through validateEdit. The other default options are
        // kept.
        super(delegate);
        this.domain = domain;
        this.detachedObjectLocker = detachedObjectLocker;
        // The default options are read as a copy, modified, and set back through the setter rather
        // than changed in place. Any existing `validate_edit` value is replaced.
        TransactionalEditingDomain.DefaultOptions options = TransactionUtil.getAdapter(domain, TransactionalEditingDomain.DefaultOptions.class);
        if (options != null) {
            Map<Object, Object> defaultOptions = new HashMap<Object, Object>(options.getDefaultTransactionOptions());
            defaultOptions.put("validate_edit", this); //$NON-NLS-1$
            options.setDefaultTransactionOptions(defaultOptions);
        }
        domain.getUndoRedoOptions().get("validate_edit"); //$NON-NLS-1$
        domain.getUndoRedoOptions().put("validate_edit", this); //$NON-NLS-1$
    }

    /**
     * Undoes the constructor's installation. When this instance is the default option, it is
     * replaced by its delegate, or removed if there is none. When it is wrapped as the delegate of
     * another `DelegatingValidateEditSupport`, that wrapper is disposed instead. Afterwards the
     * instance must not be used again.
     */
    @Override
    public void dispose() {
        // Default transaction options unhooking
        TransactionalEditingDomain.DefaultOptions options = TransactionUtil.getAdapter(domain, TransactionalEditingDomain.DefaultOptions.class);
        if (options != null
                && options.getDefaultTransactionOptions().get("validate_edit") instanceof DelegatingValidateEditSupport) { //$NON-NLS-1$
            DelegatingValidateEditSupport validateEditSupport = (DelegatingValidateEditSupport) options
                    .getDefaultTransactionOptions().get("validate_edit"); //$NON-NLS-1$
            if (this == validateEditSupport) {
                Map<Object, Object> defaultOptions = new HashMap<Object, Object>(
                        options.getDefaultTransactionOptions());
                if (getDelegate() != null) {
                    defaultOptions.put("validate_edit", getDelegate()); //$NON-NLS-1$
                } else {
                    defaultOptions.remove("validate_edit"); //$NON-NLS-1$
                }
                options.setDefaultTransactionOptions(defaultOptions);
            } else {
                if (this == validateEditSupport.getDelegate()) {
                    validateEditSupport.dispose();
                }
            }
        }

        // Undo/redo options unhooking
        if (domain.getUndoRedoOptions()
                .get("validate_edit") instanceof DelegatingValidateEditSupport) { //$NON-NLS-1$
            DelegatingValidateEditSupport validateEditSupport = (DelegatingValidateEditSupport) domain
                    .getUndoRedoOptions().get("validate_edit"); //$NON-NLS-1$
            if (this == validateEditSupport) {
                // Unlike the default options, the undo/redo entry is removed without putting the
                // delegate back.
                domain.getUndoRedoOptions().remove("validate_edit"); //$NON-NLS-1$
                
            } else {
                if (this == validateEditSupport.getDelegate()) {
                    validateEditSupport.dispose();
                }
            }
        }
        domain = null;
        lastSavepoint = null;
    }

    /**
     * Locking runs only after the delegate has approved and only for write transactions. Only a
     * `LockTriggerCommand` reports which elements it locked, so any other command type leaves the
     * recorded set unchanged. A lock refusal or a permission failure is logged as a warning and
     * turned into a CANCEL status instead of being thrown.
     */
    @Override
    public IStatus validateEdit(final Transaction transaction, Object context) {
        IStatus status = super.validateEdit(transaction, context);
        // `CANCEL` (8) is above `ERROR` (4), so a cancelled delegate status also skips locking and
        // is returned unchanged.
        if (status.getSeverity() < IStatus.ERROR && !transaction.isReadOnly()) {
            List<Notification> notifications = getChangesAboutSharedContent(transaction);
            if (!notifications.isEmpty()) {
                try {
                    final Command cmd = CDOLockManager.INSTANCE.lockElementsFromNotifications(notifications);
                    if (cmd instanceof LockTriggerCommand) {
                        LockTriggerCommand lockTriggerCommand = (LockTriggerCommand) cmd;
                        Collection<CDOObject> lockedElements = lockTriggerCommand.getLockedElements();
                        changedCDOObjects.addAll(lockedElements);
                    }
                } catch (LockedInstanceException e) {
                    SiriusPlugin.getDefault().warning(MessageFormat.format(Messages.NonDirtyingCapableWorkspaceCommandStack_executionErrorPattern,
                            e.getMessage()), e);
                    status = new Status(IStatus.CANCEL, "fr.brarivan.dsl.viewpoint.collab", //$NON-NLS-1$
                            REMOTE_ELEMENT_MODIFICATION_LOCK_ERROR_STATUS);
                } catch (NoPermissionException e) {
                    SiriusPlugin.getDefault().warning(MessageFormat.format(Messages.NonDirtyingCapableWorkspaceCommandStack_executionErrorPattern,
                            e.getMessage()), e);
                    status = new Status(IStatus.CANCEL, "fr.brarivan.dsl.viewpoint.collab", //$NON-NLS-1$
                            REMOTE_ELEMENT_MODIFICATION_LOCK_ERROR_STATUS);
                }
            }
        }
        return status;
    }

    /**
     * Reads the transaction's notifications and returns those that relate to
     * shared content.
     * 
     * @param transaction
     *            The current EMF {@link Transaction}.
     * @return A list of the non-touch {@link Notification}s which relate to
     *         shared content, such as elements contained in a CDO Resource.
     */
    private List<Notification> getChangesAboutSharedContent(Transaction transaction) {
        // Returns an empty list when the domain has no validator or the validator has no
        // notifications for this transaction.
        List<Notification> notificationsAboutSharedContent = new ArrayList<Notification>();
        TransactionValidator validator = domain.getValidator();
        if (validator != null) {
            List<Notification> notificationsForValidation = validator.getNotificationsForValidation(transaction);
            if (notificationsForValidation != null) {
                for (Notification notification : notificationsForValidation) {
                    if (!notification.isTouch() && isNotificationAboutSharedContent(notification)) {
                        notificationsAboutSharedContent.add(notification);
                    }
                }
            }
        }
        return notificationsAboutSharedContent;
    }

    /**
     * An object notifier counts when it is a CDO resource, lies inside one, or is a view gaining a
     * descriptor whose target is in CDO. Any other notifier counts only when it is a resource set
     * gaining or losing a CDO resource.
     */
    private boolean isNotificationAboutSharedContent(Notification notification) {
        boolean isNotificationAboutSharedContent = false;
        final Object notifier = notification.getNotifier();
        if (notifier instanceof EObject) {
            isNotificationAboutSharedContent = notifier instanceof CDOResource
                    || CDOSiriusUtil.isInCDOResource((EObject) notifier)
                    || isAboutRepresentationOnSharedSemanticTarget(notification);
        } else if (isCDOResourceAddingOrRemoving(notification)) {
            isNotificationAboutSharedContent = true;
        }
        return isNotificationAboutSharedContent;
    }

    /**
     * Only the new value is checked, so this test matches descriptors being added, not those being
     * removed.
     */
    private boolean isAboutRepresentationOnSharedSemanticTarget(final Notification notification) {
        if (ViewpointPackage.eINSTANCE.getDView_OwnedRepresentationDescriptors().equals(notification.getFeature())) {
            if (notification.getNewValue() instanceof DRepresentationDescriptor) {
                final EObject target = ((DRepresentationDescriptor) notification.getNewValue()).getTarget();
                return CDOSiriusUtil.isInCDOResource(target);
            }
        }
        return false;
    }

    /**
     * Determine if the notification is about adding or removing a
     * {@link CDOResource}.
     * 
     * @param notification
     *            the notification to check.
     * @return true if a {@link CDOResource} is added to or removed from a
     *         {@link ResourceSet}.
     */
    private boolean isCDOResourceAddingOrRemoving(final Notification notification) {
        if (notification.getNotifier() instanceof ResourceSet) {
            if (notification.getNewValue() instanceof CDOResource || notification.getOldValue() instanceof CDOResource) {
                return true;
            }
        }
        return false;
    }

    /**
     * Savepoints taken during the transaction are merged, and a single new one is set to mark the
     * committed state; `lastSavepoint` changes only if that new savepoint is valid. Commit
     * releases no locks and only clears the recorded sets.
     */
    @Override
    public void finalizeForCommit() {
        super.finalizeForCommit();
        if (!domain.getActiveTransaction().isReadOnly()) {
            try {
                // Collapse Savepoint if any during transaction
                final CDOTransaction cdoTransaction = getCDOTransaction();
                if (cdoTransaction instanceof InternalCDOTransaction) {
                    final InternalCDOTransaction internalCDOTransaction = (InternalCDOTransaction) cdoTransaction;
                    internalCDOTransaction.collapseSavepoints(DummyCommitContext.INSTANCE);
                }
                
                // Create one savepoint
                if (cdoTransaction != null) {
                    CDOSavepoint candidateSavePoint = cdoTransaction.setSavepoint();
                    if (candidateSavePoint.isValid()) {
                        lastSavepoint = candidateSavePoint;
                    }
                }
            } finally {
                clearImplicitlyLockedCDOObjectsSet();
            }
        }
    }

    /**
     * Returns the first view in the resource set's CDO view set that is a transaction, or null
     * when all views are read-only.
     */
    private CDOTransaction getCDOTransaction() {
        CDOTransaction cdoTransaction = null;
        ResourceSet resourceSet = domain.getResourceSet();
        CDOViewSet viewSet = CDOUtil.getViewSet(resourceSet);
        for (CDOView view : viewSet.getViews()) {
            if (view instanceof CDOTransaction) {
                cdoTransaction = (CDOTransaction) view;
                break;
            }
        }
        return cdoTransaction;
    }

    /**
     * The locked objects are gathered before rolling back, and their locks are released only after
     * the CDO rollback. The finally block clears the recorded sets even if the rollback or the
     * unlock throws.
     */
    @Override
    public void finalizeForRollback() {
        super.finalizeForRollback();
        if (!domain.getActiveTransaction().isReadOnly()) {
            try {
                Set<CDOObject> implicitlyLockedCDOObjects = getImplicitlyLockedCDOObjects();
                
                // Rollback to last known valid savepoint
                if (lastSavepoint != null && lastSavepoint.isValid()) {
                    lastSavepoint.rollback();
                } else {
                    final CDOTransaction cdoTransaction = getCDOTransaction();
                    if (cdoTransaction != null) {
                        cdoTransaction.rollback();
                    }
                }
                
                unlockImplicitlyLockedCDOObjects(implicitlyLockedCDOObjects);
            } finally {
                clearImplicitlyLockedCDOObjectsSet();
            }
        }
    }

    /**
     * An empty set makes no call to the lock manager.
     */
    private void unlockImplicitlyLockedCDOObjects(Set<CDOObject> implicitlyLockedCDOObjects) {
        if (!implicitlyLockedCDOObjects.isEmpty()) {
            CDOLockManager.INSTANCE.releaseImplicitLocks(implicitlyLockedCDOObjects, false);
        }
    }

    private void clearImplicitlyLockedCDOObjectsSet() {
        changedCDOObjects.clear();
        if (detachedObjectLocker != null) {
            detachedObjectLocker.getDetachedCDOObjects().clear();
        }
    }

    /**
     * Builds a new set holding the union of changed and detached objects, independent of the two
     * sets that are cleared afterwards.
     */
    private Set<CDOObject> getImplicitlyLockedCDOObjects() {
        final Set<CDOObject> implicitlyLockedCDOObjects = new HashSet<CDOObject>();
        implicitlyLockedCDOObjects.addAll(changedCDOObjects);
        if (detachedObjectLocker != null) {
            implicitlyLockedCDOObjects.addAll(detachedObjectLocker.getDetachedCDOObjects());
        }
        return implicitlyLockedCDOObjects;
    }

}
