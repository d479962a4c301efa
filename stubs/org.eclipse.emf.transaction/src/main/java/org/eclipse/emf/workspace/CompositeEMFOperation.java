/* Stand-in for EMF Workspace: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.workspace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

public class CompositeEMFOperation extends AbstractEMFOperation {
    private final List<IUndoableOperation> children = new ArrayList<>();

    public CompositeEMFOperation(TransactionalEditingDomain domain, String label) { super(domain, label); }

    public void add(IUndoableOperation operation) { children.add(operation); }

    public Iterator<IUndoableOperation> iterator() { return children.iterator(); }

    /**
     * Undo and redo of the composite replay the changes recorded over its whole transaction. The
     * library's composite instead undoes and redoes each child operation in turn.
     */
    @Override
    protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        for (IUndoableOperation child : children) {
            IStatus status = child.execute(monitor, info);
            if (status.getSeverity() >= IStatus.ERROR) {
                throw new ExecutionException(status.getMessage(), status.getException());
            }
        }
        return Status.OK_STATUS;
    }
}
