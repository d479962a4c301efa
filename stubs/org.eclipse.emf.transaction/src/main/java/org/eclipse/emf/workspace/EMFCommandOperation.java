/* Stand-in for EMF Workspace: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.workspace;

import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

public class EMFCommandOperation extends AbstractEMFOperation {
    private final Command command;

    public EMFCommandOperation(TransactionalEditingDomain domain, Command command) { this(domain, command, null); }

    public EMFCommandOperation(TransactionalEditingDomain domain, Command command, Map<?, ?> options) {
        super(domain, command.getLabel() == null ? "" : command.getLabel(), options);
        this.command = command;
    }

    public Command getCommand() { return command; }

    @Override
    protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
        if (!command.canExecute()) {
            return Status.CANCEL_STATUS;
        }
        command.execute();
        return Status.OK_STATUS;
    }
}
