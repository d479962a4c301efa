package fr.brarivan.dsl.viewpoint.collab.internal;

import fr.brarivan.dsl.viewpoint.collab.Messages;

import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.common.util.WrappedException;

/**
 * Indicates that the commit of a {@link CDOTransaction} failed due to an underlying {@link Exception}.
 * 
 */
public class CommitFailedException extends WrappedException {

	private static final long serialVersionUID = 1L;
	
	private final CDOTransaction cdoTransaction;
	
	/**
	 * Keeps the transaction whose commit failed so that code catching this exception can inspect
	 * or roll it back. The cause is passed on as the wrapped exception.
	 */
	public CommitFailedException(Exception exception, CDOTransaction cdoTransaction) {
		super(Messages.CommitFailedException_message, exception);
		this.cdoTransaction = cdoTransaction;
	}
	
	/**
	 * Returns the transaction for which commit failed.
	 * 
	 * @return the transaction for which commit failed.
	 */
	public CDOTransaction getCDOTransaction() {
		return this.cdoTransaction;
	}
}
