package fr.brarivan.dsl.viewpoint.collab.api.commit.description;

import org.eclipse.emf.cdo.transaction.CDOTransaction;

/**
 * Contract for an extension contributed under the commit description participant extension point.
 * Implementations are created once per registry contribution and reused for every transaction.
 */
public interface CommitDescriptionParticipant {

	/**
	 * Returns description for current transaction in form of line separator separated key-values
	 * pairs.
	 * 
	 * @param cdoTransaction
	 *            current transaction
	 * @return commit description for the given transaction
	 */
	public abstract String getCommitDescription(CDOTransaction cdoTransaction);

	/**
	 * @param cdoTransaction
	 *            current transaction
	 * @return {@code true} if provider can provide a commit description for given transaction,
	 *         {@code false} otherwise
	 */
	public abstract boolean canProvide(CDOTransaction cdoTransaction);

	/**
	 * @return warning to be displayed to user when auto-commit description can't be provided.
	 */
	public abstract String getWarningMessage(CDOTransaction cdoTransaction,
			boolean specificParticipantDefined);

}
