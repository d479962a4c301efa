/*
 * Keeps the CDO transaction of a collaborative Sirius session in step with resources whose file
 * extension FileQuery reports as srm, when such resources are created or deleted with their
 * representations. The constructor registers the listener on the session's editing domain. At each
 * commit, transactionAboutToCommit checks that the transaction came from a recording command or an
 * EMF operation. It then collects srm resources that joined or left the resource set and those
 * whose contents gained or lost a DRepresentation. If any were really created or deleted, it
 * returns a command whose undo and redo copy those changes into the CDO transaction's resource set
 * and resource folders.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.remoteresource;

import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.emf.cdo.common.util.CDOResourceNodeNotFoundException;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.eresource.CDOResourceFolder;
import org.eclipse.emf.cdo.eresource.CDOResourceNode;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CDOURIUtil;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.common.command.AbstractCommand;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.transaction.NotificationFilter;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListenerImpl;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.emf.workspace.AbstractEMFOperation;
import org.eclipse.emf.workspace.CompositeEMFOperation;
import org.eclipse.emf.workspace.EMFCommandOperation;
import org.eclipse.sirius.business.api.query.FileQuery;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.viewpoint.DRepresentation;

/**
 * {@link org.eclipse.emf.transaction.ResourceSetListener} implementation synchronising add and removal of diagram
 * &amp; table resources in the user transaction &amp; resourceSet.
 */
public class RepresentationResourceManagementListener extends ResourceSetListenerImpl {

	/**
	 * Set by the constructor and cleared by dispose. The inner command reads it again at undo and
	 * redo time, so once it is null, getTransaction returns null and those steps do nothing.
	 */
	private Session session;

