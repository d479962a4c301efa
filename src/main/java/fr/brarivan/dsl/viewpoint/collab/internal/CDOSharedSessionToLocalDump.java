package fr.brarivan.dsl.viewpoint.collab.internal;

import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.api.CDOExporter;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.RepositoryConnectionException;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CommitException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * This class is the same as the superclass {@link CDOExporter}, but it exports from a shared
 * collab CDO session. The resources are taken from the resource set of the session transaction
 * instead of being loaded from the repository.
 * 
 */
public class CDOSharedSessionToLocalDump extends CDOExporter {

	/**
	 * Creates the exporter to load resources from a shared session.
	 * 
	 * @param transaction
	 *            The CDO transaction of the session this exporter will load the resources from.
	 */
	public CDOSharedSessionToLocalDump(CDOTransaction transaction) {
		super(transaction);
	}

	@Override
	protected Set<String> execute(Set<URI> resourceURIs, CDORepositoryManager repositoryManager,
			boolean replaceExistingOnes, List<String> imagePaths, boolean overrideImages,
			Map<String, String> projectNameReplacement, IProgressMonitor monitor)
			throws RepositoryConnectionException, CommitException, CoreException {

		Set<EObject> allRootsToCopy = new LinkedHashSet<EObject>();
		Set<Resource> resourcesUsedAsSources = new LinkedHashSet<Resource>();
		
		// Sources are read from the live transaction resource set rather than from a fresh load,
		// so the export sees the objects as the session currently holds them.
		ResourceSet sourceResourceSet = cdoTransaction.getResourceSet();
		Map<EObject, EObject> copier = null;
		try {
			// Nine units: one each for loading, lookup and the type check. The other six are left
			// for copyModel, which gets the same monitor.
			monitor.beginTask("", 9); //$NON-NLS-1$
			// Keep the transaction locked during the export
			synchronized (cdoTransaction) {
				// Get the required resources from the session resource set.
				monitor.subTask(Messages.AbstractImporterExporter_loadSourceResourcesTaskName);
				// The work runs while holding the transaction's monitor. Other code synchronizing
				// on the transaction cannot change the resource set while sources are collected
				// and copied.
				loadResourcesUsedAsSources(resourceURIs, repositoryManager, sourceResourceSet, resourcesUsedAsSources,
						new SubProgressMonitor(monitor, 1));

				// Find the additional resources from the source resource set.
				monitor.subTask(Messages.AbstractImporterExporter_additionalResourcesLookupTaskName);
				// Adds roots and resources reachable through the source resource set beyond the
				// requested URIs.
				findAdditionalResourcesFromResourceSet(sourceResourceSet, allRootsToCopy, resourcesUsedAsSources);
				monitor.worked(1);

				// Check whether we are able to export the data
				checkAnyTypes(resourcesUsedAsSources);
				monitor.worked(1);

				// Copying stays inside the lock so the sources cannot change halfway through.
				copier = copyModel(repositoryManager, replaceExistingOnes, imagePaths, overrideImages, 
						projectNameReplacement, monitor, allRootsToCopy, resourcesUsedAsSources);
			}
		} finally {
			// copier is still null if an earlier step threw. Clearing it and the root set releases
			// the copied objects on success and on failure alike.
			if (copier != null) {
				copier.clear();
			}
			allRootsToCopy.clear();
			monitor.done();
		}
		
		return pathsOfResourcesUsedAsTargets;
	}

	/**
	 * Gets the resources to export from the source resource set, without loading them.
	 * 
	 * @param resourceURIs
	 *            The URIs of resources to export.
	 * @param repositoryManager
	 *            The current collab repository manager.
	 * @param sourceResourceSet
	 *            the resource set containing the resources.
	 * @param resourcesUsedAsSources
	 *            The collection receiving the source resources to use.
	 * @param monitor
	 *            The progress monitor.
	 * @throws RepositoryConnectionException
	 *             Exception raised if there is an issue while loading project resources.
	 * @throws CoreException
	 *             Exception raised if there is an issue while loading project resources.
	 */
	@Override
	protected void loadResourcesUsedAsSources(Set<URI> resourceURIs, CDORepositoryManager repositoryManager,
			ResourceSet sourceResourceSet, Collection<Resource> resourcesUsedAsSources, IProgressMonitor monitor)
			throws RepositoryConnectionException, CoreException {
		// Nothing is loaded here. With loadOnDemand false, a URI not already in the session
		// resource set yields null, and that null is added as is.
		for (URI resourceURI : resourceURIs) {
			resourcesUsedAsSources.add(sourceResourceSet.getResource(resourceURI, false));
		}
	}
}
