package fr.brarivan.dsl.viewpoint.collab.api;

import com.google.common.base.Preconditions;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CommitException;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EStructuralFeature.Setting;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.EcoreUtil.Copier;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xml.type.AnyType;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.sirius.business.api.query.ResourceQuery;
import org.eclipse.sirius.business.api.resource.ResourceDescriptor;
import org.eclipse.sirius.business.api.resource.strategy.ResourceStrategyRegistry;
import org.eclipse.sirius.business.internal.representation.DRepresentationLocationManager;
import org.eclipse.sirius.tools.api.command.semantic.RemoveDanglingReferences;
import org.eclipse.sirius.tools.internal.resource.ResourceSetUtil;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DFeatureExtension;
import org.eclipse.sirius.viewpoint.DRepresentation;
import org.eclipse.sirius.viewpoint.DRepresentationDescriptor;
import org.eclipse.sirius.viewpoint.ViewpointPackage;

/**
 * Common services to export new Models or new "Viewpoints" to the server side. Naming convention:
 * <b>source</b> (from the client-side) and <b>target</b> resources (pushed on the server-side)
 *
 */
public abstract class AbstractImporterExporter {

	/**
	 * Used to indicate whether resources should be export or not in case the remote binary resources or
	 * models already exist. If <code>true</code> all files are exported whether resources are already
	 * existing or not.
	 */
	public static final String EXPORT_OVERRIDES_EXISTING_RESOURCES_WITHOUT_CHECKS = "fr.brarivan.dsl.viewpoint.collab.api.export.without.check"; //$NON-NLS-1$

	/**
	 * Represents the path separator in a repository.
	 */
	protected static final String SLASH = "/"; //$NON-NLS-1$

	/**
	 * Represents an empty String.
	 */
	protected static final String EMPTY_STRING = ""; //$NON-NLS-1$

	/**
	 * Used to indicate whether representations should be look for to move their {@link DFeatureExtension
	 * feature extensions} from AIRD into SRM or not.
	 */
	private static final String EXPORT_LOOK_FOR_LINKED_REPRESENTATION_AND_MOVE_FEATURE_EXTENSION_IN_SRM = "fr.brarivan.dsl.viewpoint.collab.internal.export.move.feature.extension.srm"; //$NON-NLS-1$

	/**
	 * Indicates export status for registered viewpoints and models.
	 */
	public enum ImportExportResourceStatus {

		/**
		 * Resource has been imported and created on the server side.
		 */
		IMPORTED_TO_SERVER(),

		/**
		 * Resource has been exported and created on the client side.
		 */
		EXPORTED_FROM_SERVER(),

		/**
		 * Resource has been imported and overridden on the server side.
		 */
		OVERRIDDEN_IMPORTED_TO_SERVER(),

		/**
		 * Resource has been exported and overridden on the client side.
		 */
		OVERRIDDEN_EXPORTED_FROM_SERVER(),

		/**
		 * Resource has not been discovered as a candidate.
		 */
		NON_DISCOVERED_CANDIDATE(),

		/**
		 * Resource has been not found on the server side.
		 */
		NOT_FOUND(),

		/**
		 * Resource has not been overridden on the server side.
		 */
		NOT_OVERRIDDEN(),

		/**
		 * Resource is read only on the server side.
		 */
		READ_ONLY(),

		/**
		 * Resource is in a wrong image format.
		 */
		INVALID_IMAGE_SIZE();
	}

	/**
	 * Indicates which modified image mode should be considered when processing images.
	 */
	public enum ImportExportImageMode {
		/**
		 * All images defined in the current resource are considered.
		 */
		ALL,
		/**
		 * Only used images in some representation images are considered.
		 */
		USED,
		/**
		 * Images of the current resource are not taken into account.
		 */
		NONE;
	}

	/**
	 * Customizes the mode to be used when processing images.
	 */
	protected ImportExportImageMode currentExportImageMode = ImportExportImageMode.ALL;

	/**
	 * Paths of the resources used as targets by the copy process.These resources are not necessarily the
	 * same ones as previously used as targets: the content of resources might be added to existing ones.
	 */
	protected Set<String> pathsOfResourcesUsedAsTargets;

	/**
	 * <p>
	 * CDO transaction.
	 * </p>
	 */
	protected CDOTransaction cdoTransaction;

	/**
	 * <p>
	 * Should the CDO transaction remains opened after finalize the operations.
	 * </p>
	 * <p>
	 * If false, the CDO transaction would be closed into the method
	 * {@link #closeTransaction(CDORepositoryManager)}
	 * </p>
	 */
	protected boolean keepCDOTransactionOpen;

	/**
	 * The commit comment associated to the current operation.
	 */
	protected String commitComment;

	/**
	 * Contains path on import/export status.
	 */
	protected Map<String, ImportExportResourceStatus> importedExportedResourcesPath = new HashMap<>();

	/**
	 * This is read once when the instance is created, and only the value "true", ignoring case,
	 * enables the move to SRM. The default is enabled.
	 */
	private final boolean moveFeatureExtensionsInSrm = Boolean
			.valueOf(System.getProperty("fr.brarivan.dsl.viewpoint.collab.internal.export.move.feature.extension.srm", "true")); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Default constructor. Do nothing: needed by some extending classes.
	 */
	protected AbstractImporterExporter() {
		// Nothing
	}

	/**
	 * Default constructor with provided CDO Transaction
	 *
	 * @param someExistingTransaction
	 *            existing CDO transaction, may be <code>null</code>
	 */
	protected AbstractImporterExporter(final CDOTransaction someExistingTransaction) {
		// A null transaction is allowed. execute then asks initializeCDOTransaction for one.
		this.cdoTransaction = someExistingTransaction;
	}

	/**
	 * <p>
	 * Process checks before execution of copy operations.
	 * </p>
	 *
	 * @param allRootsToCopy
	 *            all roots that must be copied
	 * @param replaceExistingOnes
	 *            indicates if existing resources are overriden
	 * @throws OperationCanceledException
	 *             canceled via user request
	 */
	protected abstract void processChecksBeforeExecution(Set<EObject> allRootsToCopy,
			boolean replaceExistingOnes) throws OperationCanceledException;

