package fr.brarivan.dsl.viewpoint.collab.internal.remotesession.command;

import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RemoteResourceConfig;

import org.eclipse.emf.common.command.AbstractCommand;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

/**
 * Command to change the <i>lockingID</i> stored in a {@link RemoteResourceConfig} persisted into the
 * model.
 */
public class ChangeLockingIDCommand extends RecordingCommand implements AbstractCommand.NonDirtying {

	/**
	 * NonDirtying marks this change as one that should not leave the session flagged as modified.
	 */
	private RemoteResourceConfig configToUpdate;

	private String newLockingID;

	/**
	 * Creates a new instance of {@link ChangeLockingIDCommand}, which will update the <i>lockingID</i>
	 * in the <i>configToUpdate</i> to the value contained in <i>newLockingID</i>.
	 * 
	 * @param domain
	 *            the domain where the transaction will take place
	 * @param configToUpdate
	 *            the configuration to be updated
	 * @param newLockingID
	 *            the new locking ID to be set
	 */
	public ChangeLockingIDCommand(TransactionalEditingDomain domain, RemoteResourceConfig configToUpdate,
			String newLockingID) {
		super(domain);
		this.configToUpdate = configToUpdate;
		this.newLockingID = newLockingID;
	}

	@Override
	protected void doExecute() {
		// The value is stored as given, so a null newLockingID clears the stored locking ID.
		configToUpdate.setLockingID(newLockingID);
	}
}
