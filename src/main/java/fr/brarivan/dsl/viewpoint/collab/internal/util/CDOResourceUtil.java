package fr.brarivan.dsl.viewpoint.collab.internal.util;

import com.google.common.collect.Sets;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.Messages;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.CDOObjectReference;
import org.eclipse.emf.cdo.CDOState;
import org.eclipse.emf.cdo.common.util.CDOResourceNodeNotFoundException;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.eresource.CDOResourceFolder;
import org.eclipse.emf.cdo.eresource.CDOResourceNode;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.session.CDOSession.ExceptionHandler;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.cdo.util.CommitException;
import org.eclipse.emf.cdo.util.LockTimeoutException;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.internal.cdo.session.DelegatingSessionProtocol;
import org.eclipse.emf.spi.cdo.CDOSessionProtocol;
import org.eclipse.emf.spi.cdo.InternalCDOSession;
import org.eclipse.net4j.util.concurrent.IRWLockManager.LockType;
import org.eclipse.sirius.business.api.query.DViewQuery;
import org.eclipse.sirius.business.api.resource.ResourceDescriptor;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DView;

/**
 * Utility class to handle CDO Semantic Resource operations.
 * 
 */
public class CDOResourceUtil {
	/**
	 * Resource being renamed or deleted. Every lock, update and commit in this class goes through
	 * its view, which the constructor requires to be a transaction.
	 */
	private CDOResource sourceResource;

	private CDOTransaction cdoTransaction;

	/**
	 * Exception handler used when executed without UI: it rethrows the exception so that it can be handled
	 * in our code.
	 */
	private ExceptionHandler exceptionHandlerWithoutUI = new ExceptionHandler() {
		// Rethrowing makes a failing server call surface as an exception to the rename or delete
		// caller, which then logs it and stops.
		@Override
		public void handleException(CDOSession session, int attempt, Exception exception) throws Exception {
			throw exception;
		}

	};

	/**
	 * Basic constructor.
	 * 
	 * @param sourceResource
	 *            Source resource
	 */
	public CDOResourceUtil(final CDOResource sourceResource) {
		this.sourceResource = sourceResource;
		// A read-only view cannot lock, modify or commit, so construction fails early instead of
		// during an operation.
		if (sourceResource.cdoView() instanceof CDOTransaction) {
			cdoTransaction = (CDOTransaction) sourceResource.cdoView();
		} else {
			throw new IllegalArgumentException(
					Messages.CDOResourceUtil_noCDOTransactionForResourceError);
		}
	}

	/**
	 * Performs the renaming of the resource.
	 * 
	 * @param newResourceURI
	 *            the new uri for the resource
	 * @param monitor
	 *            progress monitor
	 */
	public void performRename(final URI newResourceURI, final IProgressMonitor monitor) {

		// Serializes rename and delete on the shared transaction, so one operation's locks, edits
		// and commit never interleave with another's.
		synchronized (cdoTransaction) {
			// Set an exception handler that rethrows exceptions during the operation
			ExceptionHandler previousExceptionHandler = setExceptionHandler(cdoTransaction.getSession(),
					exceptionHandlerWithoutUI);

			// Six units: 3 for finding representation resources, 1 for locking, and the rest left
			// to done().
			monitor.beginTask(Messages.CDOResourceUtil_renameResourceTaskName, 6);
			try {
				// Renaming onto an existing URI would clash with that resource, so the rename is
				// skipped and only logged as info.
				boolean hasResource = cdoTransaction.getResourceSet().getURIConverter()
						.exists(newResourceURI, null);
				if (!hasResource) {
					/*
					 * Identify the impacted RepresentationResource
					 */
					Set<CDOResource> impactedRepresentationResource = findImpactedRepresentationResource();
					monitor.worked(3);
					/*
					 * Lock the resources
					 */
					boolean resourcesLocked = lockResources(Sets.newHashSet(sourceResource),
							impactedRepresentationResource, Collections.<CDOObject> emptySet());
					monitor.worked(1);

					// When locking fails, lockResources has already released its partial locks and
					// logged why, so nothing is changed.
					if (resourcesLocked) {
						/*
						 * Update objects, update resource uri and unlock everything
						 */
						performRenameAndUnlock(newResourceURI, impactedRepresentationResource);
					}
				} else {
					CDOSiriusActivator.getDefault().getLog()
							.log(new Status(IStatus.INFO, "fr.brarivan.dsl.viewpoint.collab", MessageFormat //$NON-NLS-1$
									.format(
											Messages.CDOResourceUtil_renameAbortedErrorPattern,
											URI.decode(newResourceURI.toString()))));
				}
			} catch (Exception e) {
				CDOSiriusActivator.getDefault().getLog()
						.log(new Status(IStatus.ERROR, "fr.brarivan.dsl.viewpoint.collab", //$NON-NLS-1$
								Messages.CDOResourceUtil_renameResourceError, e));
			} finally {
				/*
				 * Reset the exception Handler as it was previously
				 */
				setExceptionHandler(cdoTransaction.getSession(), previousExceptionHandler);
				monitor.done();
			}
		}
	}