	/**
	 * Registers the new instance on the given {@link Session}.
	 * 
	 * @param session
	 *            to register the new instance on.
	 */
	public RepresentationResourceManagementListener(Session session) {
		// Lets through only non-touch notifications for a Resource's contents feature or a
		// ResourceSet's resources feature, which are the only two notifier kinds analyseEvent
		// handles.
		super(NotificationFilter.NOT_TOUCH
				.and(
						NotificationFilter.createNotifierTypeFilter(EcorePackage.eINSTANCE.getEResource()).and(
								NotificationFilter.createFeatureFilter(EcorePackage.eINSTANCE.getEResource(),
										Resource.RESOURCE__CONTENTS)).or(
								NotificationFilter.createNotifierTypeFilter(EcorePackage.eINSTANCE.getEResourceSet())
										.and(
												NotificationFilter.createFeatureFilter(
														EcorePackage.eINSTANCE.getEResourceSet(),
														ResourceSet.RESOURCE_SET__RESOURCES)))));
		this.session = session;
		// The listener is live from construction until dispose removes it from the same editing
		// domain.
		session.getTransactionalEditingDomain().addResourceSetListener(this);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see org.eclipse.emf.transaction.ResourceSetListenerImpl#isPrecommitOnly()
	 */
	@Override
	public boolean isPrecommitOnly() {
		// Only transactionAboutToCommit is called on this listener; a command it returns runs
		// inside the committing transaction.
		return true;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see org.eclipse.emf.transaction.ResourceSetListenerImpl#isAggregatePrecommitListener()
	 */
	@Override
	public boolean isAggregatePrecommitListener() {
		// Called once at the end of the root transaction with the notifications of the whole
		// transaction, so an add and a later remove of the same resource are seen together.
		return true;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see org.eclipse.emf.transaction.ResourceSetListenerImpl#transactionAboutToCommit(org.eclipse.emf.transaction.ResourceSetChangeEvent)
	 */
	public org.eclipse.emf.common.command.Command transactionAboutToCommit(ResourceSetChangeEvent event)
			throws RollbackException {

		// Null means no trigger command is added to the transaction.
		Command result = null;

		if (shouldReactToExecutedCommand(event)) {

			Collection<Resource> srmResourcesAddedInResourceSet = new LinkedHashSet<Resource>();
			Collection<Resource> srmResourcesRemovedFromResourceSet = new LinkedHashSet<Resource>();
			Collection<Resource> srmResourcesWithAddedRepresentation = new LinkedHashSet<Resource>();
			Collection<Resource> srmResourcesWithRemovedRepresentation = new LinkedHashSet<Resource>();
			// Fills the four sets; LinkedHashSet keeps the first notification order and drops
			// duplicate resources.
			analyseEvent(event, srmResourcesAddedInResourceSet, srmResourcesRemovedFromResourceSet,
					srmResourcesWithAddedRepresentation, srmResourcesWithRemovedRepresentation);

			// It may happen that some resources are in the notifications list, yet
			// are also already back in the ResourceSet by the time this method is
			// called.
			Collection<Resource> currentResourceSetResources = event.getEditingDomain().getResourceSet()
					.getResources();
			// Example: a resource removed and re-added in one transaction is in the removed set
			// but also in the resource set, so it leaves the removed set. A resource added then
			// removed is not in the resource set, so retainAll drops it from the added set.
			srmResourcesRemovedFromResourceSet.removeAll(currentResourceSetResources);
			srmResourcesAddedInResourceSet.retainAll(currentResourceSetResources);

			// A resource is considered created only if it got a representation, was added to the
			// resourceSet and was not removed again during the same transaction. A resource is
			// considered deleted only if it lost a representation and was really removed.
			Collection<Resource> createdSrmResources = new LinkedHashSet<Resource>();
			Collection<Resource> deletedSrmResources = new LinkedHashSet<Resource>();
			createdSrmResources.addAll(srmResourcesWithAddedRepresentation.stream()
					.filter(res -> srmResourcesAddedInResourceSet.contains(res))
					.filter(res -> !srmResourcesRemovedFromResourceSet.contains(res)).collect(Collectors.toSet()));
			// A resource that lost a representation but is still in the resource set is not
			// counted as deleted.
			deletedSrmResources.addAll(srmResourcesWithRemovedRepresentation.stream()
					.filter(res -> srmResourcesRemovedFromResourceSet.contains(res)).collect(Collectors.toSet()));

			if (!createdSrmResources.isEmpty() || !deletedSrmResources.isEmpty()) {
				// The command keeps these two sets as they are and replays them on every undo and
				// redo.
				result = new SrmResourceAddOrRemoveCommand(createdSrmResources, deletedSrmResources);
			}
		}

		return result;
	}

	/**
	 * The transaction options are read under the keys "executing_command" and then
	 * "_owning_operation". A missing option is null, fails every instanceof test and yields false.
	 */
	private boolean shouldReactToExecutedCommand(ResourceSetChangeEvent event) {
		Object executingCommand = event.getTransaction().getOptions().get("executing_command");
		if (isAcceptedCommand(executingCommand)) {
			return true;
		}

		Object owningOperation = event.getTransaction().getOptions().get("_owning_operation");

		return isAcceptedOperation(owningOperation);
	}

	/**
	 * Depth-first. A compound is accepted as soon as one nested command is accepted, so an empty
	 * compound or a command of any other type gives false.
	 */
	private boolean isAcceptedCommand(Object command) {
		if (command instanceof CompoundCommand) {
			// we need only one of the sub command to be accepted for the whole CompoundCommand to be accepted.
			for (Command cmd : ((CompoundCommand) command).getCommandList()) {
				if (isAcceptedCommand(cmd)) {
					return true;
				}
			}
		} else if (command instanceof RecordingCommand) {
			return true;
		}
		return false;
	}

	/**
	 * EMFCommandOperation is tested before the generic AbstractEMFOperation case, which it would
	 * otherwise match, so it is judged by the command it wraps.
	 */
	private boolean isAcceptedOperation(Object operation) {
		boolean acceptedOperation = false;
		if (operation instanceof EMFCommandOperation) {
			// For EMF Command Operations we look at the embedded Command itself. Some Commands
			// (and more precisely Compound Commands) will encapsulate commands we do not want to
			// react to.
			acceptedOperation = isAcceptedCommand(((EMFCommandOperation) operation).getCommand());
		} else if (operation instanceof CompositeEMFOperation) {
			// For CompositeEMFOperations we need any one of the embedded operations to be accepted
			// for the whole CompositeEMFOperation to be accepted.
			for (Iterator<IUndoableOperation> iterator = ((CompositeEMFOperation) operation).iterator(); iterator
					.hasNext()
					&& !acceptedOperation;) {
				// The loop condition stops at the first accepted child; a composite with no
				// children stays false.
				acceptedOperation = isAcceptedOperation(iterator.next());
			}
		} else {
			// For all other cases we simply want the operation to be an EMFOperation.
			acceptedOperation = operation instanceof AbstractEMFOperation;
		}
		return acceptedOperation;
	}

	/**
	 * From the resource set, single and many adds or removes are kept when they concern srm
	 * resources; other event types are ignored. From an srm resource, only a single ADD or REMOVE
	 * whose value is a DRepresentation is kept.
	 */
	private void analyseEvent(final ResourceSetChangeEvent event,
			Collection<Resource> srmResourcesAddedInResourceSet,
			Collection<Resource> srmResourcesRemovedFromResourceSet,
			Collection<Resource> srmResourcesWithAddedRepresentation,
			Collection<Resource> srmResourcesWithRemovedRepresentation) {
		for (Notification notification : event.getNotifications()) {
			Object notifier = notification.getNotifier();
			if (notifier instanceof ResourceSet) {
				int eventType = notification.getEventType();
				switch (eventType) {
					case Notification.ADD:
						// The notification filter limits ResourceSet notifications to its
						// resources list, so the new value is a Resource.
						Resource res = (Resource) notification.getNewValue();
						if (isSrmResource(res)) {
							srmResourcesAddedInResourceSet.add(res);
						}
						break;
					case Notification.REMOVE:
						res = (Resource) notification.getOldValue();
						if (isSrmResource(res)) {
							srmResourcesRemovedFromResourceSet.add(res);
						}
						break;
					// Many-valued notifications carry a collection; non-Resource elements are
					// filtered out before the srm check.
					case Notification.ADD_MANY:
						srmResourcesAddedInResourceSet.addAll(((Collection<?>) notification.getNewValue())
								.stream().filter(Resource.class::isInstance).map(Resource.class::cast)
								.filter(this::isSrmResource)
								.collect(Collectors.toList()));
						break;
					case Notification.REMOVE_MANY:
						srmResourcesRemovedFromResourceSet.addAll(((Collection<?>) notification.getOldValue())
								.stream().filter(Resource.class::isInstance).map(Resource.class::cast)
								.filter(this::isSrmResource)
								.collect(Collectors.toList()));
						break;
					default:
						break;
				}
			} else if (notifier instanceof Resource) {
				Resource resource = (Resource) notifier;
				if (isSrmResource(resource)) {
					int eventType = notification.getEventType();
					if (Notification.ADD == eventType && notification.getNewValue() instanceof DRepresentation) {
						srmResourcesWithAddedRepresentation.add(resource);
					} else {
						if (Notification.REMOVE == eventType && notification.getOldValue() instanceof DRepresentation) {
							srmResourcesWithRemovedRepresentation.add(resource);
						}
					}
				}
			}
		}
	}

	private boolean isSrmResource(Resource resource) {
		// The check rests only on the URI's file extension, not on the resource contents.
		String fileExtension = resource.getURI().fileExtension();
		return new FileQuery(fileExtension).isSrmFile();
	}

	/**
	 * Should be called when the manager is no more used.
	 */
	public void dispose() {
		// Must use the same session that registered the listener, so it runs before the field is
		// cleared.
		session.getTransactionalEditingDomain().removeResourceSetListener(this);
		session = null;
	}

	/**
	 * Command synchronising the added and removed resources (typically <code>.representations</code> resources) in the
	 * user transaction.
	 */
	private final class SrmResourceAddOrRemoveCommand extends AbstractCommand {
		/**
		 * Resources judged created in the original transaction; redo adds them back and undo
		 * removes them.
		 */
		private final Collection<Resource> resourcesAddedInResourceSet;
		/**
		 * Resources judged deleted in the original transaction; undo adds them back and redo
		 * removes them.
		 */
		private final Collection<Resource> resourcesRemovedFromResourceSet;

		private SrmResourceAddOrRemoveCommand(Collection<Resource> resourcesAddedInResourceSet,
				Collection<Resource> resourcesRemovedFromResourceSet) {
			this.resourcesAddedInResourceSet = resourcesAddedInResourceSet;
			this.resourcesRemovedFromResourceSet = resourcesRemovedFromResourceSet;
		}

		@Override
		protected boolean prepare() {
			// Returning true makes canExecute succeed, so the trigger command is accepted.
			return true;
		}

		public void execute() {
			// Nothing : notifications have already updated the RS and we can't update
			// the user transaction from the pre-commit step.
		}

		/**
		 * Reverses the original change: deleted resources come back and created ones are taken
		 * out.
		 */
		public void undo() {
			Collection<Resource> toAdd = resourcesRemovedFromResourceSet;
			Collection<Resource> toRemove = resourcesAddedInResourceSet;
			updateResourceSetAndTransaction(toAdd, toRemove);
		}

		public void redo() {
			Collection<Resource> toAdd = resourcesAddedInResourceSet;
			Collection<Resource> toRemove = resourcesRemovedFromResourceSet;
			updateResourceSetAndTransaction(toAdd, toRemove);
		}

		/**
		 * Each resource is placed in its parent folder before it joins the resource set. The
		 * contains check avoids adding a resource the resource set already holds.
		 */
		private void updateResourceSetAndTransaction(Collection<Resource> toAdd,
				Collection<Resource> toRemove) {
			CDOTransaction cdoTransaction = getTransaction();
			// Without an open CDO transaction there is nowhere to mirror the change, so the step
			// is skipped.
			if (cdoTransaction == null || cdoTransaction.isClosed()) {
				return;
			}
			List<Resource> resourcesInRS = cdoTransaction.getResourceSet().getResources();
			for (Resource resource : toAdd) {
				addResourceInParentFolder(resource, cdoTransaction);
				if (!resourcesInRS.contains(resource)) {
					resourcesInRS.add(resource);
				}
			}
			for (Resource resource : toRemove) {
				removeResourceFromParentFolder(resource);
				resourcesInRS.remove(resource);
			}

		}

		/**
		 * A transaction is produced only for a CollaborativeSession with a repository manager; any
		 * other session, including a session cleared by dispose, gives null.
		 */
		private CDOTransaction getTransaction() {
			CDOTransaction result = null;
			if (session instanceof CollaborativeSession) {
				CDORepositoryManager repositoryManager = ((CollaborativeSession) session).getRepositoryManager();
				if (repositoryManager != null) {
					result = repositoryManager.getOrCreateTransaction(session);
				}
			}
			return result;
		}

		private void removeResourceFromParentFolder(Resource resource) {
			if (resource instanceof CDOResource) {
				CDOResource cdoResource = (CDOResource) resource;
				// The folder is changed only while the resource's CDO view is open.
				if (cdoResource.cdoView() != null && !cdoResource.cdoView().isClosed()) {
					CDOResourceFolder folder = cdoResource.getFolder();
					if (folder != null) {
						folder.getNodes().remove(cdoResource);
					}
				}
			}
		}

		private void addResourceInParentFolder(Resource resource, CDOView cdoTransaction) {
			if (resource instanceof CDOResource) {
				CDOResource cdoResource = (CDOResource) resource;
				// A resource that still has a folder is left where it is.
				if (cdoResource.getFolder() == null) {
					CDOResourceFolder resourceFolder = retrieveFolder(cdoResource, cdoTransaction);
					if (resourceFolder != null) {
						resourceFolder.getNodes().add(cdoResource);
					}
				}
			}
		}

		/**
		 * Builds the parent folder URI by dropping the last path segment and keeping the other URI
		 * parts. For example, segments [proj, diagrams, a.srm] become [proj, diagrams]. The
		 * resulting URI is then turned into a CDO resource path and looked up in the given view.
		 */
		private CDOResourceFolder retrieveFolder(Resource resource, CDOView cdoTransaction) {
			URI resourceURI = resource.getURI();
			List<String> srmResourceSegments = new ArrayList<String>(resourceURI.segmentsList());
			srmResourceSegments.remove(srmResourceSegments.size() - 1);
			URI folderURI = org.eclipse.emf.common.util.URI.createHierarchicalURI(resourceURI.scheme(),
					resourceURI.authority(),
					resourceURI.device(),
					srmResourceSegments.toArray(new String[srmResourceSegments.size()]),
					resourceURI.query(),
					resourceURI.fragment());
			String folderResourcePath = CDOURIUtil.extractResourcePath(folderURI);
			// A parent that is no folder (the root resource) or a missing folder yields null and
			// the resource is not attached.
			CDOResourceNode parentNode = null;
			try {
				parentNode = cdoTransaction.getResourceNode(folderResourcePath);
			} catch (CDOResourceNodeNotFoundException e) {
				// missing folder
			}
			return parentNode instanceof CDOResourceFolder ? (CDOResourceFolder) parentNode : null;
		}
	}
}
