/* Stand-in for EMF Workspace: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.workspace;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.InternalTransaction;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.TransactionImpl;

public abstract class AbstractEMFOperation extends AbstractOperation {
    private final TransactionalEditingDomain domain;
    private final Map<Object, Object> options = new HashMap<>();
    private List<ChangeDescription> change;

    protected AbstractEMFOperation(TransactionalEditingDomain domain, String label) { this(domain, label, null); }

    protected AbstractEMFOperation(TransactionalEditingDomain domain, String label, Map<?, ?> options) {
        super(label);
        this.domain = domain;
        if (options != null) {
            this.options.putAll(options);
        }
    }

    public TransactionalEditingDomain getEditingDomain() { return domain; }

    protected abstract IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException;

    @Override
    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        return run(0, monitor, info);
    }

    @Override
    public boolean canUndo() { return change != null; }

    @Override
    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        return run(1, monitor, info);
    }

    @Override
    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        return run(2, monitor, info);
    }

    private IStatus run(int mode, IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        Map<Object, Object> txOptions = new HashMap<>(options);
        txOptions.put("_owning_operation", this);
        if (mode != 0) {
            txOptions.putAll(((InternalTransactionalEditingDomain) domain).getUndoRedoOptions());
            txOptions.put(org.eclipse.emf.transaction.Transaction.OPTION_NO_TRIGGERS, Boolean.TRUE);
        }
        InternalTransaction tx;
        try {
            tx = ((InternalTransactionalEditingDomain) domain).startTransaction(false, txOptions);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Status.CANCEL_STATUS;
        }
        try {
            IStatus status = Status.OK_STATUS;
            if (mode == 0) {
                status = doExecute(monitor, info);
            } else {
                TransactionImpl.applyChanges(change, mode == 1);
            }
            tx.commit();
            if (mode == 0) {
                change = ((TransactionImpl) tx).getChanges();
            }
            return status;
        } catch (RollbackException e) {
            return e.getStatus();
        } catch (ExecutionException | RuntimeException | Error e) {
            if (tx.isActive()) {
                tx.rollback();
            }
            throw e;
        }
    }
}