	/**
	 * Performs the deletion of the resource.
	 * 
	 * @param monitor
	 *            progress monitor
	 */
	public void performDelete(final IProgressMonitor monitor) {
		synchronized (cdoTransaction) {
			// Set an exception handler that rethrows exceptions during the operation
			ExceptionHandler previousExceptionHandler = setExceptionHandler(cdoTransaction.getSession(),
					exceptionHandlerWithoutUI);
			try {
				// Eight units: 3 for finding representation resources, 2 for cross references, 1
				// for locking, and the rest for the delete step.
				monitor.beginTask(Messages.CDOResourceUtil_deletionResourceTaskName, 8);
				/*
				 * Identify the impacted RepresentationResource
				 */
				Set<CDOResource> impactedRepresentationResource = findImpactedRepresentationResource();
				monitor.worked(3);
				/*
				 * Identify impacted objects
				 */
				Map<CDOObject, Map<EStructuralFeature, Set<CDOObject>>> impactedSettings = new HashMap<CDOObject, Map<EStructuralFeature, Set<CDOObject>>>();
				Set<CDOObject> impactedObjects = findImpactedObjects(impactedSettings);
				monitor.worked(2);

				/*
				 * Lock the resources
				 */
				boolean resourcesLocked = lockResources(Sets.newHashSet(sourceResource),
						impactedRepresentationResource, impactedObjects);
				monitor.worked(1);

				if (resourcesLocked) {
					/*
					 * Update objects, delete cdo resource and unlock everything
					 */
					performDeleteAndUnlock(impactedRepresentationResource, impactedSettings,
							impactedObjects, monitor);
				}

			} catch (Exception e) {
				CDOSiriusActivator.getDefault().getLog()
						.log(new Status(IStatus.ERROR, "fr.brarivan.dsl.viewpoint.collab", //$NON-NLS-1$
								Messages.CDOResourceUtil_deleteResourceError, e));
			} finally {
				/*
				 * Reset the exception Handler as it was previously
				 */
				setExceptionHandler(cdoTransaction.getSession(), previousExceptionHandler);
				monitor.done();
			}
		}
	}

	/**
	 * Swaps the handler inside the delegating protocol by reflection, because the session's own
	 * getter gives only the old value here. If the protocol is of another type, or the reflection
	 * fails, nothing changes but the previous handler is still returned, so the caller's restore
	 * is harmless.
	 */
	private ExceptionHandler setExceptionHandler(CDOSession cdoSession, ExceptionHandler exceptionHandler) {
		ExceptionHandler previousExceptionHandler = cdoSession.getExceptionHandler();
		if (cdoSession instanceof InternalCDOSession) {
			CDOSessionProtocol sessionProtocol = ((InternalCDOSession) cdoSession).getSessionProtocol();
			if (sessionProtocol instanceof DelegatingSessionProtocol) {
				try {
					Field exceptionField = DelegatingSessionProtocol.class
							.getDeclaredField("exceptionHandler"); //$NON-NLS-1$
					exceptionField.setAccessible(true);
					exceptionField.set(sessionProtocol, exceptionHandler);
					exceptionField.setAccessible(false);
				} catch (Exception e) {
					CDOSiriusActivator
							.getDefault()
							.getLog()
							.log(new Status(
									IStatus.ERROR,
									"fr.brarivan.dsl.viewpoint.collab", //$NON-NLS-1$
									Messages.CDOResourceUtil_delegatiingSessionProtocolReflectionError, e));
				}
			}

		}
		return previousExceptionHandler;
	}

