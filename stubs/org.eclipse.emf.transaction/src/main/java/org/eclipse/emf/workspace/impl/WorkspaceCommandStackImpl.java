/* Stand-in for EMF Workspace: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.workspace.impl;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.emf.transaction.Transaction;
import org.eclipse.emf.transaction.TransactionalCommandStack;
import org.eclipse.emf.transaction.impl.EMFCommandTransaction;
import org.eclipse.emf.transaction.impl.InternalTransaction;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.eclipse.emf.transaction.util.ConditionalRedoCommand;
import org.eclipse.emf.workspace.EMFCommandOperation;

public class WorkspaceCommandStackImpl extends BasicCommandStack implements TransactionalCommandStack {
    private final IOperationHistory history;
    private InternalTransactionalEditingDomain domain;

    public WorkspaceCommandStackImpl(IOperationHistory history) {
        this.history = history;
    }

    public IOperationHistory getOperationHistory() { return history; }
    public InternalTransactionalEditingDomain getDomain() { return domain; }
    public void setEditingDomain(InternalTransactionalEditingDomain domain) { this.domain = domain; }

    @Override
    public void execute(Command command) {
        try {
            execute(command, null);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RollbackException e) {
            // rolled back: the command has no effect
        }
    }

    public void execute(Command command, Map<?, ?> options) throws InterruptedException, RollbackException {
        if (command != null) {
            doExecute(command, options);
        }
    }

    /**
     * The command runs on BasicCommandStack's own list and never reaches the IOperationHistory
     * passed to the constructor. The library wraps the command in an EMFCommandOperation and
     * executes that through the history, so it lands on the history's undo stack.
     */
    protected void doExecute(Command command, Map<?, ?> options) throws InterruptedException, RollbackException {
        Map<Object, Object> txOptions = new HashMap<>();
        if (options != null) {
            txOptions.putAll(options);
        }
        txOptions.put("_owning_operation", new EMFCommandOperation(domain, command, options));
        EMFCommandTransaction transaction = createTransaction(command, txOptions);
        boolean completed;
        try {
            basicExecute(command);
            completed = mostRecentCommand == command;
            transaction.commit();
        } catch (RollbackException e) {
            handleRollback(command, e);
            throw e;
        } catch (Throwable e) {
            if (transaction.isActive()) {
                rollback(transaction);
                handleRollback(command, null);
            }
            throw e;
        }
        Command triggers = transaction.getTriggers();
        if (completed && triggers != null && !(command instanceof RecordingCommand)) {
            CompoundCommand compound = new ConditionalRedoCommand.Compound();
            compound.append(command);
            compound.append(triggers);
            mostRecentCommand = compound;
            commandList.set(top, compound);
        }
    }

    protected EMFCommandTransaction createTransaction(Command command, Map<?, ?> options) throws InterruptedException {
        EMFCommandTransaction transaction = new EMFCommandTransaction(command, domain, options);
        transaction.start();
        return transaction;
    }

    protected void basicExecute(Command command) {
        super.execute(command);
    }

    protected void rollback(Transaction transaction) {
        transaction.rollback();
    }

    protected void handleRollback(Command command, RollbackException exception) {
        if (command != null && top >= 0 && commandList.get(top) == command) {
            commandList.remove(top--);
        }
        mostRecentCommand = null;
        notifyListeners();
    }

    @Override
    protected void handleError(Exception exception) {
        if (exception instanceof RuntimeException) {
            throw (RuntimeException) exception; // the transaction of the command rolls back
        }
        super.handleError(exception);
    }

    @Override
    public void undo() {
        if (canUndo()) {
            undoRedo(true);
        }
    }

    @Override
    public void redo() {
        if (canRedo()) {
            undoRedo(false);
        }
    }

    /**
     * Undo and redo work on this stack's own command list. The library's stack asks the operation
     * history to undo or redo in the stack's default undo context.
     */
    private void undoRedo(boolean undo) {
        Map<Object, Object> txOptions = new HashMap<>(domain.getUndoRedoOptions());
        txOptions.put(Transaction.OPTION_NO_TRIGGERS, Boolean.TRUE);
        InternalTransaction transaction;
        try {
            transaction = domain.startTransaction(false, txOptions);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        try {
            if (undo) {
                super.undo();
            } else {
                super.redo();
            }
            transaction.commit();
        } catch (RollbackException e) {
            flush(); // the model is back as it was, the recorded changes of the commands are not
        } catch (RuntimeException | Error e) {
            if (transaction.isActive()) {
                transaction.rollback();
            }
            flush();
            throw e;
        }
    }
}