	/**
	 * Copies elements of {@code resourceToContent} onto the corresponding resources.
	 *
	 * @param resourceToContent
	 *            input map that links each original resource to its contents
	 * @param allRootsToCopy
	 *            model elements to copy
	 * @param resourcesUsedAsTargets
	 *            resources User as copy targets
	 * @param monitor
	 *            progress monitor
	 * @return the map between initial objects and the copied ones
	 */
	protected Map<EObject, EObject> fillResources(final Map<Resource, List<EObject>> resourceToContent,
			final Set<EObject> allRootsToCopy, final Set<Resource> resourcesUsedAsTargets,
			final IProgressMonitor monitor) {
		// do not duplicate references
		final Copier copier = new Copier(true, true);
		try {
			monitor.beginTask(Messages.AbstractImporterExporter_copySourceResourcesTaskName,
					resourcesUsedAsTargets.size());
			// copyAll must run before copyReferences, because references are only redirected to
			// copies that already exist. With useOriginalReferences set, a reference to an object
			// outside allRootsToCopy keeps pointing to the original.
			copier.copyAll(allRootsToCopy);
			copier.copyReferences();

			// Resources mapped in resourceToContent but not used as targets get their copies too,
			// so references to those copies point at their (unsaved) resource.
			for (final Resource targetResource : resourceToContent.keySet()) {
				final List<EObject> initialElements = resourceToContent.get(targetResource);
				// Each target uses one unit of the parent monitor, split into one tick per element
				// it receives.
				final IProgressMonitor subProgressMonitor = new SubProgressMonitor(monitor, 1);
				try {
					subProgressMonitor.beginTask(
							MessageFormat.format(
									Messages.AbstractImporterExporter_copySourceResourcesElementsSubTaskName,
									targetResource.getURI().lastSegment()),
							initialElements.size());
					for (final EObject initialElement : initialElements) {
						final EObject copiedElement = copier.get(initialElement);
						// An element with no copy was not under allRootsToCopy. It is logged as a
						// warning and skipped, and the run goes on.
						if (copiedElement != null) {
							targetResource.getContents().add(copiedElement);
						} else {
							CDOSiriusActivator.getDefault().log(IStatus.WARNING,
									MessageFormat.format(
											Messages.AbstractImporterExporter_copiedRootLookupError,
											initialElement, targetResource.getURI()),
									null);
						}
						subProgressMonitor.worked(1);
					}
				} finally {
					// Runs even when adding fails, so the parent monitor still moves forward by
					// one unit per target.
					subProgressMonitor.done();
				}
			}
		} finally {
			monitor.done();
		}
		// The Copier itself is the map from each original to its copy. execute clears it when
		// done.
		return copier;
	}

	/**
	 * <p>
	 * Executes resources importation.
	 * </p>
	 *
	 * @param resourceURIs
	 *            URIs of resources to synchronize
	 * @param repositoryManager
	 *            The Remote repository manager
	 * @param replaceExistingOnes
	 *            Defines if resources should be replaced by the new ones
	 * @param imagePaths
	 *            Paths of images that should be added with the sync
	 * @param overrideImages
	 *            Defines if images should be overriden
	 * @param projectNameReplacement
	 *            Replacement mappings for project names, may be <code>null</code>
	 * @param monitor
	 *            Progress Monitor
	 * @return paths of the resources used as targets
	 * @throws RepositoryConnectionException
	 *             Thrown when the repository is not found
	 * @throws CommitException
	 *             Thrown when a resource fail to be commited
	 * @throws CoreException
	 *             Thrown in case of problem detected in the provided Sirius resources
	 */
	protected Set<String> execute(final Set<URI> resourceURIs, final CDORepositoryManager repositoryManager,
			final boolean replaceExistingOnes, final List<String> imagePaths, final boolean overrideImages,
			final Map<String, String> projectNameReplacement, final IProgressMonitor monitor)
			throws RepositoryConnectionException, CommitException, CoreException {

		final Set<EObject> allRootsToCopy = new LinkedHashSet<>();
		final Set<Resource> resourcesUsedAsSources = new LinkedHashSet<>();

		// initialization of resources to be overridden
		EditingDomain sourceEditingDomain = new AdapterFactoryEditingDomain(null, null);
		ResourceSet sourceResourceSet = sourceEditingDomain.getResourceSet();
		Map<EObject, EObject> copier = null;

		try {
			// The total of 15 units is spent as nine single units in this method (one for loading
			// sources, then one each for representations, resolve, additional lookup, control
			// lookup, any-type check, cleanup, dangling references and proxies) and six in
			// copyModel (roots, checks, targets, filling, images, completion); changing a step
			// means changing this total.
			monitor.beginTask(EMPTY_STRING, 15);
			// A transaction given to the constructor is reused. Otherwise one is created here and
			// kept in the field for the closing step.
			if (cdoTransaction == null) {
				cdoTransaction = initializeCDOTransaction(repositoryManager, sourceResourceSet);
			}
			// Exporters sharing one transaction are serialized here, so their loading and copying
			// steps do not interleave.
			synchronized (cdoTransaction) {
				monitor.subTask(Messages.AbstractImporterExporter_loadSourceResourcesTaskName);
				loadResourcesUsedAsSources(resourceURIs, repositoryManager, sourceResourceSet,
						resourcesUsedAsSources, new SubProgressMonitor(monitor, 1));

				// load all DRepresentation of all AIRD resources
				monitor.subTask(Messages.AbstractImporterExporter_loadRepresentationsTaskName);
				loadAllRepresentations(sourceResourceSet);
				monitor.worked(1);

				// resolve all
				monitor.subTask(Messages.AbstractImporterExporter_resolveAllTaskName);
				EcoreUtil.resolveAll(sourceResourceSet);
				monitor.worked(1);

				// compute additional source resources
				monitor.subTask(Messages.AbstractImporterExporter_additionalResourcesLookupTaskName);
				findAdditionalResourcesFromResourceSet(sourceResourceSet, allRootsToCopy,
						resourcesUsedAsSources);
				monitor.worked(1);

				monitor.subTask(Messages.AbstractImporterExporter_controlledResourcesLookupTaskName);
				findAdditionalResourcesFromControl(sourceResourceSet, allRootsToCopy, resourcesUsedAsSources);
				monitor.worked(1);

				monitor.subTask(Messages.AbstractImporterExporter_loadedResourceSyncTaskName);
				// The session is refreshed after all source resources are loaded and before any
				// target is created or written.
				cdoTransaction.getSession().refresh();

				monitor.subTask(Messages.AbstractImporterExporter_sourceResourceCleanupTaskName);
				// Unknown packages are reported before any cleanup or copy, so the run stops with
				// a CoreException before the repository is touched.
				checkAnyTypes(resourcesUsedAsSources);
				monitor.worked(1);
				cleanSourceResources(resourcesUsedAsSources);
				monitor.worked(1);
				// Dangling references are removed before checkProxies, so only proxies that remain
				// are reported as errors.
				RemoveDanglingReferences.removeDanglingReferences(sourceResourceSet);
				monitor.worked(1);
				checkProxies(sourceResourceSet);
				monitor.worked(1);

				copier = copyModel(repositoryManager, replaceExistingOnes, imagePaths, overrideImages,
						projectNameReplacement, monitor, allRootsToCopy, resourcesUsedAsSources);
			}
		} finally {
			// copier is still null when a step fails before copyModel returns.
			if (copier != null) {
				copier.clear();
			}
			flushCommandStack();
			// The transaction is closed here unless keepCDOTransactionOpen asks to keep it open
			// after the run.
			if (!keepCDOTransactionOpen) {
				closeTransaction(repositoryManager);
			}

			allRootsToCopy.clear();

			// unload each used resource
			for (final Resource resource : sourceResourceSet.getResources()) {
				// Each resource is unloaded through the strategy registry before the set is
				// emptied.
				ResourceStrategyRegistry.getInstance().unloadAtResourceSetDispose(resource, monitor);
			}
			// A failure while clearing is only logged, so it cannot hide an exception thrown by
			// the main block.
			try {
				sourceResourceSet.getResources().clear();
			} catch (final Exception e) {
				CDOSiriusActivator.getDefault().log(IStatus.WARNING,
						Messages.AbstractImporterExporter_incompleteSrcResourceSetCleanup, e);
			}
			sourceResourceSet = null;
			sourceEditingDomain = null;
			monitor.done();
		}
		// This is set by completeProcess. The base version leaves it as an empty set.
		return pathsOfResourcesUsedAsTargets;
	}