	/**
	 * Returns the objects outside the resource that reference its content. As a side effect, it
	 * fills impactedSettings with target object, then feature, then source objects, so those
	 * references can be cut before deletion.
	 */
	private Set<CDOObject> findImpactedObjects(final Map<CDOObject, Map<EStructuralFeature, Set<CDOObject>>> impactedSettings) {
		Set<CDOObject> impactedObjects = new HashSet<CDOObject>();
		Set<CDOObject> impactingObjects = new HashSet<CDOObject>();
		/*
		 * Collect the non transient objects contained in the source resource
		 */
		for (TreeIterator<EObject> iterator = sourceResource.getAllContents(); iterator.hasNext();) {
			EObject next = iterator.next();
			CDOObject cdoObject = CDOUtil.getCDOObject(next);
			if (cdoObject != null && !cdoObject.cdoState().equals(CDOState.TRANSIENT)) {
				impactingObjects.add(cdoObject);
			}
		}
		// queryXRefs is skipped when there are no persistent objects, for example an empty
		// resource or one holding only transient objects.
		if (!impactingObjects.isEmpty()) {
			List<CDOObjectReference> objectRefs = cdoTransaction.queryXRefs(impactingObjects,
					new EReference[0]);
			for (CDOObjectReference cdoObjectReference : objectRefs) {
				try {
					impactedObjects.add((CDOObject) cdoObjectReference.getSourceObject());
					Map<EStructuralFeature, Set<CDOObject>> setting = impactedSettings
							.get(cdoObjectReference.getTargetObject());
					if (setting == null) {
						setting = new HashMap<EStructuralFeature, Set<CDOObject>>();
						impactedSettings.put((CDOObject) cdoObjectReference.getTargetObject(), setting);
					}
					setting.computeIfAbsent(cdoObjectReference.getSourceFeature(), feature -> new HashSet<CDOObject>())
							.add((CDOObject) cdoObjectReference.getSourceObject());
				} catch (CDOResourceNodeNotFoundException e) {
					/*
					 * Ignore references whose resource node cannot be found
					 */
				}
			}
		}

		return impactedObjects;
	}

	/**
	 * Scans every aird resource in the repository, starting from the root resource, and keeps
	 * those whose DAnalysis lists the source URI among its semantic resources.
	 */
	private Set<CDOResource> findImpactedRepresentationResource() {
		Set<CDOResource> impactedRepresentationResources = new LinkedHashSet<CDOResource>();
		CDOView cdoView = sourceResource.cdoView();
		CDOResource rootResource = cdoView.getRootResource();
		if (rootResource != null) {
			Collection<CDOResourceNode> nodes = new ArrayList<CDOResourceNode>();
			for (EObject eObject : rootResource.getContents()) {
				if (eObject instanceof CDOResourceNode) {
					nodes.add((CDOResourceNode) eObject);
				}
			}
			Set<CDOResource> allRepresentationResources = new LinkedHashSet<CDOResource>();
			getAllRepresentationResource(nodes, allRepresentationResources);

			URI sourceUri = sourceResource.getURI();
			/*
			 * Identify all representation resources referencing the source resource
			 */
			for (CDOResource cdoResource : allRepresentationResources) {
				// Assumes each aird resource has at least one root. An empty one would throw
				// IndexOutOfBoundsException here.
				EObject eObject = cdoResource.getContents().get(0);
				if (eObject instanceof DAnalysis) {
					EList<ResourceDescriptor> semanticResources = ((DAnalysis) eObject)
							.getSemanticResources();
					for (ResourceDescriptor resourceDescriptor : semanticResources) {
						URI resourceURI = resourceDescriptor.getResourceURI();
						if (sourceUri.equals(resourceURI)) {
							impactedRepresentationResources.add(cdoResource);
						}
					}
				}
			}
		}

		return impactedRepresentationResources;
	}

