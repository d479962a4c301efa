package fr.brarivan.dsl.viewpoint.collab.internal.representation.refresh;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.command.AbstractCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.sirius.business.api.dialect.command.RefreshRepresentationsCommand;
import org.eclipse.sirius.viewpoint.DRepresentation;

/**
 * A representation refresh command that does not mark the resource as modified.
 *
 * This is typically used when we want to refresh the representation without changing the state of the
 * resource to "dirty".
 */
@SuppressWarnings("restriction")
public class SilentRefreshRepresentationsCommand extends RefreshRepresentationsCommand implements AbstractCommand.NonDirtying {

	/**
	 * Constructor of the refresh command.
	 * 
	 * @param editingDomain
	 *            the editing domain used by the command
	 * @param monitor
	 *            the progress monitor used by the command
	 * @param representations
	 *            the representations to refresh
	 */
	public SilentRefreshRepresentationsCommand(TransactionalEditingDomain editingDomain,
			IProgressMonitor monitor, DRepresentation... representations) {
		// Behaviour is inherited unchanged; only the NonDirtying marker is added, so the refresh's
		// changes are not counted as unsaved modifications.
		super(editingDomain, monitor, representations);
	}

}