	/**
	 * Load all {@link DRepresentation representations} of the loaded {@link DAnalysis analyses}.
	 *
	 * @param sourceResourceSet
	 *            the {@link ResourceSet} containing the discovered {@link Resource}
	 */
	protected void loadAllRepresentations(final ResourceSet sourceResourceSet) {
		// The descriptors are collected into a list first because getRepresentation() can load
		// further resources into this resource set, and streaming over getResources() while it
		// grows would fail.
		final List<DRepresentationDescriptor> sourceRepDescs = sourceResourceSet.getResources().stream()
				.flatMap(res -> res.getContents().stream()).filter(DAnalysis.class::isInstance)
				.map(DAnalysis.class::cast).flatMap(dAnalysis -> dAnalysis.getOwnedViews().stream())
				.flatMap(view -> view.getOwnedRepresentationDescriptors().stream())
				.collect(Collectors.toList());
		// getRepresentation() is called only for its side effect of loading each representation,
		// so that resolveAll and the later steps also see the representation resources.
		sourceRepDescs.forEach(repDesc -> repDesc.getRepresentation());
	}

	/**
	 * @param repositoryManager
	 *            The {@link CDORepositoryManager} linked to this import operation
	 * @param replaceExistingOnes
	 *            should we erase existing resource?
	 * @param imagePaths
	 *            {@link List} of images {@link URI} to copy
	 * @param overrideImages
	 *            should we erase existing images?
	 * @param projectNameReplacement
	 *            Replacement mappings for project names, may be <code>null</code>
	 * @param monitor
	 *            Progress Monitor
	 * @param allRootsToCopy
	 *            model elements to copy
	 * @param resourcesUsedAsSources
	 *            resources Used as copy sources
	 * @return the map between initial objects and the copied ones
	 * @throws CoreException
	 *             Thrown in case of problem detected in the provided Sirius resources
	 * @throws RepositoryConnectionException
	 *             Thrown when the repository is not found
	 * @throws CommitException
	 *             Thrown when a resource fail to be commited
	 */
	protected Map<EObject, EObject> copyModel(final CDORepositoryManager repositoryManager,
			final boolean replaceExistingOnes, final List<String> imagePaths, final boolean overrideImages,
			final Map<String, String> projectNameReplacement, final IProgressMonitor monitor,
			final Set<EObject> allRootsToCopy, final Set<Resource> resourcesUsedAsSources)
			throws CoreException, RepositoryConnectionException, CommitException {
		Map<EObject, EObject> initial2copied;
		// map used to link copied objects to resources used as targets and resources Used as sources
		final Map<Resource, List<EObject>> resourceToContent = new LinkedHashMap<>();
		initial2copied = new LinkedHashMap<>();
		final Map<URI, URI> sourceResourceURI2TargetOnesMap = new LinkedHashMap<>();
		final Set<Resource> resourcesUsedAsTargets = new LinkedHashSet<>();

		monitor.subTask(Messages.AbstractImporterExporter_objectsToCopyComputationTaskName);
		// retrieve all roots to copy
		computeRootObjectsToCopy(allRootsToCopy, resourcesUsedAsSources);
		monitor.worked(1);
		// call this as soon as possible
		processChecksBeforeExecution(allRootsToCopy, replaceExistingOnes);
		monitor.worked(1);

		// This fills resourceToContent, resourcesUsedAsTargets and the URI map, which
		// fillResources and updateTargetResourceDescriptors read later.
		createResourceUsedAsTargets(resourcesUsedAsSources, resourceToContent, resourcesUsedAsTargets,
				replaceExistingOnes, repositoryManager, projectNameReplacement, sourceResourceURI2TargetOnesMap);
		monitor.worked(1);

		monitor.subTask(Messages.AbstractImporterExporter_sourceResourcesCopyTaskName);
		initial2copied = fillResources(resourceToContent, allRootsToCopy, resourcesUsedAsTargets,
				new SubProgressMonitor(monitor, 1));
		updateImagePathsAndUploadImages(resourcesUsedAsTargets, projectNameReplacement, imagePaths,
				overrideImages);
		monitor.worked(1);

		// This must follow fillResources, because it reads the copies. It must also precede
		// updateTargetResourceDescriptors, which needs the copied representations in their final
		// resources.
		updateRepresentationTargetResources(resourcesUsedAsSources, resourcesUsedAsTargets, initial2copied);
		updateTargetResourceDescriptors(resourcesUsedAsSources, initial2copied, sourceResourceURI2TargetOnesMap);
		computeNotExportedImportedResources(resourcesUsedAsSources, projectNameReplacement);

		// This runs after representations and feature extensions have been moved, so it sees the
		// final content of the targets.
		processChecksAfterExecution(resourcesUsedAsSources, resourcesUsedAsTargets);

		completeProcess(resourcesUsedAsTargets, repositoryManager, resourcesUsedAsSources, initial2copied,
				replaceExistingOnes, new SubProgressMonitor(monitor, 1));
		return initial2copied;
	}

