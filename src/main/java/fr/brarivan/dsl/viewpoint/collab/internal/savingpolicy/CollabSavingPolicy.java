package fr.brarivan.dsl.viewpoint.collab.internal.savingpolicy;

import com.google.common.base.Preconditions;

import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;
import fr.brarivan.dsl.viewpoint.collab.api.savingpolicy.CollaborativeSavingPolicy;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.sirius.business.api.session.SavingPolicy;
import org.eclipse.sirius.viewpoint.DRepresentation;

/**
 * Default SavingPolicy of the Collaborative Session.
 * <p>
 * It saves remote and local resources separately: remote resources through the
 * {@link CollabSavingPolicyOperations}, local resources through the delegate saving policy.
 * </p>
 */
public class CollabSavingPolicy implements CollaborativeSavingPolicy {

	/**
	 * Delegate behavior to their implementation.
	 */
	private CollabSavingPolicyOperations collabSavingPolicyOperations;

	/**
	 * Saves the non-CDO resources. The constructor guarantees it is non-null and is never a
	 * CollaborativeSavingPolicy.
	 */
	private SavingPolicy delegate;

	/**
	 * Constructor.
	 * 
	 * @param session
	 *            the session attached to the savingPolicy
	 * @param savingPolicy
	 *            the delegate that will perform the saving
	 */
	public CollabSavingPolicy(CollaborativeSession session, SavingPolicy savingPolicy) {
		// The delegate is required and must not be a CollaborativeSavingPolicy itself.
		Preconditions.checkArgument(savingPolicy != null && !(savingPolicy instanceof CollaborativeSavingPolicy));
		this.delegate = savingPolicy;
		this.collabSavingPolicyOperations = new CollabSavingPolicyOperations(session);
	}

	@Override
	public Collection<Resource> save(Iterable<Resource> resources, Map<?, ?> saveOptions,
			IProgressMonitor progressMonitor) {
		final Set<Resource> localResources = new LinkedHashSet<Resource>();
		final Set<CDOResource> remoteResources = new LinkedHashSet<CDOResource>();

		// Holds only the resources that either path reports as saved; this is empty when nothing
		// is passed in.
		final Collection<Resource> savedResource = new LinkedHashSet<Resource>();

		try {
			// Sorts each resource into the local or remote set. Insertion-ordered sets keep the
			// input order and collapse duplicates.
			collabSavingPolicyOperations.analyzeResources(resources, localResources, remoteResources);
			// One unit for the remote resources and one for the local ones, when there are any.
			progressMonitor.beginTask(Messages.CollabSavingPolicy_saveSessionTaskName,
					(remoteResources.isEmpty() ? 0 : 1) + (localResources.isEmpty() ? 0 : 1));

			// Save remote resources
			if (!remoteResources.isEmpty()) {
				// Remote resources are saved first; if this throws, local resources are not saved,
				// but finally still calls done.
				savedResource.addAll(saveRemoteResources(remoteResources, saveOptions, new SubProgressMonitor(
						progressMonitor, 1)));
			}

			// Save local resources
			if (!localResources.isEmpty()) {
				// Only resources the delegate reports as saved are added.
				savedResource.addAll(delegate.save(localResources, saveOptions, new SubProgressMonitor(
						progressMonitor, 1)));
			}
		} finally {
			progressMonitor.done();
		}

		return savedResource;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see fr.brarivan.dsl.viewpoint.collab.api.savingpolicy.CollaborativeSavingPolicy#saveRemoteResources(java.util.Set,
	 *      java.util.Map, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public Collection<CDOResource> saveRemoteResources(Set<CDOResource> resources, Map<?, ?> saveOptions,
			IProgressMonitor progressMonitor) {
		return collabSavingPolicyOperations.saveRemoteResources(resources, saveOptions, progressMonitor);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see fr.brarivan.dsl.viewpoint.collab.api.savingpolicy.CollaborativeSavingPolicy#setCommitOnSave(boolean)
	 */
	@Override
	public void setCommitOnSave(boolean shouldCommitOnSave) {
		collabSavingPolicyOperations.setCommitOnSave(shouldCommitOnSave);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see fr.brarivan.dsl.viewpoint.collab.api.savingpolicy.CollaborativeSavingPolicy#addRepresentationToRefreshBeforeCommit(org.eclipse.sirius.viewpoint.DRepresentation)
	 */
	@Override
	public void addRepresentationToRefreshBeforeCommit(DRepresentation representation) {
		collabSavingPolicyOperations.addRepresentationToRefreshBeforeCommit(representation);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @see fr.brarivan.dsl.viewpoint.collab.api.savingpolicy.CollaborativeSavingPolicy#removeRepresentationToRefreshBeforeCommit
	 */
	@Override
	public void removeRepresentationToRefreshBeforeCommit(DRepresentation representation) {
		collabSavingPolicyOperations.removeRepresentationToRefreshBeforeCommit(representation);		
	}

}
