package fr.brarivan.dsl.viewpoint.collab.api.editingdomain;

import fr.brarivan.dsl.viewpoint.collab.Messages;

import java.text.MessageFormat;
import java.util.Map;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.emf.cdo.common.security.NoPermissionException;
import org.eclipse.emf.common.command.AbstractCommand;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.emf.transaction.Transaction;
import org.eclipse.emf.transaction.impl.EMFCommandTransaction;
import org.eclipse.emf.transaction.util.ConditionalRedoCommand;
import org.eclipse.emf.workspace.impl.WorkspaceCommandStackImpl;
import org.eclipse.sirius.tools.api.SiriusPlugin;

/**
 * A workspace command stack (a concurrent command stack implementation that can support command contexts in a
 * workspace) that can execute and notify listeners. This command stack is suitable for use with different
 * concrete editing domain implementations.
 * <p>
 * Note that this command stack implementation is only designed for use with transactional editing domains.
 * </p>
 */
public class NonDirtyingCapableWorkspaceCommandStack extends WorkspaceCommandStackImpl {

    /**
     * Volatile so that a change made while executing is visible to any thread calling
     * notifyListeners.
     */
    private volatile boolean notifyCommandStackListeners;

    /**
     * Create a new command stack that uses the specified {@link IOperationHistory operation history}.
     *
     * @param history
     *            an operations history
     */
    public NonDirtyingCapableWorkspaceCommandStack(IOperationHistory history) {
        super(history);
        this.notifyCommandStackListeners = true;
    }

    @Override
    protected void doExecute(Command command, Map options) throws InterruptedException, RollbackException {

        if (command instanceof AbstractCommand.NonDirtying) {
            try {
                // Listeners stay silenced for the whole execution. The finally block restores them
                // even when execution throws, so a failed command cannot leave the stack muted.
                notifyCommandStackListeners = false;
                executeNonDirtyingCommand(command, options);
            } finally {
                notifyCommandStackListeners = true;
            }
        } else {
            // Super implementation
            try {
                super.doExecute(command, options);
            } catch (NoPermissionException e) {
                SiriusPlugin.getDefault().error(
                        MessageFormat.format(Messages.NonDirtyingCapableWorkspaceCommandStack_executionErrorPattern,
                                e.getMessage()),
                        e);
            }
        }
    }

    /**
     * Execute the specified {@link AbstractCommand.NonDirtying non-dirtying} {@code command} with respect to
     * the specified command {@code options} without notifying the command stack listeners.
     * <p>
     * <b>WARNING:</b> This kind of command is made for very specific cases and you should not use it to work
     * around the {@link Transaction transactional} {@code dirty} state management.
     * </p>
     *
     * @param command
     *            A non-dirtying command to execute.
     * @param options
     *            command execution options (see {@link org.eclipse.emf.workspace.util.WorkspaceSynchronizer})
     * @throws InterruptedException
     *             if the execution is interrupted
     * @throws RollbackException
     *             if the transaction rolled back
     */
    protected void executeNonDirtyingCommand(Command command, Map<?, ?> options) throws InterruptedException, RollbackException {
        // Follows the inherited execution path except for listener notification. The transaction
        // is opened before the command runs so that its changes are recorded in it.
        EMFCommandTransaction transaction = createTransaction(command, options);
        boolean completed = false;

        try {
            basicExecute(command);
            // True only if basicExecute left this command on top of the history. The trigger
            // splicing below relies on that.
            completed = mostRecentCommand == command;
            transaction.commit();

        } catch (OperationCanceledException e) {
            // Since it won't be rolled back, the most recent command
            // may have changed regardless. We need to register
            // the new list of commands as a trigger command so that
            // they can be "redone" on undo of the transaction.
            // Need to add the triggers to the most recent command, if
            // possible. If there is a risk that the command is
            // already in the stack's history list, we need to
            // generate a compound command that can contain the
            // triggers
            if ((transaction != null)
                    && transaction.isActive()) {
                // this is normal, since an operation cancellation is a no-op...
                // undo the empty transaction as on behalf of the operation
                rollback(transaction);
                // A cancelled operation is a no-op, so the still-active transaction is undone for
                // it.
                handleRollback(command, null);
            } else {
                // An operation was cancelled. Not illegal, but we may need to
                // make an adjustment...
                if (!(command instanceof RecordingCommand) && completed) {
                    // Triggers recorded during the transaction are appended after the command in
                    // one compound that replaces the top history entry. Undo and redo then cover
                    // both.
                    Command triggerCommand = transaction.getTriggers();
                    if (triggerCommand != null) {
                        CompoundCommand compound = new ConditionalRedoCommand.Compound();
                        compound.append(mostRecentCommand);
                        compound.append(triggerCommand);

                        // Splice it in to the command list and let 'er rip
                        mostRecentCommand = compound;
                        commandList.set(top, mostRecentCommand);
                    }
                }
            }
            // A cancellation ends execution quietly, and the caller gets no exception.
            return;

        } catch (Throwable e) {
            // undo the transaction on behalf of the command
            if ((transaction != null)
                    && transaction.isActive()) {
                // A failure inside a still-active transaction rolls it back and the command is
                // handled as rolled back.
                rollback(transaction);
                handleRollback(command, null);
            } else {
                // Again, some post-operation may have aborted prematurely.
                if (!(command instanceof RecordingCommand) && completed) {
                    Command triggerCommand = transaction.getTriggers();
                    if (triggerCommand != null) {
                        CompoundCommand compound = new ConditionalRedoCommand.Compound();
                        compound.append(mostRecentCommand);
                        compound.append(triggerCommand);

                        // Splice it in to the command list and let 'er rip
                        mostRecentCommand = compound;
                        commandList.set(top, mostRecentCommand);
                    }
                }
            }
            // Any other failure is rethrown after the rollback or trigger splicing.
            throw e;
        }

        // After commit the transaction should no longer be active. If it still is, it is rolled
        // back rather than left open.
        if ((transaction != null)
                && transaction.isActive()) {
            // this is not really a good place for a transaction to be active, in case some clown
            // decides to make it a nested one
            // undo the transaction on our behalf
            rollback(transaction);
            handleRollback(command, null);
        } else {
            // Again, some post-operation may have aborted prematurely.
            if (!(command instanceof RecordingCommand) && completed) {
                // Same trigger splicing as in the failure paths, applied after a normal commit.
                Command triggerCommand = transaction.getTriggers();
                if (triggerCommand != null) {
                    CompoundCommand compound = new ConditionalRedoCommand.Compound();
                    compound.append(mostRecentCommand);
                    compound.append(triggerCommand);

                    // Splice it in to the command list and let 'er rip
                    mostRecentCommand = compound;
                    commandList.set(top, mostRecentCommand);
                }
            }
        }
    }

    @Override
    protected void notifyListeners() {
        // Skipped while a non-dirtying command runs, so command stack listeners do not react to
        // it.
        if (notifyCommandStackListeners) {
            super.notifyListeners();
        }
    }
}