	/**
	 * Process potential checks after the copy of source resources.
	 *
	 * @param resourcesUsedAsSources
	 *            resources Used as sources
	 * @param resourcesUsedAsTargets
	 *            resources User as copy targets
	 */
	protected void processChecksAfterExecution(final Set<Resource> resourcesUsedAsSources,
			final Set<Resource> resourcesUsedAsTargets) {
		// AIRD resources contain multiple DAnalysis containers after copy
		final List<Resource> brokenResources = new ArrayList<>();
		for (final Resource resource : resourcesUsedAsTargets.stream()
				.filter(res -> new ResourceQuery(res).isRepresentationsResource())
				.collect(Collectors.toList())) {
			// More than one DAnalysis in a target AIRD means several sources were copied into the
			// same target, and the whole run is cancelled.
			if (resource.getContents().stream().filter(DAnalysis.class::isInstance).map(DAnalysis.class::cast)
					.count() > 1) {
				brokenResources.add(resource);
			}
		}
		if (!brokenResources.isEmpty()) {
			// there are some broken resources, cancel
			String msg = Messages.AbstractImporterExporter_targetResourceContentCheck;
			for (final Resource resource : brokenResources) {
				// The URI path loses its first "/resource" segment: "/resource/p/a.aird" is listed
				// as "- /p/a.aird".
				msg += "- " + resource.getURI().path().replaceFirst("/resource", "") + "\n";
			}
			throw new OperationCanceledException(msg);
		}

	}

	/**
	 * Update source representations containers
	 *
	 * @param resourcesUsedAsSources
	 *            resources Used as sources
	 * @param resourcesUsedAsTargets
	 *            resources User as copy targets
	 * @param initial2copied
	 *            the map between source elements and their copies
	 */
	protected void updateRepresentationTargetResources(final Set<Resource> resourcesUsedAsSources,
			final Set<Resource> resourcesUsedAsTargets, final Map<EObject, EObject> initial2copied) {
		// Look for DRepresentations in all copied AIRD resources
		final List<Resource> airdResources = resourcesUsedAsSources.stream()
				.filter(res -> new ResourceQuery(res).isRepresentationsResource())
				.collect(Collectors.toList());

		// Look for SRM resources
		final List<Resource> srmResources = resourcesUsedAsTargets.stream()
				.filter(res -> new ResourceQuery(res).isSrmResource()).collect(Collectors.toList());

		for (final Resource airdResource : airdResources) {
			airdResource.getContents().stream().filter(DAnalysis.class::isInstance)
					.flatMap(ana -> ((DAnalysis) ana).getOwnedViews().stream())
					.flatMap(dView -> dView.getOwnedRepresentationDescriptors().stream())
					.forEach(repDescSource -> updateRepresentationTargetResource(repDescSource,
							resourcesUsedAsTargets, initial2copied));
		}
		// remove unused target SRMs
		final List<Resource> emptySrmResources = srmResources.stream()
				.filter(res -> res.getContents().isEmpty()).collect(Collectors.toList());
		for (final Resource resource : emptySrmResources) {
			final ResourceSet resourceSet = resource.getResourceSet();
			// Notifications are switched off only while the resource is removed, then restored.
			// The resource is also dropped from the target set so that later steps skip it.
			resourceSet.eSetDeliver(false);
			resourceSet.getResources().remove(resource);
			resourceSet.eSetDeliver(true);
			resourcesUsedAsTargets.remove(resource);
		}
	}

	private void updateRepresentationTargetResource(final DRepresentationDescriptor repDescSource,
			final Set<Resource> resourcesUsedAsTargets, final Map<EObject, EObject> initial2copied) {
		/*
		 * Copy representation resource if needed
		 */
		final DRepresentationDescriptor repDescTarget = (DRepresentationDescriptor) initial2copied
				.get(repDescSource);
		// The copied descriptor must already sit in a target resource, because that resource
		// decides where the representation goes. Otherwise checkNotNull throws
		// NullPointerException.
		Preconditions.checkNotNull(repDescTarget.eResource());
		final DRepresentation repSource = repDescSource.getRepresentation();
		// When the representation was never loaded or copied there is no copy, and nothing is
		// moved.
		final DRepresentation repTarget = (DRepresentation) initial2copied.get(repSource);
		if (repTarget != null) {
			final Resource targetRepResource = new DRepresentationLocationManager()
					.getOrCreateRepresentationResource(repTarget, repDescTarget.eResource());
			/*
			 * If resource of source representation and resource of target created representation are
			 * identical, nothing needed to be done they have been handled by fillResources()
			 */
			final Resource repTargetResourceBeforeMove = repTarget.eResource();
			// When the manager returns the resource the copy already sits in, fillResources has
			// placed it correctly and nothing else is needed.
			if (!repTargetResourceBeforeMove.equals(targetRepResource)) {
				// clear resource if it has not already been handled
				if (!resourcesUsedAsTargets.contains(targetRepResource)) {
					targetRepResource.getContents().clear();
				}
				targetRepResource.getContents().add(repTarget);
				resourcesUsedAsTargets.add(targetRepResource);
				// Feature extensions are moved only after the representation, and only when the
				// representation changed resource.
				manageFeatureExtensions(repSource, targetRepResource, initial2copied);
			}
		}
	}