	/**
	 * Get a list of all representation resources.
	 * 
	 * @param nodes
	 *            - current collection of nodes
	 * @param resources
	 *            - viewpoint resources
	 */
	private void getAllRepresentationResource(Collection<CDOResourceNode> nodes, Set<CDOResource> resources) {
		for (CDOResourceNode cdoResourceNode : nodes) {
			if (cdoResourceNode instanceof CDOResourceFolder) {
				getAllRepresentationResource(((CDOResourceFolder) cdoResourceNode).getNodes(), resources);
			} else if (cdoResourceNode instanceof CDOResource) {
				if (isRepResource(((CDOResource) cdoResourceNode))) {
					resources.add((CDOResource) cdoResourceNode);
				}
			}
		}
	}

	/**
	 * Is representation resource.
	 * 
	 * @param resource
	 *            - the resource
	 * @return true if the resource it the representation one, false otherwise
	 */
	private boolean isRepResource(CDOResource resource) {
		String fileExtension = resource.getURI().fileExtension();
		if ("aird".equals(fileExtension)) { //$NON-NLS-1$
			return true;
		}
		return false;
	}

	/*
	 * Lock, with a 5 second timeout each, the lockable elements of the representation resources, then the
	 * impacted objects, then the semantic resources (with cascade). On failure, a message listing the
	 * resources that could not be locked is logged.
	 * 
	 * @param semanticResources List of semantic resources to lock
	 * 
	 * @param representationResources List of DAnalysis resources to lock
	 * 
	 * @param impactedObjects List of impacted objects to lock
	 * 
	 * @return true if everything was locked, false otherwise
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private boolean lockResources(Set<CDOResource> semanticResources, Set<CDOResource> representationResources,
			Set<CDOObject> impactedObjects) {

		// An empty message means no lock has failed yet. Each later stage runs only while it stays
		// empty.
		String message = ""; //$NON-NLS-1$
		try {

			// Representation resources
			Collection<CDOObject> objectsToLock = getRepresentationResourceLockableElements(representationResources);

			if (!objectsToLock.isEmpty()) {
				try {
					// Representation content is locked first. The 5000 ms timeout makes a lock
					// held by another user end in LockTimeoutException instead of blocking.
					cdoTransaction.lockObjects(objectsToLock, LockType.WRITE, 5000);
				} catch (Exception e) {
					message = generateLockFailedMessage(representationResources);
					throw e;
				}
			}

			if (message.isEmpty() && !impactedObjects.isEmpty()) {

				try {
					// Objects already locked with the representations are dropped, so each object
					// is locked only once.
					impactedObjects.removeAll(objectsToLock);
					cdoTransaction.lockObjects(impactedObjects, LockType.WRITE, 5000);
				} catch (Exception e) {
					Set<CDOResource> resourceOfImpactedObjects = new HashSet<CDOResource>();
					for (CDOObject cdoObject : impactedObjects) {
						resourceOfImpactedObjects.add((CDOResource) cdoObject.eResource());
					}
					message = generateLockFailedMessage(resourceOfImpactedObjects);
					// On failure, earlier locks are released before rethrowing, so a failed
					// attempt leaves nothing locked.
					cdoTransaction.unlockObjects(objectsToLock, LockType.WRITE);
					cdoTransaction.unlockObjects(impactedObjects, LockType.WRITE);
					throw e;
				}

			}

			// Semantic resources
			if (message.isEmpty() && !semanticResources.isEmpty()) {
				try {
					// The trailing true locks recursively, so the whole content of the semantic
					// resource is covered.
					cdoTransaction.lockObjects(semanticResources, LockType.WRITE, 5000, true);
				} catch (Exception e) {
					message = generateLockFailedMessage(semanticResources);
					cdoTransaction.unlockObjects(objectsToLock, LockType.WRITE);
					cdoTransaction.unlockObjects(impactedObjects, LockType.WRITE);
					throw e;
				}
			}

			return true;
		} catch (LockTimeoutException e) {
			CDOSiriusActivator.getDefault().getLog()
					.log(new Status(IStatus.INFO, "fr.brarivan.dsl.viewpoint.collab", message)); //$NON-NLS-1$
			return false;
		} catch (Exception e) {
			CDOSiriusActivator.getDefault().getLog()
					.log(new Status(IStatus.ERROR, "fr.brarivan.dsl.viewpoint.collab", message, e)); //$NON-NLS-1$
			return false;
		}

	}

	private String generateLockFailedMessage(Collection<CDOResource> resources) {
		String message = Messages.CDOResourceUtil_lockedResourcesError;

		for (CDOResource res : resources) {
			message += "\n" + URI.decode(res.getURI().toString()); //$NON-NLS-1$
		}
		return message;
	}

	/*
	 * Unlock semantic resources and all other elements that were previously locked
	 * 
	 * @param semanticResources List of semantic resources to unlock
	 * 
	 * @param objectsToUnlock List of other objects to unlock
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void unlockResources(Collection<CDOResource> semanticResources,
			Collection<CDOObject> objectsToUnlock) {
		if (!objectsToUnlock.isEmpty()) {
			// A null lock type releases every lock type held on these objects.
			cdoTransaction.unlockObjects(objectsToUnlock, null);
		}
		if (!semanticResources.isEmpty()) {
			cdoTransaction.unlockObjects(semanticResources, null, true);
		}
	}

	private Collection<CDOObject> getRepresentationResourceLockableElements(
			Collection<CDOResource> representationResources) {
		Collection<CDOObject> objectsToLock = new HashSet<CDOObject>();
		if (!representationResources.isEmpty()) {
			for (CDOResource repResource : representationResources) {
				// The cast assumes the first root of each impacted resource is a DAnalysis, which
				// findImpactedRepresentationResource checked when it picked these resources.
				DAnalysis dAnalysis = (DAnalysis) repResource.getContents().get(0);

				CDOObject cdoObject = CDOUtil.getCDOObject(dAnalysis);
				objectsToLock.add(cdoObject);

				for (DView view : dAnalysis.getOwnedViews()) {
					// Only representations already loaded are locked, so none are loaded just to
					// lock them.
					objectsToLock.addAll(new DViewQuery(view).getLoadedRepresentations());
				}
			}
		}
		return objectsToLock;
	}

	/*
	 * Remove the source resource from the impacted representation resources, remove the references to its
	 * objects, delete it, commit and unlock the locked objects.
	 * 
	 * @param impactedRepresentationResource the representation resources referencing the source resource
	 * 
	 * @param impactedSettings the references to remove, by target object
	 * 
	 * @param impactedObjects the objects referencing the source resource content
	 * 
	 * @param monitor progress monitor
	 */
	private void performDeleteAndUnlock(Set<CDOResource> impactedRepresentationResource,
			Map<CDOObject, Map<EStructuralFeature, Set<CDOObject>>> impactedSettings, Set<CDOObject> impactedObjects, IProgressMonitor monitor) {
		// Five units: 1 for descriptors, 2 for reference removal, 1 for delete, 1 for unlock.
		SubMonitor progress = SubMonitor.convert(monitor, 5);
		URI currentUri = sourceResource.getURI();
		for (CDOResource repResource : impactedRepresentationResource) {
			/*
			 * Update Analyis semantic resources links
			 */
			DAnalysis danalysis = (DAnalysis) repResource.getContents().get(0);
			Collection<ResourceDescriptor> newSemanticResourceDescriptors = new ArrayList<ResourceDescriptor>();
			for (ResourceDescriptor resourceDescriptor : danalysis.getSemanticResources()) {
				URI resDescURI = resourceDescriptor.getResourceURI();

				if (!currentUri.equals(resDescURI)) {
					newSemanticResourceDescriptors.add(resourceDescriptor);
				}
			}
			danalysis.getSemanticResources().clear();
			danalysis.getSemanticResources().addAll(newSemanticResourceDescriptors);

		}
		progress.worked(1);
		SubMonitor loopProgress = progress.newChild(2).setWorkRemaining(impactedSettings.keySet().size());
		for (CDOObject target : impactedSettings.keySet()) {
			Map<EStructuralFeature, Set<CDOObject>> settings = impactedSettings.get(target);
			for (EStructuralFeature eStructuralFeature : settings.keySet()) {
				// Cuts each reference from outside the resource before it is deleted, so the
				// commit leaves no dangling cross reference.
				for (CDOObject source : settings.get(eStructuralFeature)) {
					EcoreUtil.remove(source, eStructuralFeature, target);
				}
			}
			loopProgress.worked(1);
		}
		/*
		 * Delete resource
		 */
		try {
			sourceResource.delete(null);
		} catch (IOException e) {
			CDOSiriusActivator.getDefault().log(IStatus.ERROR, Messages.CDOResourceUtil_deleteResourceError,
					e);
		}
		progress.worked(1);
		/*
		 * Commit all
		 */
		try {
			cdoTransaction.setCommitComment(
					"[Delete][Action] Delete resource " + currentUri); //$NON-NLS-1$
			cdoTransaction.commit();
		} catch (CommitException e) {
			CDOSiriusActivator.getDefault().log(IStatus.ERROR, Messages.CDOResourceUtil_deleteResourceError,
					e);
			cdoTransaction.rollback();
		} finally {
			/*
			 * Unlock objects
			 */
			Collection<CDOObject> objectToUnlock = getRepresentationResourceLockableElements(
					impactedRepresentationResource);
			objectToUnlock.addAll(impactedObjects);
			unlockResources(Sets.newHashSet(sourceResource), objectToUnlock);
			progress.worked(1);
		}
	}

