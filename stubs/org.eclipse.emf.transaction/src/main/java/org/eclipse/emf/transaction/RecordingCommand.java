/* Stand-in for EMF Transaction: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.transaction;

import java.util.List;

import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.emf.common.command.AbstractCommand;
import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.transaction.impl.EMFCommandTransaction;
import org.eclipse.emf.transaction.impl.InternalTransaction;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.TransactionImpl;

public abstract class RecordingCommand extends AbstractCommand {
    private final TransactionalEditingDomain domain;
    private List<ChangeDescription> change;

    public RecordingCommand(TransactionalEditingDomain domain) { this(domain, null); }

    public RecordingCommand(TransactionalEditingDomain domain, String label) {
        super(label);
        this.domain = domain;
    }

    protected abstract void doExecute();

    @Override
    protected boolean prepare() { return true; }

    @Override
    public void execute() {
        InternalTransactionalEditingDomain internal = domain instanceof InternalTransactionalEditingDomain ? (InternalTransactionalEditingDomain) domain : null;
        InternalTransaction tx = internal == null ? null : internal.getActiveTransaction();
        if (!(tx instanceof TransactionImpl) || tx.getOwner() != Thread.currentThread() || tx.isReadOnly()) {
            doExecute(); // no write transaction of this thread: the change recorder refuses the changes
            return;
        }
        if (tx instanceof EMFCommandTransaction && ((EMFCommandTransaction) tx).getCommand() == this) {
            doExecute(); // the whole transaction, triggers included, is this command's change
            change = ((TransactionImpl) tx).getChanges();
            return;
        }
        InternalTransaction child;
        try {
            child = internal.startTransaction(false, null);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new OperationCanceledException();
        }
        try {
            doExecute();
            child.commit();
            change = ((TransactionImpl) child).getChanges();
        } catch (RollbackException e) {
            throw new IllegalStateException(e);
        } catch (RuntimeException | Error e) {
            if (child.isActive()) {
                child.rollback();
            }
            throw e;
        }
    }

    @Override
    public boolean canUndo() { return change != null; }

    @Override
    public void undo() { TransactionImpl.applyChanges(change, true); }

    @Override
    public void redo() { TransactionImpl.applyChanges(change, false); }
}
