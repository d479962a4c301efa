package fr.brarivan.dsl.viewpoint.collab.internal.remotesession.command;

import fr.brarivan.dsl.viewpoint.collab.Messages;

import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.sirius.business.api.session.danalysis.DAnalysisSession;
import org.eclipse.sirius.viewpoint.DAnalysis;

/**
 * Command to add a referenced DAnalysis to a DAnalysisSession.
 */
@SuppressWarnings("restriction")
public class AddReferencedAnalysisCommand extends RecordingCommand {

	private final DAnalysisSession dAnalysisSession;

	private DAnalysis newAnalysis;

	/**
	 * Create a command to add a referenced DAnalysis to a DAnalysisSession in a given
	 * TransactionalEditingDomain.
	 * 
	 * @param dAnalysisSession
	 *            the Session to add the DAnalysis to.
	 * @param newAnalysis
	 *            the DAnalysis to add.
	 */
	public AddReferencedAnalysisCommand(DAnalysisSession dAnalysisSession, DAnalysis newAnalysis) {
		// The editing domain is taken from the session when the command is built, so the change is
		// recorded in that session's domain; a null session fails here.
		super(dAnalysisSession.getTransactionalEditingDomain(), Messages.AddReferencedAnalysisCommand_label);
		this.dAnalysisSession = dAnalysisSession;
		this.newAnalysis = newAnalysis;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.emf.transaction.RecordingCommand#doExecute()
	 */
	@Override
	protected void doExecute() {
		// Runs inside the recording transaction, so undoing the command also undoes the added
		// reference.
		dAnalysisSession.addReferencedAnalysis(newAnalysis);
	}

}