	/**
	 * Update the representation resources that hosts the resource being moved and unlock the resources.
	 * 
	 * @param newResourceURI
	 *            - new resource uri
	 * @param impactedRepresentationResource
	 *            - representation resources
	 */
	private void performRenameAndUnlock(URI newResourceURI, Collection<CDOResource> impactedRepresentationResource) {
		URI currentUri = sourceResource.getURI();
		/*
		 * Update in Representation Resources.
		 */
		for (CDOResource repResource : impactedRepresentationResource) {
			/*
			 * Update Analyis semantic resources links
			 */
			DAnalysis danalysis = (DAnalysis) repResource.getContents().get(0);
			Collection<ResourceDescriptor> newSemanticResourceDescriptors = new ArrayList<ResourceDescriptor>();
			for (ResourceDescriptor resourceDescriptor : danalysis.getSemanticResources()) {
				URI resDescURI = resourceDescriptor.getResourceURI();
				if (currentUri.equals(resDescURI)) {
					// Each matching descriptor is replaced, not edited, and the list keeps its
					// original order.
					newSemanticResourceDescriptors.add(new ResourceDescriptor(newResourceURI));
				} else {
					newSemanticResourceDescriptors.add(resourceDescriptor);
				}
			}
			danalysis.getSemanticResources().clear();
			danalysis.getSemanticResources().addAll(newSemanticResourceDescriptors);

		}

		/*
		 * Update Semantic resource uri
		 */
		sourceResource.setURI(newResourceURI);

		/*
		 * Commit all
		 */
		try {
			cdoTransaction.setCommitComment(
					"[Rename][Action]\u00a0Rename resource from " + currentUri + " to " + newResourceURI); //$NON-NLS-1$ //$NON-NLS-2$
			cdoTransaction.commit();
		} catch (CommitException e) {
			CDOSiriusActivator.getDefault().getLog().log(new Status(IStatus.ERROR,
					"fr.brarivan.dsl.viewpoint.collab", Messages.CDOResourceUtil_renameResourceError, e)); //$NON-NLS-1$
			cdoTransaction.rollback();
		} finally {
			/*
			 * Unlock objects
			 */
			unlockResources(Sets.newHashSet(sourceResource),
					getRepresentationResourceLockableElements(impactedRepresentationResource));

		}
	}
}
