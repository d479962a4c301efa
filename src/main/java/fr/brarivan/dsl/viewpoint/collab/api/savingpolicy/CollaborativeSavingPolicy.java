package fr.brarivan.dsl.viewpoint.collab.api.savingpolicy;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.sirius.business.api.session.SavingPolicy;
import org.eclipse.sirius.viewpoint.DRepresentation;

/**
 * The CDO collaborative saving policy interface.
 * 
 */
public interface CollaborativeSavingPolicy extends SavingPolicy {

	/**
	 * 
	 * Save remote resources.
	 * 
	 * @param resourcesToSave
	 *            A collection of resources to be saved.
	 * @param options
	 *            A map of save options.
	 * @param monitor
	 *            The progress monitor for save operation.
	 * @return A collection of saved resources.
	 */
	Collection<CDOResource> saveRemoteResources(Set<CDOResource> resourcesToSave, Map<?, ?> options,
			IProgressMonitor monitor);

	/**
	 * 
	 * Specify if changes in session must be committed, asynchronously, after each save operation.
	 * 
	 * @param commitOnSave
	 *            Indicates whether commit on save will be performed.
	 */
	void setCommitOnSave(boolean commitOnSave);

	/**
	 * 
	 * Add a representation to refresh before commit.
	 * 
	 * @param representation
	 *            a representation to refresh before commit.
	 */
	void addRepresentationToRefreshBeforeCommit(DRepresentation representation);

	/**
	 * 
	 * Remove a representation to refresh before commit.
	 * 
	 * @param representation
	 *            a representation to refresh before commit.
	 */
	void removeRepresentationToRefreshBeforeCommit(DRepresentation representation);

}