	/**
	 * Manage {@link DFeatureExtension feature extensions} on copied {@link DRepresentation source
	 * representation}. Moves the copied feature extensions between SRM and AIRD resources along with the
	 * copied representation.
	 *
	 * @param repSource
	 *            the representation for which we might have to move some feature extensions
	 * @param targetRepResource
	 *            the target resources where we would like to store the feature extensions
	 * @param initial2copied
	 *            the map between source elements and their copies
	 */
	private void manageFeatureExtensions(final DRepresentation repSource, final Resource targetRepResource,
			final Map<EObject, EObject> initial2copied) {
		final Resource sourceRepResource = repSource.eResource();
		// Going from SRM to AIRD, every root feature extension of the source SRM follows the
		// representation, without filtering on what it references.
		if (new ResourceQuery(sourceRepResource).isSrmResource()
				&& new ResourceQuery(targetRepResource).isRepresentationsResource()) {
			// move direct feature extensions of the source srm resource into the aird on target side
			for (final EObject root : sourceRepResource.getContents()) {
				if (root instanceof DFeatureExtension) {
					final EObject targetFeatureExt = initial2copied.get(root);
					// Adding the copy to another resource's contents takes it out of the resource
					// it was placed in by fillResources.
					targetRepResource.getContents().add(targetFeatureExt);
				}
			}
		} else if (moveFeatureExtensionsInSrm && // guard to disable the heuristic if anything fails
				new ResourceQuery(sourceRepResource).isRepresentationsResource()
				&& new ResourceQuery(targetRepResource).isSrmResource()) {
			// search for feature extensions under the representation in the dataAird resource and tries to
			// move them into the srm on target side
			for (final EObject root : sourceRepResource.getContents()) {
				if (root instanceof DFeatureExtension && root.eClass() != null) {
					final Optional<EReference> repRef = getReferenceToRepresentation(root.eClass());
					if (repRef.isPresent()) {
						// if we find a feature extension pointing toward our representation it is a good
						// candidate
						final Object referencedRepresentation = root.eGet(repRef.get());
						// This is an identity comparison with the source representation, not with
						// its copy.
						if (referencedRepresentation == repSource) {
							final EObject targetFeatureExt = initial2copied.get(root);
							targetRepResource.getContents().add(targetFeatureExt);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the reference only when the class has exactly one single-valued, non-derived
	 * reference typed DRepresentation or a subtype, and none typed DRepresentationDescriptor. For
	 * example, one reference to DRepresentation plus one to DRepresentationDescriptor gives empty,
	 * and so do two references to DRepresentation.
	 */
	private Optional<EReference> getReferenceToRepresentation(final EClass eClass) {
		EReference refToDRepresentation = null;
		boolean ambiguity = false;
		for (final EReference ref : eClass.getEAllReferences()) {
			if (ref.getEReferenceType() != null && !ref.isMany() && !ref.isDerived()) {
				if (ViewpointPackage.eINSTANCE.getDRepresentation().isSuperTypeOf(ref.getEReferenceType())) {
					if (refToDRepresentation != null) {
						// ambiguity, we do not know which is the right one
						ambiguity = true;
						// A second candidate ends the search, because the result is already known
						// to be empty.
						break;
					}
					refToDRepresentation = ref;
				} else if (ViewpointPackage.eINSTANCE.getDRepresentationDescriptor()
						.isSuperTypeOf(ref.getEReferenceType())) {
					// no idea if it is the correct one to use
					ambiguity = true;
				}
			}
		}
		// With no candidate and no ambiguity, ofNullable gives empty, so the caller moves nothing.
		return ambiguity ? Optional.empty() : Optional.ofNullable(refToDRepresentation);
	}

	/**
	 * Hook to clean the source resources (inconsistent AIRD resources for instance). Does nothing by
	 * default.
	 *
	 * @param resourcesUsedAsSources
	 *            resources Used as sources
	 */
	protected void cleanSourceResources(final Set<Resource> resourcesUsedAsSources) {
		// Clean by default set of resources used as sources. Do nothing by default.
	}

	/**
	 * The streams are lazy, and nothing is evaluated until checkAnyTypes collects them.
	 */
	private static Stream<EPackage> doCheckAnyTypes(final XMLResource res) {
		Stream<EPackage> unknownPackagesStream = Stream.empty();

		// The extension map holds XML content that could not be matched to a known feature at load
		// time.
		final Map<EObject, AnyType> eObjectToExtensionMap = res.getEObjectToExtensionMap();
		for (final Map.Entry<EObject, AnyType> entry : eObjectToExtensionMap.entrySet()) {
			final AnyType unknownData = entry.getValue();
			// gather stream of potential any type
			final Stream<FeatureMap.Entry> featureMapStream = Stream
					.concat(unknownData.getMixed().stream(), unknownData.getAnyAttribute().stream());
			// Unknown values recorded as AnyType proxies carry a class whose package is the one
			// that could not be found.
			final Stream<EPackage> unknownEntryPackageStream = featureMapStream.map(FeatureMap.Entry::getValue)
					.filter(AnyType.class::isInstance).map(AnyType.class::cast).filter(EObject::eIsProxy)
					.map(EObject::eClass).map(EClassifier::getEPackage);
			unknownPackagesStream = Stream.concat(unknownPackagesStream, unknownEntryPackageStream);
		}
		return unknownPackagesStream;
	}

	/**
	 * Check resources for AnyTypes in order to throw error as soon as possible.
	 *
	 * Proxy resolution is not done in this case, so we will check directly the proxies. We will simply
	 * check the packages referenced by proxy AnyType values on the FeatureMap entries of AnyType in
	 * XMLResources.
	 *
	 * @param resourcesUsedAsSources
	 *            resources Used as sources
	 * @throws CoreException
	 *             in case of invalid any types detected
	 */
	protected void checkAnyTypes(final Set<Resource> resourcesUsedAsSources) throws CoreException {
		// Resources that are not XMLResource, such as repository resources, are not checked. The
		// set keeps each package once.
		final Set<EPackage> unknownPackages = resourcesUsedAsSources.stream()
				.filter(XMLResource.class::isInstance).map(XMLResource.class::cast) //
				.flatMap(AbstractImporterExporter::doCheckAnyTypes) //
				.collect(Collectors.toSet());

		if (!unknownPackages.isEmpty()) {
			String message;
			// A single package uses the singular message, and several are joined with ", ".
			if (1 == unknownPackages.size()) {
				message = MessageFormat.format(
						Messages.AbstractImporterExporter_singlePackageNotFoundErrorPattern,
						unknownPackages.iterator().next().getNsURI());
			} else {
				final String unknownPackagesNsURIs = unknownPackages.stream().map(EPackage::getNsURI)
						.collect(Collectors.joining(", ")); //$NON-NLS-1$
				message = MessageFormat.format(
						Messages.AbstractImporterExporter_multiplePackagesNotFoundErrorPattern,
						unknownPackagesNsURIs);
			}
			throw new CoreException(new Status(IStatus.ERROR, "fr.brarivan.dsl.viewpoint.collab", message)); //$NON-NLS-1$
		}
	}

	/**
	 * <p>
	 * Initialize the CDO Transaction or a local ResourceSet for operations on local resources.
	 * </p>
	 *
	 * @param repositoryManager
	 *            the Remote repository manager or <code>null</code> for local resources manipulations
	 * @param sourceResourceSet
	 *            the local resourceSet
	 * @return the CDO transaction to use
	 * @throws RepositoryConnectionException
	 *             if there is a problem
	 */
	protected abstract CDOTransaction initializeCDOTransaction(CDORepositoryManager repositoryManager,
			ResourceSet sourceResourceSet) throws RepositoryConnectionException;

	/**
	 * Hook to flush any command stack. Do nothing by default.
	 */
	protected void flushCommandStack() {
		// Cleanup command stack if needed. Do nothing by default.
	}

	/**
	 * Closes the transaction initiated in
	 * {@link #execute(Set, CDORepositoryManager, boolean, List, boolean, Map, IProgressMonitor)}.
	 *
	 * @param repositoryManager
	 *            The Remote repository manager
	 */
	protected void closeTransaction(final CDORepositoryManager repositoryManager) {
		repositoryManager.closeTransaction(cdoTransaction);
	}

	/**
	 * Checks provided {@link ResourceSet} for proxies and throws an exception if some are found.
	 *
	 * @param sourceResourceSet
	 *            set of requested resources
	 * @throws CoreException
	 *             error raised with all detected proxies as messages
	 */
	protected void checkProxies(final ResourceSet sourceResourceSet) throws CoreException {
		final Map<EObject, Collection<Setting>> unresolvedProxies = new UnresolvedProxyExceptSemanticCrossReferencer(
				sourceResourceSet).findUnresolvedAndNotAllowedProxyCrossReferences();
		if (!unresolvedProxies.isEmpty()) {
			final int size = unresolvedProxies.size();
			final StringBuilder message = new StringBuilder();
			// A single proxy uses the fixed message, and several use the count pattern.
			if (size == 1) {
				message.append(Messages.AbstractImporterExporter_singleProxyDetectedInSourceResources);
			} else {
				message.append(MessageFormat.format(
						Messages.AbstractImporterExporter_multipleProxiesDetectedInSourceResourcesErrorPattern,
						Integer.valueOf(size)));
			}
			message.append(System.lineSeparator());

			// Each unresolved proxy is listed with its URI, followed by every object and feature
			// that refers to it.
			for (final Entry<EObject, Collection<Setting>> entry : unresolvedProxies.entrySet()) {
				final EObject key = entry.getKey();
				final Collection<Setting> settings = entry.getValue();
				message.append(
						MessageFormat.format(Messages.AbstractImporterExporter_proxyDetailPattern, EcoreUtil
								.getURI(key))).append(System.lineSeparator());
				for (final Setting setting : settings) {
					message.append(MessageFormat.format(
							Messages.AbstractImporterExporter_proxySettingDetailPattern, EcoreUtil.getURI(setting
									.getEObject()), setting.getEStructuralFeature())).append(
											System.lineSeparator());
				}
			}

			throw new CoreException(
					new Status(IStatus.ERROR, "fr.brarivan.dsl.viewpoint.collab", message.toString())); //$NON-NLS-1$
		}
	}

	/**
	 * <p>
	 * Update the uri of the images used by the Diagrams to the corresponding image in the project. Upload
	 * the image in the repository.
	 * </p>
	 * 
	 * @param resourcesUsedAsTargets
	 *            Resources used to define importable resources.
	 * @param projectNameReplacement
	 *            Replacement mappings for project names, may be <code>null</code>
	 * @param imagePaths
	 *            Paths of images that should be added with the sync
	 * @param shouldOverrideImages
	 *            Defines if images should be overridden
	 */
	protected abstract void updateImagePathsAndUploadImages(Set<Resource> resourcesUsedAsTargets,
			Map<String, String> projectNameReplacement, List<String> imagePaths, boolean shouldOverrideImages);

	/**
	 * <p>
	 * Computes and returns only representations resources among previously copied resources. They are in
	 * the same order than when copied.
	 * </p>
	 *
	 * @param resourcesUsedAsTargets
	 *            resources to filter
	 * @return filtered resources
	 */
	protected Set<Resource> getRepresentationsResources(final Set<Resource> resourcesUsedAsTargets) {
		// A LinkedHashSet keeps the targets in copy order, as the contract of this method
		// promises.
		final Set<Resource> representationsResources = new LinkedHashSet<>();
		for (final Resource resourceUsedAsTarget : resourcesUsedAsTargets) {
			if (new ResourceQuery(resourceUsedAsTarget).isRepresentationsResource()) {
				representationsResources.add(resourceUsedAsTarget);
			}
		}
		return representationsResources;
	}

	/**
	 * <p>
	 * Computes all necessary root objects from the selected resources to copy objects. The
	 * representations (DRepresentationDescriptor.getDRepresentation()) are included. Elements controlled
	 * by EMF are not included.
	 * </p>
	 *
	 * @param allRootsToCopy
	 *            All elements to copy will be added to this set
	 * @param resourcesUsedAsSources
	 *            the resources whose roots are collected
	 */
	protected void computeRootObjectsToCopy(final Set<EObject> allRootsToCopy,
			final Collection<Resource> resourcesUsedAsSources) {
		for (final Resource resource : resourcesUsedAsSources) {
			for (final EObject eObject : resource.getContents()) {
				// A controlled root is skipped because its container in another resource is copied
				// with its whole containment tree, so adding it here would copy it a second time.
				if (!AdapterFactoryEditingDomain.isControlled(eObject)) {
					allRootsToCopy.add(eObject);
				}
			}
		}
	}

	/**
	 * <p>
	 * Hooks for additional source resources.
	 * </p>
	 * <p>
	 * Add additional roots objects into {@code allRootsToCopy}
	 * </p>
	 *
	 * @param sourceResourceSet
	 *            all source resources
	 *
	 * @param allRootsToCopy
	 *            roots objects list to copy
	 *
	 * @param resourcesUsedAsSources
	 *            the set of resources to fill
	 */
	protected abstract void findAdditionalResourcesFromResourceSet(ResourceSet sourceResourceSet,
			Set<EObject> allRootsToCopy, Collection<Resource> resourcesUsedAsSources);

	/**
	 * <p>
	 * Method used to add additional EMF controlled source objects.
	 * </p>
	 * <p>
	 * It adds the resources of EMF controlled objects to {@code resourcesUsedAsSources}.
	 * </p>
	 *
	 * @param sourceResourceSet
	 *            all source resources
	 * @param allRootsToCopy
	 *            roots objects list to copy
	 * @param resourcesUsedAsSources
	 *            the set of resources to fill
	 */
	protected void findAdditionalResourcesFromControl(final ResourceSet sourceResourceSet,
			final Set<EObject> allRootsToCopy, final Collection<Resource> resourcesUsedAsSources) {
		// Iterates a snapshot of the resources, because walking the containment trees can load
		// more resources into the set.
		for (final Resource resource : new ArrayList<>(sourceResourceSet.getResources())) {
			for (final EObject rootObject : resource.getContents()) {
				final TreeIterator<EObject> eAllContents = rootObject.eAllContents();
				while (eAllContents.hasNext()) {
					final EObject currentObject = eAllContents.next();
					if (AdapterFactoryEditingDomain.isControlled(currentObject)) {
						// The resource of every controlled object becomes a source. The caller
						// passes a set, so a resource reached twice is added once.
						resourcesUsedAsSources.add(currentObject.eResource());
					}
				}
			}
		}
	}

	/**
	 * Post-process end of export.
	 *
	 * @param resourcesUsedAsTargets
	 *            resources used as copy targets
	 * @param repositoryManager
	 *            The Remote repository manager
	 * @param resourcesUsedAsSources
	 *            resources Used as sources
	 * @param initial2copied
	 *            the map between source elements and their copies
	 * @param replaceExistingOnes
	 *            should we erase existing resource?
	 * @param monitor
	 *            Progress Monitor
	 * @throws CommitException
	 *             Thrown when a resource fail to be commited
	 */
	protected void completeProcess(final Set<Resource> resourcesUsedAsTargets,
			final CDORepositoryManager repositoryManager, final Set<Resource> resourcesUsedAsSources,
			final Map<EObject, EObject> initial2copied, final boolean replaceExistingOnes,
			final IProgressMonitor monitor) throws CommitException {
		// The base version only resets the target paths to an empty set, and that set is what
		// execute returns.
		pathsOfResourcesUsedAsTargets = new LinkedHashSet<>();
	}

	/**
	 * <p>
	 * Creates the list of resources to export in the repository. This list contains all necessary resources
	 * imported from the synchronized projects, and the corresponding resource into the repository if it
	 * exists and must be updated.
	 * </p>
	 *
	 * @param resourcesUsedAsSources
	 *            Resources from the local file system
	 * @param resourceToContent
	 *            Empty <code>Map<Resource, List<EObject>></code>. Will be completed by the method.
	 * @param resourcesUsedAsTargets
	 *            Empty <code>Set<Resource></code>. Will be completed by the method.
	 * @param replaceExistingOnes
	 *            Erase existing resource.
	 * @param repositoryManager
	 *            The Remote repository manager
	 * @param projectNameReplacement
	 *            Replacement mappings for project names, may be <code>null</code>
	 * @param sourceResourceURI2TargetOnesMap
	 *            map of source resources URI to target resource URI
	 * @throws RepositoryConnectionException
	 *             Thrown when the repository is not found
	 * @throws CoreException
	 *             in case of problem while creating the target resources
	 */
	protected abstract void createResourceUsedAsTargets(Collection<Resource> resourcesUsedAsSources,
			Map<Resource, List<EObject>> resourceToContent, Set<Resource> resourcesUsedAsTargets,
			boolean replaceExistingOnes, CDORepositoryManager repositoryManager,
			Map<String, String> projectNameReplacement,
			Map<URI, URI> sourceResourceURI2TargetOnesMap) throws RepositoryConnectionException, CoreException;

	/**
	 * <p>
	 * Load the resources to be synchronized thanks to their URI.
	 * </p>
	 *
	 * @param resourceURIs
	 *            URIs of resources to synchronize
	 * @param repositoryManager
	 *            The Remote repository manager
	 * @param sourceResourceSet
	 *            Load resources into this set
	 * @param resourcesUsedAsSources
	 *            resources Used as sources added to the resource set
	 * @param monitor
	 *            Progress Monitor
	 * @throws RepositoryConnectionException
	 *             Thrown when the repository is not found
	 * @throws CoreException
	 *             example: resource is read only
	 */
	protected void loadResourcesUsedAsSources(final Set<URI> resourceURIs,
			final CDORepositoryManager repositoryManager, final ResourceSet sourceResourceSet,
			final Collection<Resource> resourcesUsedAsSources, final IProgressMonitor monitor)
			throws RepositoryConnectionException, CoreException {
		try {
			monitor.beginTask(Messages.AbstractImporterExporter_loadSourceResourcesTaskName,
					resourceURIs.size());
			for (final URI resourceURI : resourceURIs) {
				// Each URI gets one tick, and attaching the monitor to the resource set lets the
				// load report into that tick.
				ResourceSetUtil.setProgressMonitor(sourceResourceSet, new SubProgressMonitor(monitor, 1));
				final Resource resource = getResourceUsedAsSourceOne(sourceResourceSet, resourceURI,
						repositoryManager);
				resourcesUsedAsSources.add(resource);

				final EList<EObject> contents = resource.getContents();
				// References are followed only when the first root is a DAnalysis. Other resources
				// are added alone.
				if (!contents.isEmpty() && contents.get(0) instanceof DAnalysis) {
					final DAnalysis dAnalysis = (DAnalysis) contents.get(0);
					lookForModelsAndReferencedAnalysis(dAnalysis, sourceResourceSet, resourcesUsedAsSources,
							repositoryManager);
				}
			}
		} finally {
			monitor.done();
		}
	}

	private void lookForModelsAndReferencedAnalysis(final DAnalysis dAnalysis,
			final ResourceSet sourceResourceSet, final Collection<Resource> resourcesUsedAsSources,
			final CDORepositoryManager repositoryManager) {
		for (final EObject model : dAnalysis.getModels()) {
			final Resource modelResource = model.eResource();
			// Only models stored in repository resources are fetched again as sources.
			if (modelResource instanceof CDOResource) {
				resourcesUsedAsSources.add(getResourceUsedAsSourceOne(sourceResourceSet,
						modelResource.getURI(), repositoryManager));
			}
		}
		// The resource of every referenced analysis is loaded as a source before its own models
		// and references are followed.
		for (final DAnalysis referencedAnalysis : dAnalysis.getReferencedAnalysis()) {
			final Resource subAird = referencedAnalysis.eResource();
			resourcesUsedAsSources
					.add(getResourceUsedAsSourceOne(sourceResourceSet, subAird.getURI(), repositoryManager));
			// This walks nested referenced analyses depth first and adds each of their resources.
			lookForModelsAndReferencedAnalysis(referencedAnalysis, sourceResourceSet, resourcesUsedAsSources,
					repositoryManager);
		}
	}

	/**
	 * Retrieve the resource used as source.
	 *
	 * @param sourceResourceSet
	 *            Load resources into this set
	 * @param uri
	 *            URI of resource to synchronize
	 * @param repositoryManager
	 *            The Remote repository manager
	 * @return the resource loaded
	 * @throws RepositoryConnectionException
	 *             in case of problem
	 */
	protected abstract Resource getResourceUsedAsSourceOne(ResourceSet sourceResourceSet, URI uri,
			CDORepositoryManager repositoryManager) throws RepositoryConnectionException;

	/**
	 * Checks if the input {@link EObject eObject} is hierarchically contained in a {@link EStructuralFeature
	 * feature} that is marked as transient. Contained means through the {@link EObject#eContainer()} method,
	 * not through cross references for instance.
	 *
	 * @param eObject
	 *            the {@link EObject eObject} to test
	 * @return <code>true</code> iff any parent is contained through a structural feature marked as
	 *         transient, <code>false</code> otherwise
	 */
	boolean isContainedThroughTransientFeature(final EObject eObject) {
		// The object's own containing feature is checked too, so an object held directly by a
		// transient feature gives true. A resource root gives false.
		EObject current = eObject;
		while (current.eContainer() != null) {
			if (current.eContainingFeature().isTransient()) {
				return true;
			}
			current = current.eContainer();
		}
		return false;
	}

	/**
	 * <p>
	 * Update Target Resource Descriptors. Must be done after handling of resources, as we require both
	 * source and target representations.
	 * </p>
	 *
	 * @param resourcesUsedAsSources
	 *            all source resources
	 * @param initial2copied
	 *            the map between source elements and their copies
	 * @param sourceResourceURI2TargetOnesMap
	 *            map of source resources URI to target resource URI
	 */
	protected void updateTargetResourceDescriptors(final Set<Resource> resourcesUsedAsSources,
			final Map<EObject, EObject> initial2copied, final Map<URI, URI> sourceResourceURI2TargetOnesMap) {

		// Handle representations of source diagrams, tables, trees
		final Set<Resource> representationsResources = getRepresentationsResources(resourcesUsedAsSources);

		for (final Resource sourceRepResource : representationsResources) {

			for (final EObject eObjectSource : sourceRepResource.getContents()) {

				if (eObjectSource instanceof DAnalysis) {
					final DAnalysis sourceDAnalysis = (DAnalysis) eObjectSource;
					final DAnalysis targetDAnalysis = (DAnalysis) initial2copied.get(sourceDAnalysis);
					// create the list of target SemanticResources
					// Look up all source SemanticResources in projects. Filter later, to keep their order
					final Collection<ResourceDescriptor> sourceSemanticResourceDescriptors = new ArrayList<>(
							sourceDAnalysis.getSemanticResources());
					// Replace source resource URIs with target URIs
					final Collection<ResourceDescriptor> targetSemanticResourceDescriptors = new ArrayList<>();
					for (final ResourceDescriptor sourceSemanticResourceDescriptor : sourceSemanticResourceDescriptors) {
						final URI sourceSemanticResourceURI = sourceSemanticResourceDescriptor
								.getResourceURI();
						final URI targetSemanticResourceURI = sourceResourceURI2TargetOnesMap
								.get(sourceSemanticResourceURI);
						// A semantic resource with a mapped target gets the target URI. Without a
						// mapping, the source URI is kept only while that resource still exists,
						// and otherwise the descriptor is dropped. The original order is
						// preserved.
						if (targetSemanticResourceURI != null) {
							targetSemanticResourceDescriptors
									.add(new ResourceDescriptor(targetSemanticResourceURI));
						} else {
							if (sourceRepResource.getResourceSet().getURIConverter()
									.exists(sourceSemanticResourceURI, null)) {
								// keep the source URI when the resource still exists
								targetSemanticResourceDescriptors
										.add(new ResourceDescriptor(sourceSemanticResourceURI));
							}
						}
					}
					// Now replace the list in the target
					targetDAnalysis.getSemanticResources().clear();
					targetDAnalysis.getSemanticResources().addAll(targetSemanticResourceDescriptors);

					// Update the repdesc
					sourceDAnalysis.getOwnedViews().stream()
							.flatMap(dView -> dView.getOwnedRepresentationDescriptors().stream())
							.forEach(repDescSource -> {
								final DRepresentationDescriptor repDescTarget = (DRepresentationDescriptor) initial2copied
										.get(repDescSource);
								// Only loaded representations are handled, so unloaded ones are
								// not loaded here just to be redirected.
								if (repDescSource.isLoadedRepresentation()) {
									final DRepresentation repTarget = (DRepresentation) initial2copied
											.get(repDescSource.getRepresentation());
									// The copy must already be attached to a resource, either
									// through fillResources or through the move done by
									// updateRepresentationTargetResources.
									if (repTarget != null && repTarget.eResource() != null) {
										// point the target descriptor to the copied representation
										repDescTarget.updateRepresentation(repTarget);
									}
								}
							});
				}
			}
		}
	}

	/**
	 * <p>
	 * Computes the list of all imported resources and tells which ones are not in the owning repository.
	 * </p>
	 *
	 * @param resourcesUsedAsSources
	 *            all source resources
	 * @param projectNameReplacement
	 *            Replacement mappings for project names, may be <code>null</code>
	 */
	protected abstract void computeNotExportedImportedResources(Set<Resource> resourcesUsedAsSources,
			Map<String, String> projectNameReplacement);

	/**
	 * <p>
	 * Checks if resource candidate file path is valid or not.
	 * </p>
	 *
	 * @param resourcePath
	 *            resource file path to check
	 * @return <code>true</code> if resource is valid
	 */
	protected boolean isCandidateResource(final String resourcePath) {
		for (final String fileExtension : new String[] {
				"aird", //$NON-NLS-1$
				"srm", }) { //$NON-NLS-1$
			// Matching is on the raw, case-sensitive suffix of the path, so "x.AIRD" is rejected.
			if (resourcePath.endsWith(fileExtension)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get all imported exported resources for one status.
	 *
	 * @param status
	 *            expected status
	 * @return Path of resources by expected status
	 */
	public Set<String> getResourcesPathByStatus(final ImportExportResourceStatus status) {
		// Returns a new set on each call, which is empty when no path has the given status.
		return importedExportedResourcesPath.entrySet().stream().filter(e -> status.equals(e.getValue()))
				.map(Entry::getKey).collect(Collectors.toSet());
	}

	/**
	 * Sets the commitComment used in the abstract exporter.
	 *
	 * @param commitComment
	 *            The commitComment to use into the export
	 */
	public void setCommitComment(final String commitComment) {
		this.commitComment = commitComment;
	}

}
