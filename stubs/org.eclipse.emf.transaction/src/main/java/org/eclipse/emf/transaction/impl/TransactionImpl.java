/* Stand-in for EMF Transaction: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.transaction.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListener;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.emf.transaction.Transaction;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.ValidateEditSupport;

/**
 * A commit here runs triggers and the validate-edit check but no live model validation, so a root
 * commit never rolls back for a validation error. The library's commit runs that validation unless
 * validation is turned off in the options, and rolls back on an error status.
 */
public class TransactionImpl implements InternalTransaction {
    private static final String PLUGIN_ID = "org.eclipse.emf.transaction";
    private final TransactionalEditingDomainImpl domain;
    private final boolean readOnly;
    private final Map<Object, Object> ownOptions = new HashMap<>();
    private Map<Object, Object> options = Collections.emptyMap();
    private TransactionImpl parent;
    private Thread owner;
    private volatile boolean active;
    private boolean undoing;
    private final List<Notification> notifications = new ArrayList<>();
    private final List<ChangeDescription> changes = new ArrayList<>();
    private CompoundCommand triggers;

    public TransactionImpl(TransactionalEditingDomain domain, boolean readOnly, Map<?, ?> options) {
        this.domain = (TransactionalEditingDomainImpl) domain;
        this.readOnly = readOnly;
        if (options != null) {
            ownOptions.putAll(options);
        }
    }

    public void start() throws InterruptedException {
        domain.activate(this);
        if (!readOnly) {
            if (parent != null && !parent.readOnly) {
                parent.endSegment();
            }
            domain.getChangeRecorder().beginSegment();
        }
    }

    void init(TransactionImpl parentTx, Thread ownerThread, Map<?, ?> inherited) {
        parent = parentTx;
        owner = ownerThread;
        Map<Object, Object> merged = new HashMap<>(parentTx != null ? parentTx.options : inherited);
        merged.putAll(ownOptions);
        options = Collections.unmodifiableMap(merged);
        active = true;
    }

    public TransactionalEditingDomain getEditingDomain() { return domain; }
    public Transaction getParent() { return parent; }
    public Thread getOwner() { return owner; }
    public boolean isReadOnly() { return readOnly; }
    public Map<?, ?> getOptions() { return options; }
    public boolean isActive() { return active; }
    public Command getTriggers() { return triggers; }
    public List<Notification> getNotifications() { return notifications; }
    public List<ChangeDescription> getChanges() { return changes; }
    boolean isUndoing() { return undoing; }

    void add(Notification notification) {
        if (!undoing) {
            notifications.add(notification);
        }
    }

    private void endSegment() {
        TransactionChangeRecorder recorder = domain.getChangeRecorder();
        if (recorder.isRecording()) {
            ChangeDescription cd = recorder.endRecording();
            if (cd != null && !(cd.getObjectChanges().isEmpty() && cd.getResourceChanges().isEmpty()
                    && cd.getObjectsToAttach().isEmpty() && cd.getObjectsToDetach().isEmpty())) {
                changes.add(cd);
            }
        }
    }

    private void checkActive() {
        if (!active || owner != Thread.currentThread() || domain.getActiveTransaction() != this) {
            throw new IllegalStateException("Not the active transaction of this thread");
        }
    }

    public void commit() throws RollbackException {
        checkActive();
        if (readOnly) {
            close();
            return;
        }
        if (parent != null) {
            endSegment();
            parent.notifications.addAll(notifications);
            parent.changes.addAll(changes);
            if (triggers != null) {
                parent.addTrigger(triggers);
            }
            close();
            parent.domain.getChangeRecorder().beginSegment();
            return;
        }
        try {
            if (!Boolean.TRUE.equals(options.get(OPTION_NO_TRIGGERS))) {
                runTriggers();
            }
        } catch (RollbackException e) {
            rollback();
            throw e;
        } catch (RuntimeException e) {
            rollback();
            throw new RollbackException(new Status(IStatus.ERROR, PLUGIN_ID, String.valueOf(e.getMessage()), e));
        }
        Object validateEdit = options.get("validate_edit");
        if (validateEdit instanceof ValidateEditSupport) {
            IStatus status = ((ValidateEditSupport) validateEdit).validateEdit(this, options.get("validate_edit_context"));
            if (status != null && status.getSeverity() >= IStatus.ERROR) {
                rollback();
                throw new RollbackException(status);
            }
            ((ValidateEditSupport) validateEdit).finalizeForCommit();
        }
        endSegment();
        List<Notification> all = new ArrayList<>(notifications);
        if (all.isEmpty() || Boolean.TRUE.equals(options.get("silent"))) {
            close();
            return;
        }
        TransactionImpl post = new TransactionImpl(domain, true, options);
        active = false;
        domain.handOver(this, post);
        try {
            domain.postcommit(this, all);
        } finally {
            post.close();
        }
    }

    private void addTrigger(Command command) {
        if (triggers == null) {
            triggers = new CompoundCommand();
        }
        triggers.append(command);
    }

    /** A trigger that records nothing itself is undone and redone in turn with the recorded changes. */
    private void addCommandChange(Command command) {
        endSegment();
        changes.add(new CommandChangeDescription(command));
        domain.getChangeRecorder().beginSegment();
    }

    private void runTriggers() throws RollbackException {
        List<Notification> batch = new ArrayList<>(notifications);
        while (!batch.isEmpty()) {
            List<Command> commands = new ArrayList<>();
            for (ResourceSetListener listener : domain.getListeners()) {
                if (!listener.isPostcommitOnly()) {
                    List<Notification> filtered = TransactionalEditingDomainImpl.filter(listener, batch);
                    if (!filtered.isEmpty()) {
                        Command trigger = listener.transactionAboutToCommit(new ResourceSetChangeEvent(domain, this, filtered));
                        if (trigger != null) {
                            commands.add(trigger);
                        }
                    }
                }
            }
            if (commands.isEmpty()) {
                return;
            }
            int before = notifications.size();
            TransactionImpl child = new TransactionImpl(domain, false, null);
            try {
                child.start();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RollbackException(new Status(IStatus.CANCEL, PLUGIN_ID, "Interrupted", e));
            }
            try {
                for (Command command : commands) {
                    if (command.canExecute()) {
                        command.execute();
                        addTrigger(command);
                        if (!(command instanceof RecordingCommand)) {
                            child.addCommandChange(command);
                        }
                    }
                }
                child.commit();
            } catch (RuntimeException | Error e) {
                if (child.active) {
                    child.rollback();
                }
                throw e;
            }
            batch = new ArrayList<>(notifications.subList(before, notifications.size()));
        }
    }

    public void rollback() {
        checkActive();
        if (!readOnly) {
            endSegment();
            undoing = true;
            try {
                applyChanges(changes, true);
            } finally {
                undoing = false;
            }
            changes.clear();
            notifications.clear();
            triggers = null;
            Object validateEdit = options.get("validate_edit");
            if (parent == null && validateEdit instanceof ValidateEditSupport) {
                ((ValidateEditSupport) validateEdit).finalizeForRollback();
            }
        }
        close();
        if (parent != null && !readOnly) {
            domain.getChangeRecorder().beginSegment();
        }
    }

    void close() {
        active = false;
        domain.deactivate(this);
    }

    public static void applyChanges(List<ChangeDescription> changes, boolean undo) {
        if (changes == null) {
            return;
        }
        int n = changes.size();
        for (int i = 0; i < n; i++) {
            changes.get(undo ? n - 1 - i : i).applyAndReverse();
        }
    }
}
