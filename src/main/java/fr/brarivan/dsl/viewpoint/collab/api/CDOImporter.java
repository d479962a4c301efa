package fr.brarivan.dsl.viewpoint.collab.api;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.api.image.RemoteImageRegistryService;
import fr.brarivan.dsl.viewpoint.collab.api.preferences.CDOSiriusPreferenceKeys;
import fr.brarivan.dsl.viewpoint.collab.internal.RepresentationResourceCleanerHelper;
import fr.brarivan.dsl.viewpoint.collab.internal.lock.CDOLockManagerImpl;
import fr.brarivan.dsl.viewpoint.collab.internal.stream.CollabStreamUtil;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.CDOState;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.eresource.CDOResourceFolder;
import org.eclipse.emf.cdo.net4j.CDONet4jSession;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CommitException;
import org.eclipse.emf.common.command.AbstractCommand;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.sirius.business.api.image.RichTextAttributeRegistry;
import org.eclipse.sirius.business.api.query.ResourceQuery;
import org.eclipse.sirius.common.tools.api.editing.EditingDomainFactoryService;
import org.eclipse.sirius.common.tools.api.resource.ImageFileFormat;
import org.eclipse.sirius.common.tools.api.util.CommandStackUtil;
import org.eclipse.sirius.common.tools.api.util.StringUtil;
import org.eclipse.sirius.diagram.DiagramPackage;
import org.eclipse.sirius.diagram.WorkspaceImage;
import org.eclipse.sirius.ecore.extender.business.api.permission.exception.LockedInstanceException;

/**
 * Class providing services for importing local models, with their associated representations, into a remote repository for real-time collaboration.
 */
public class CDOImporter extends AbstractImporterExporter {

	/**
	 * The editing domain required for model semantic modifications.
	 */
	protected TransactionalEditingDomain transactionalEditingDomain;

	/**
	 * Flag indicating whether or not the {@link #transactionalEditingDomain} should be disposed at the end of the export. Use value
	 * <code>false</code> to prevent its disposal.
	 */
	private boolean disposeEditingDomainAtEnd = true;

	public CDOImporter() {
		super();
	}

	/**
	 * Setter on the flag indicating whether or not the {@link #transactionalEditingDomain} should be disposed at the end of the export. Use value
	 * <code>false</code> to prevent its disposal.
	 * 
	 * @param disposeAtEnd
	 *            the flag indicating whether or not the {@link #transactionalEditingDomain} should be disposed at the end of the export
	 */
	public void setDisposeEditingDomainAtEnd(boolean disposeAtEnd) {
		disposeEditingDomainAtEnd = disposeAtEnd;
	}

	/**
	 * Creates a new importer using the editing domain of the resource set of the given transaction.
	 * 
	 * @param transaction
	 *            the transaction to use
	 */
	public CDOImporter(CDOTransaction transaction) {
		super(transaction);
		this.transactionalEditingDomain = EditingDomainFactoryService.INSTANCE
				.getEditingDomainFactory().getEditingDomain(
						transaction.getResourceSet());
		// The view belongs to the caller, so it is kept open after the import.
		keepCDOTransactionOpen = true;
	}

	@Override
	protected void completeProcess(Set<Resource> resourcesUsedAsTargets,
			CDORepositoryManager repositoryManager,
			Set<Resource> resourcesUsedAsSources,
			Map<EObject, EObject> initial2copied, boolean replaceExistingOnes,
			IProgressMonitor monitor) throws CommitException {
		try {
			monitor.beginTask(
					Messages.CDOImporter_remoteResouceExportCompletionTaskName,
					5);
			super.completeProcess(resourcesUsedAsTargets, repositoryManager,
					resourcesUsedAsSources, initial2copied, replaceExistingOnes,
					new SubProgressMonitor(monitor, 1));
			CDOSession cdoSession = this.cdoTransaction.getSession();
			if (cdoSession instanceof CDONet4jSession) {
				CDONet4jSession cdoNet4jSession = (CDONet4jSession) cdoSession;
				int size = initial2copied.size();
				// The commit timeout is raised to the number of copied objects, never lowered. For
				// example, 50000 copied objects with a timeout of 30 give a timeout of 50000, so
				// large imports are not cut off by the default value. Other session types keep
				// their own timeout.
				if (size > cdoNet4jSession.options().getCommitTimeout()) {
					cdoNet4jSession.options().setCommitTimeout(size);
				}
			}
			monitor.subTask(Messages.CDOImporter_resourcesCommitTaskName);
			cdoTransaction.setCommitComment(commitComment);
			// The commit takes 4 of the 5 monitor units, because it is the costly step. Target
			// paths are recorded only after a successful commit, so a CommitException leaves
			// pathsOfResourcesUsedAsTargets untouched.
			cdoTransaction.commit(new SubProgressMonitor(monitor, 4));
			for (Resource createdResource : resourcesUsedAsTargets) {
				if (createdResource instanceof CDOResource) {
					pathsOfResourcesUsedAsTargets
							.add(((CDOResource) createdResource).getPath());
				}
			}
		} finally {
			monitor.done();
		}
	}

	@Override
	protected void computeNotExportedImportedResources(
			Set<Resource> resourcesUsedAsSources,
			Map<String, String> projectNameReplacement) {
		Set<IProject> projectsImportedResources = new HashSet<IProject>();
		Set<String> allExistingResourcesToImport = new HashSet<String>();
		for (Resource resource : resourcesUsedAsSources) {
			URI resourceUri = resource.getURI();
			if (resourceUri.isPlatformResource() && resourceUri.segmentCount() > 1) {
				String projectName = URI.decode(resourceUri.segment(1).toString());
				IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
				if (project != null && !projectsImportedResources.contains(project)) {
					projectsImportedResources.add(project);
					try {
						// Each project is scanned only once, even when several of its resources
						// are sources. A CoreException (for example, a closed project) just leaves
						// that project's files out of the candidate list.
						getAllResourcesToImport(project.members(), allExistingResourcesToImport);
					} catch (CoreException e) {
						// Nothing to do
					}
				}
			}
		}
		for (String resourceToImportPath : allExistingResourcesToImport) {
			// Only files not yet given a status are added. The lookup uses the path as listed,
			// while the key that is stored is decoded again.
			if (importedExportedResourcesPath.get(resourceToImportPath) == null && isCandidateResource(resourceToImportPath)) {
				importedExportedResourcesPath.put(URI.decode(resourceToImportPath), ImportExportResourceStatus.NON_DISCOVERED_CANDIDATE);
			}
		}
	}

	private void getAllResourcesToImport(IResource[] members, Set<String> allResourcesToImport) {
		for (IResource member : members) {
			if (member instanceof IFile) {
				allResourcesToImport.add(URI.decode(member.getFullPath().toString()));
			} else if (member instanceof IContainer) {
				try {
					this.getAllResourcesToImport(((IContainer)member).members(), allResourcesToImport);
				} catch (CoreException e) {
					// Nothing to do
				}
			}
		}
	}

	@Override
	protected void createResourceUsedAsTargets(
			Collection<Resource> resourcesUsedAsSources,
			Map<Resource, List<EObject>> resourceToContent,
			Set<Resource> resourcesUsedAsTargets, boolean replaceExistingOnes,
			CDORepositoryManager repositoryManager,
			Map<String, String> nameMappings,
			Map<URI, URI> sourceResourceURI2TargetOnesMap)
					throws RepositoryConnectionException {

		// No CDO transaction yet...
		if (this.cdoTransaction == null) {
			// ...We now create a dedicated CDO transaction so that it can be committed in case of any
			// modification.
			this.cdoTransaction = repositoryManager
					.getOrCreateTransaction(transactionalEditingDomain.getResourceSet());
		}
		for (Resource localResource : resourcesUsedAsSources) {
			String resourcePath = getCDOPathFromLocalResourceURI(localResource.getURI(), nameMappings);
			// An empty path means the URI is neither a platform nor a file URI, unless a mapping
			// says otherwise. Such resources get no target and are skipped, so they do not appear
			// in resourceToContent.
			if (!"".equals(resourcePath)) {
				// Will only create the resource on the server if it does not exist yet.
				CDOResource cdoResource = this.handleExistingResource(resourcePath, replaceExistingOnes);
				resourceToContent.put(cdoResource, localResource.getContents());
				resourcesUsedAsTargets.add(cdoResource);
				sourceResourceURI2TargetOnesMap.put(localResource.getURI(), cdoResource.getURI());
			}
		}
	}

	protected void createEditingDomain() {
		if (this.transactionalEditingDomain == null) {
			this.transactionalEditingDomain = EditingDomainFactoryService.INSTANCE
					.getEditingDomainFactory().createEditingDomain(new ResourceSetImpl());
		}
	}

	/**
	 * Handle a {@link CDOResource} situated at a given path. If it does not exists, it is created. Otherwise, it will be tooled out depending on the fact
	 * that it should be overridden or not.
	 * 
	 * @param encodedCdoResourcePath
	 *            path of the {@link CDOResource}
	 * @param replaceExistingOnes
	 *            flag indicating whether or not the existing {@link CDOResource} should be replaced or not
	 * @return the handled {@link CDOResource}
	 */
	protected CDOResource handleExistingResource(final String encodedCdoResourcePath,
			final boolean replaceExistingOnes) {
		RecordingCommand handleExistingResourceCmd = new RecordingCommand(this.transactionalEditingDomain) {

			private CDOResource cdoResource;

			@Override
			protected void doExecute() {
				// Load the CDO resource. If it does not exist, it will freshly be created
				boolean cdoResourceExists = CDOImporter.this.cdoTransaction.hasResource(encodedCdoResourcePath);
				if (cdoResourceExists) {
					this.cdoResource = CDOImporter.this.overrideExistingResource(encodedCdoResourcePath,
							replaceExistingOnes);
				} else {
					this.cdoResource = CDOImporter.this.cdoTransaction.getOrCreateResource(encodedCdoResourcePath);
					if (cdoResource != null) {
						CDOImporter.this.importedExportedResourcesPath.put(
								URI.decode(cdoResource.getURI().path()),
								ImportExportResourceStatus.IMPORTED_TO_SERVER);
					}
				}
			}

			@Override
			public Collection<?> getResult() {
				return Collections.singleton(this.cdoResource);
			}
		};

		this.transactionalEditingDomain.getCommandStack().execute(handleExistingResourceCmd);
		CDOResource result = null;
		if (!handleExistingResourceCmd.getResult().isEmpty()) {
			Object next = handleExistingResourceCmd.getResult().iterator().next();
			if (next instanceof CDOResource) {
				result = (CDOResource)next;
				// A resource that is still TRANSIENT after getOrCreateResource was never attached
				// to the view, which happens when its parent folder is locked. Continuing would
				// commit nothing for it, so the import is cancelled and the folder is named in the
				// message.
				if (result.cdoState() == CDOState.TRANSIENT) {
					throw new OperationCanceledException(MessageFormat.format(
							Messages.CDOImporter_overridenResourceParentLockedErrorPattern, result.getFolder()));
				}
				// The container must be checked too. Clearing or creating a resource changes its
				// container, and a lock held by another user would make the commit fail only at
				// the very end.
				if (CDOLockManagerImpl.INSTANCE.isLockedByOthers(result.eContainer())) {
					// Won't be able to commit the deletion of this resource. Stop procedure right now before doing anything useless.
					throw new LockedInstanceException(result.eContainer());
				}
			}
		}
		return result;
	}

	/**
	 * Tool out the {@link CDOResource} at <code>cdoResourcePath</code>. <br/>
	 * if <code>replaceExistingOne</code> is <code>true</code>:
	 * <ul>
	 * <li>the {@link CDOResource} situated at <code>cdoResourcePath</code> is retrieved.</li>
	 * <li>its {@link CDOResource#getContents() content} is cleared;</li>
	 * <li>the {@link CDOResource} is returned.</li>
	 * </ul>
	 * else:
	 * <ul>
	 * <li>an {@link IllegalStateException} is thrown.</li>
	 * </ul>
	 * 
	 * @param encodedCdoResourcePath
	 *            path designating the {@link CDOResource} to tool out.
	 * @param replaceExistingOne
	 *            flag indicating whether or not the existing {@link CDOResource} should be replace.
	 * @return the cleared {@link CDOResource}
	 */
	protected CDOResource overrideExistingResource(String encodedCdoResourcePath, boolean replaceExistingOne) {
		if (replaceExistingOne) {
			CDOResource cdoResource = this.cdoTransaction.getOrCreateResource(encodedCdoResourcePath);
			// The existing contents are cleared inside the same EMF transaction, so the new
			// content replaces the old in a single commit instead of being merged with it.
			cdoResource.getContents().clear();
			this.importedExportedResourcesPath.put(URI.decode(cdoResource.getURI().path()), ImportExportResourceStatus.OVERRIDDEN_IMPORTED_TO_SERVER);
			return cdoResource;
		}
		// The NOT_OVERRIDDEN status is recorded before the throw, so the caller's report still
		// lists the refused resource.
		importedExportedResourcesPath.put(URI.decode(encodedCdoResourcePath), ImportExportResourceStatus.NOT_OVERRIDDEN);
		throw new IllegalStateException(MessageFormat.format(Messages.CDOImporter_alreadyExistingResourceErrorPattern,
				URI.decode(encodedCdoResourcePath)));
	}

	/**
	 * Get the cdo path of the resource corresponding to the sourceResourceSet resourceURI. The key is the resourceURI toString and value is the cdo path.
	 * 
	 * @param localResourceURI
	 * @param nameMappings
	 * @return the cdo path of the resource
	 */
	protected String getCDOPathFromLocalResourceURI(URI localResourceURI, Map<String, String> nameMappings) {
		String cdoPath = "";
		if(nameMappings.containsKey(localResourceURI.toString())) {
			cdoPath = nameMappings.get(localResourceURI.toString());
		} else {
			cdoPath = getCDOPathFromLocalResourceURI(localResourceURI);
		}
		return cdoPath;
	}

	public static String getCDOPathFromLocalResourceURI(URI localResourceURI) {
		String cdoPath = "";
		if (localResourceURI.isPlatformResource() || localResourceURI.isPlatformPlugin()) {
			cdoPath= localResourceURI.toPlatformString(false);
		} else if (localResourceURI.isFile()) {
			// Current workspace must not necessarily be involved. We should
			// therefore ignore the tree on top of the model root directory.
			// In a classical Resource notation, use only
			// 'relativeFolderAndFileName'
			// <--------------------------------------->
			// platform:/.../anyFolder/whateverFolder/relativeFolderAndFileName
			// project/relativeFolderAndFileName
			// <----------------------------->
			IPath path = new Path(localResourceURI.path());
			int segmentCount = path.segmentCount();
			int segmentKept = 2;
			// Keeps only the last two segments of a file path as the repository path, for example
			// "/home/u/ws/proj/model/a.aird" becomes "model/a.aird". With a single segment,
			// removeFirstSegments gets a negative count, so the path is assumed to hold at least
			// two segments.
			path = path.removeFirstSegments(segmentCount - segmentKept);
			return path.setDevice(null).toString();
		}
		return cdoPath;
	}

	@Override
	protected Resource getResourceUsedAsSourceOne(ResourceSet sourceResourceSet,
			URI resourceURI, CDORepositoryManager repositoryManager)
					throws RepositoryConnectionException {
		return sourceResourceSet.getResource(resourceURI, true);
	}

	/**
	 * Imports the given local files into the repository.
	 * 
	 * @param urisOfLocalFilesToImport
	 *            URI of resources to import.
	 * @param repositoryManager
	 *            the repository manager to use
	 * @param replaceExistingCDOResources
	 *            Flag indicating whether or not a resource should override an existing one. If <code>true</code> and if the target resource to be written
	 *            yet exists on the remote side, <b>it totally erases it</b> and rewrites it with local-one ! Use with caution.
	 * @param exportImages
	 *            flag indicating whether or not the used images should be exported
	 * @param imagePaths
	 *            the paths of images to export to the repository in addition to used ones.
	 * @param overriddeImage
	 *            flag indicating whether or not existing images on the repository should be overridden
	 * @param projectNameReplacement
	 *            mapping of project names to replace
	 * @param monitor
	 *            a progress monitor
	 * @return the result of the import
	 * @throws RepositoryConnectionException
	 * @throws CommitException
	 * @throws CoreException
	 */
	@SuppressWarnings("restriction")
	public Set<String> importLocalFilesIntoRepository(java.util.Set<URI> urisOfLocalFilesToImport,
			CDORepositoryManager repositoryManager, boolean replaceExistingCDOResources,
			boolean exportImages, List<String> imagePaths, boolean overriddeImage,
			Map<String, String> projectNameReplacement, IProgressMonitor monitor)
					throws RepositoryConnectionException, CommitException, CoreException {
		currentExportImageMode = exportImages ? ImportExportImageMode.USED : ImportExportImageMode.NONE;
		// If execute throws, the exception propagates. The empty set is returned only when execute
		// itself returns nothing.
		Set<String> result = Collections.emptySet();
		try {
			monitor.beginTask(Messages.CDOImporter_localResourceExportTaskName, 1);
			result = execute(urisOfLocalFilesToImport, repositoryManager, replaceExistingCDOResources,
					imagePaths, overriddeImage, projectNameReplacement, new SubProgressMonitor(monitor, 1));
		} finally {
			monitor.done();
		}
		return result;
	}

	/**
	 * Imports the given local files into the repository, without exporting images.
	 * 
	 * @param urisOfLocalFilesToImport
	 *            URI of resources to import.
	 * @param repositoryManager
	 *            the repository manager to use
	 * @param replaceExistingCDOResources
	 *            Flag indicating whether or not a resource should override an existing one. If <code>true</code> and if the target resource to be written
	 *            yet exists on the remote side, <b>it totally erases it</b> and rewrites it with local-one ! Use with caution.
	 * @param projectNameReplacement
	 *            mapping of project names to replace
	 * @param monitor
	 *            a progress monitor
	 * @return the result of the import
	 * @throws RepositoryConnectionException
	 * @throws CommitException
	 * @throws CoreException
	 */
	@SuppressWarnings("restriction")
	public Set<String> importLocalFilesIntoRepository(java.util.Set<URI> urisOfLocalFilesToImport,
			CDORepositoryManager repositoryManager, boolean replaceExistingCDOResources,
			Map<String, String> projectNameReplacement, IProgressMonitor monitor)
					throws RepositoryConnectionException, CommitException, CoreException {
		return this.importLocalFilesIntoRepository(urisOfLocalFilesToImport, repositoryManager, replaceExistingCDOResources,
				false, Collections.emptyList(), false, projectNameReplacement, monitor);
	}

	@Override
	protected Map<EObject, EObject> fillResources(
			final Map<Resource, List<EObject>> resourceToContent,
			final Set<EObject> allRootsToCopy,
			final Set<Resource> resourcesUsedAsTargets,
			final IProgressMonitor monitor) {
		// Filling runs in a recording command because the target CDO resources belong to the
		// transactional editing domain, and changing them outside a write transaction is refused.
		AbstractCommand fillResourcesCmd = new RecordingCommand(this.transactionalEditingDomain) {

			private Map<EObject, EObject> result;

			@Override
			protected void doExecute() {
				this.result = CDOImporter.this.fillResourcesInTedContext(resourceToContent, allRootsToCopy,
						resourcesUsedAsTargets, monitor);
			}

			@Override
			public Collection<?> getResult() {
				return Collections.singleton(this.result);
			}
		};
		this.transactionalEditingDomain.getCommandStack().execute(fillResourcesCmd);
		Map<EObject, EObject> result = null;
		if (!fillResourcesCmd.getResult().isEmpty()) {
			Object next = fillResourcesCmd.getResult().iterator().next();
			if (next instanceof Map<?, ?>) {
				result = (Map<EObject, EObject>)next;
			}
		}

		return result;
	}

	/**
	 * This method must be called in an EMF Transaction.
	 * 
	 * @param resourceToContent
	 * @param allRootsToCopy
	 * @param resourcesUsedAsTargets
	 * @param monitor
	 */
	protected Map<EObject, EObject> fillResourcesInTedContext(
			Map<Resource, List<EObject>> resourceToContent,
			Set<EObject> allRootsToCopy,
			Set<Resource> resourcesUsedAsTargets,
			final IProgressMonitor monitor) {
		return super.fillResources(resourceToContent, allRootsToCopy,
				resourcesUsedAsTargets, monitor);
	}

	/**
	 * Keep only additional resources whose {@link URI}s are {@link URI#isPlatformResource platform resources}.
	 */
	@Override
	protected void findAdditionalResourcesFromResourceSet(
			ResourceSet sourceResourceSet,
			Set<EObject> allRootsToCopy,
			Collection<Resource> resourcesUsedAsSources) {
		for (Resource resource : sourceResourceSet.getResources()) {
			if (resource.getURI().isPlatformResource()) {
				resourcesUsedAsSources.add(resource);
			}
		}
	}

	@Override
	protected void updateImagePathsAndUploadImages(Set<Resource> resourcesUsedAsTargets,
			Map<String, String> projectNameReplacement, List<String> imagePaths, boolean overrideImages) {
		this.transactionalEditingDomain.getCommandStack().execute(new RecordingCommand(this.transactionalEditingDomain) {
			@Override
			protected void doExecute() {
				Map<String, IFile> workspaceImagesAlreadyManaged = new HashMap<String, IFile>();
				resourcesUsedAsTargets.stream().map(resource -> EcoreUtil.getAllProperContents(resource, false))
					.flatMap(CollabStreamUtil::iteratorToStream)
					.forEach(eObject -> {
						if (eObject instanceof WorkspaceImage) {
							WorkspaceImage workspaceImage = (WorkspaceImage) eObject;
							if (workspaceImage.getWorkspacePath() != null && workspaceImage.getCustomFeatures()
									.contains(DiagramPackage.Literals.WORKSPACE_IMAGE__WORKSPACE_PATH.getName())) {
								doCopyWorkspaceImageAndUpdateStyle(workspaceImagesAlreadyManaged, workspaceImage, overrideImages);
							}
						} else {
							manageRichTextAttributes(workspaceImagesAlreadyManaged, (EObject) eObject, overrideImages);
						}
					});

				for (String imagePath : imagePaths) {
					// Backslashes are normalized so that Windows-style paths match the keys used
					// by the workspace image handling.
					String pathWithSlashes = imagePath.replace("\\", "/");
					if (!workspaceImagesAlreadyManaged.containsKey(pathWithSlashes)) {
						exportImageToRepository(workspaceImagesAlreadyManaged, pathWithSlashes, overrideImages);
					}
				}
				logMessages();
			}
		});
	}

	private void manageRichTextAttributes(Map<String, IFile> workspaceImagesAlreadyManaged, EObject eObject, boolean overrideImages) {
		final Set<EAttribute> richTextAttributes = new LinkedHashSet<>(RichTextAttributeRegistry.INSTANCE.getEAttributes());
		List<EAttribute> featuresToMigrate = eObject.eClass().getEAllAttributes().stream().filter(feature -> richTextAttributes.contains(feature)).collect(Collectors.toList());
		for (EStructuralFeature attr : featuresToMigrate) {
			Object value = eObject.eGet(attr);
			if (value instanceof String) {
				String oldValueStr = (String) value;
				String newValueStr = oldValueStr;
				// Parse img src tags
				Pattern pattern = Pattern.compile("<img.*?src=\"(.*?)\".*?/>");
				Matcher matcher = pattern.matcher(oldValueStr);
				while (matcher.find()) {
					String workspacePath = matcher.group(1);
					// Sources that already use cdo:/ are only rewritten when getCorrectedImagePath
					// changes them. Other sources are always replaced by their remote cdo:/ form
					// after the upload.
					if (workspacePath.startsWith("cdo:/")) {
						String initialWorkspacePath = workspacePath.replace("cdo:/", "");
						initialWorkspacePath = URI.decode(initialWorkspacePath);
						boolean workspaceImagePathShouldBeUpdated = false;
						String correctedWorkspacePath = getCorrectedImagePath(eObject, initialWorkspacePath);
						if (!initialWorkspacePath.equals(correctedWorkspacePath)) {
							initialWorkspacePath = correctedWorkspacePath;
							workspaceImagePathShouldBeUpdated = true;
						}
						exportImageToRepository(workspaceImagesAlreadyManaged, initialWorkspacePath, overrideImages);
						if (workspaceImagePathShouldBeUpdated) {
							String remotePath = getRemotePath(workspaceImagesAlreadyManaged, initialWorkspacePath);
							String quote = "\"";
							// The replacement includes the surrounding quotes, so only whole
							// attribute values are replaced, not substrings of other paths. Every
							// occurrence of the same src in the value is replaced at once.
							newValueStr = newValueStr.replace(quote + workspacePath + quote,
									quote + remotePath + quote);
						}
					} else {
						exportImageToRepository(workspaceImagesAlreadyManaged, workspacePath, overrideImages);
						String remotePath = getRemotePath(workspaceImagesAlreadyManaged, workspacePath);
						String quote = "\"";
						newValueStr = newValueStr.replace(quote + workspacePath + quote, quote + remotePath + quote);
					}
				}
				// The value is set even when it did not change, which still happens inside the
				// recording command.
				eObject.eSet(attr, newValueStr);
			}
		}
	}

	private void logMessages() {
		String cr = System.lineSeparator();
		Set<String> notExportedImages = getResourcesPathByStatus(ImportExportResourceStatus.NOT_OVERRIDDEN).stream()
				.filter(path -> isImage(path))
				.collect(Collectors.toCollection(TreeSet::new));
		Set<String> overriddenImages = getResourcesPathByStatus(ImportExportResourceStatus.OVERRIDDEN_IMPORTED_TO_SERVER).stream()
				.filter(path -> isImage(path))
				.collect(Collectors.toCollection(TreeSet::new));
		Set<String> notFoundImages = getResourcesPathByStatus(ImportExportResourceStatus.NOT_FOUND).stream()
				.filter(path -> isImage(path))
				.collect(Collectors.toCollection(TreeSet::new));
		Set<String> tooLargeImages = getResourcesPathByStatus(ImportExportResourceStatus.INVALID_IMAGE_SIZE).stream()
				.filter(path -> isImage(path))
				.collect(Collectors.toCollection(TreeSet::new));
		if (!notExportedImages.isEmpty()) {
			String paths = notExportedImages.stream().collect(Collectors.joining(cr, cr, ""));
			CDOSiriusActivator.getDefault().getLog()
						.warn(MessageFormat.format(Messages.CDOImporter_imageNotExported, paths));
		}
		if (!overriddenImages.isEmpty()) {
			String paths = overriddenImages.stream().collect(Collectors.joining(cr, cr, ""));
			CDOSiriusActivator.getDefault().getLog()
						.warn(MessageFormat.format(Messages.CDOImporter_imageOverridden, paths));
		}
		if (!notFoundImages.isEmpty()) {
			String paths = notFoundImages.stream().collect(Collectors.joining(cr, cr, ""));
			CDOSiriusActivator.getDefault().getLog()
						.error(MessageFormat.format(Messages.CDOImporter_imageNotFoundErrorPattern, paths));
		}
		if (!tooLargeImages.isEmpty()) {
			String paths = tooLargeImages.stream().collect(Collectors.joining(cr, cr, ""));
			CDOSiriusActivator.getDefault().getLog()
						.error(MessageFormat.format(Messages.CDOImporter_imageInvalidSize, paths));
		}
	}

	private boolean isImage(String imagePath) {
		String image = imagePath.toLowerCase();
		for (ImageFileFormat imageExtension : Arrays.asList(ImageFileFormat.VALUES)) {
			String extension = imageExtension.getName().toLowerCase();
			if (image.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	private void doCopyWorkspaceImageAndUpdateStyle(final Map<String, IFile> workspaceImagesAlreadyManaged, final WorkspaceImage workspaceImage, final boolean overrideImages) {
		String workspacePath = workspaceImage.getWorkspacePath();
		if(workspacePath != null && !workspacePath.isBlank()) {
			// the workspacePath is relative to the Eclipse workspace if it is not an uri.
			boolean workspaceImagePathShouldBeUpdated = false;
			// Paths with a leading slash are uploaded neither here nor by any other path; they are
			// left unchanged.
			if (workspacePath.startsWith("/")) {
				// Paths starting with a slash are kept as is.
			} else if (workspacePath.startsWith("cdo:/")) {
				String initialWorkspacePath = workspacePath.replace("cdo:/", "");
				initialWorkspacePath = URI.decode(initialWorkspacePath);
				String correctedWorkspacePath = getCorrectedImagePath(workspaceImage, initialWorkspacePath);
				if (!initialWorkspacePath.equals(correctedWorkspacePath)) {
					initialWorkspacePath = correctedWorkspacePath;
					workspacePath = correctedWorkspacePath;
					workspaceImagePathShouldBeUpdated = true;
				}
				exportImageToRepository(workspaceImagesAlreadyManaged, initialWorkspacePath, overrideImages);
			} else {
				// Workspace path without leading slash
				exportImageToRepository(workspaceImagesAlreadyManaged, workspacePath, overrideImages);
				workspaceImagePathShouldBeUpdated = true;
			}
			if (workspaceImagePathShouldBeUpdated) {
				// This uses workspacePath, which was replaced by the corrected path in the cdo:/
				// case, so the lookup key matches the one registered by the export.
				String remotePath = getRemotePath(workspaceImagesAlreadyManaged, workspacePath);
				workspaceImage.setWorkspacePath(remotePath);
			}
		}
	}

	private String getRemotePath(final Map<String, IFile> workspaceImagesAlreadyManaged, String workspacePath) {
		IFile workspaceImageFile = workspaceImagesAlreadyManaged.get(workspacePath);
		// This assumes exportImageToRepository already registered the path. A path that was never
		// registered has no entry here and would fail with a NullPointerException. A NOT_FOUND
		// path is still registered, with its IFile handle.
		String imagePath = "cdo:/" + workspaceImageFile.getFullPath().makeRelative().toString();
		return URI.encodeFragment(imagePath, true);
	}

	private void exportImageToRepository(final Map<String, IFile> workspaceImagesAlreadyManaged, String workspacePath, final boolean overrideImages) {
		// Paths that were already handled or already found missing are skipped, so each image is
		// uploaded and reported at most once per run.
		if (!workspaceImagesAlreadyManaged.containsKey(workspacePath) && !getResourcesPathByStatus(ImportExportResourceStatus.NOT_FOUND).contains(workspacePath)) {
			final Path fullPath = new Path(workspacePath);
			final IFile workspaceImageFile = ResourcesPlugin.getWorkspace().getRoot()
					.getFile(fullPath);
			if (workspaceImageFile != null && workspaceImageFile.exists()) {
				boolean imageExistsOnRepo = RemoteImageRegistryService.INSTANCE.hasImage(workspacePath, this.cdoTransaction);
				// An upload happens when overriding is requested or when the image is not yet on
				// the repository. The size is checked before uploading, and oversize files are
				// only reported as INVALID_IMAGE_SIZE.
				if (overrideImages || !imageExistsOnRepo) {
					if (RemoteImageRegistryService.INSTANCE.isImageSizeValid(workspaceImageFile.getLocation().toFile())) {
						RemoteImageRegistryService.INSTANCE.uploadImage(workspaceImageFile, this.cdoTransaction);
						String uploadedImage = workspaceImageFile.getFullPath().toString();
						if (overrideImages && imageExistsOnRepo) {
							this.importedExportedResourcesPath.put(URI.decode(uploadedImage),
									ImportExportResourceStatus.OVERRIDDEN_IMPORTED_TO_SERVER);
						} else {
							this.importedExportedResourcesPath.put(URI.decode(uploadedImage),
									ImportExportResourceStatus.IMPORTED_TO_SERVER);
						}
					} else {
						this.importedExportedResourcesPath.put(
								URI.decode(workspaceImageFile.getFullPath().toString()),
								ImportExportResourceStatus.INVALID_IMAGE_SIZE);
					}
				} if (!overrideImages && imageExistsOnRepo) {
					this.importedExportedResourcesPath.put(URI.decode(workspaceImageFile.getFullPath().toString()),
							ImportExportResourceStatus.NOT_OVERRIDDEN);
				}
			} else {
				// The image does not exist in the workspace
				this.importedExportedResourcesPath.put(URI.decode(workspacePath),
						ImportExportResourceStatus.NOT_FOUND);
			}
			// The handle is cached even when the file does not exist, so getRemotePath can still
			// build a cdo:/ path for it.
			workspaceImagesAlreadyManaged.put(workspacePath, workspaceImageFile);
		}
	}

	@Override
	protected void flushCommandStack() {
		CommandStackUtil.flushOperations(this.transactionalEditingDomain.getCommandStack());
	}

	@Override
	protected void closeTransaction(CDORepositoryManager repositoryManager) {
		repositoryManager.closeTransaction(this.transactionalEditingDomain);
		// The transaction is closed first, whatever the flag says. The domain is disposed only
		// when this importer is allowed to do so. A domain taken from a caller's transaction
		// should be kept by setting the flag to false.
		if (this.disposeEditingDomainAtEnd && this.transactionalEditingDomain != null) {
			this.transactionalEditingDomain.dispose();
			this.transactionalEditingDomain = null;
		}
	}

	@Override
	protected CDOTransaction initializeCDOTransaction(CDORepositoryManager repositoryManager,
			ResourceSet sourceResourceSet) throws RepositoryConnectionException {
		this.createEditingDomain();
		// Target CDO transaction may already exist for the editing domain resource set.
		return repositoryManager
				.getOrCreateTransaction(transactionalEditingDomain.getResourceSet(),
						Optional.empty(),
						Collections.emptyMap());
	}

	/**
	 * Updates the target resource descriptors within a command of the {@link TransactionalEditingDomain}.
	 */
	@Override
	protected void updateTargetResourceDescriptors(final Set<Resource> resourcesUsedAsSources,
			final Map<EObject, EObject> initial2copied,
			final Map<URI, URI> sourceResourceURI2TargetOnesMap) {
		Command updateTargetSemanticResourceDescriptorsCmd = new RecordingCommand(this.transactionalEditingDomain) {

			@Override
			protected void doExecute() {
				CDOImporter.this.updateTargetSemanticResourceDescriptorsInTx(resourcesUsedAsSources, initial2copied,
						sourceResourceURI2TargetOnesMap);
			}
		};
		this.transactionalEditingDomain.getCommandStack().execute(updateTargetSemanticResourceDescriptorsCmd);
	}

	/**
	 * Executed in the {@link TransactionalEditingDomain}'s command stack.
	 * 
	 * @param resourcesUsedAsSources
	 * @param initial2copied
	 * @param sourceResourceURI2TargetOnesMap
	 */
	private void updateTargetSemanticResourceDescriptorsInTx(final Set<Resource> resourcesUsedAsSources,
			final Map<EObject, EObject> initial2copied,
			final Map<URI, URI> sourceResourceURI2TargetOnesMap) {
		super.updateTargetResourceDescriptors(resourcesUsedAsSources, initial2copied, sourceResourceURI2TargetOnesMap);
	}

	/**
	 * Updates the representation target resources within a command of the {@link TransactionalEditingDomain}.
	 * 
	 * @param resourcesUsedAsSources
	 *            the sources resources
	 * @param resourcesUsedAsTargets
	 *            the targets resources
	 * @param initial2copied
	 *            the source to targets objects map
	 */
	@Override
	protected void updateRepresentationTargetResources(final Set<Resource> resourcesUsedAsSources,
			final Set<Resource> resourcesUsedAsTargets,
			final Map<EObject, EObject> initial2copied) {
		Command updateRepresentationTargetResourcesCmd = new RecordingCommand(this.transactionalEditingDomain) {

			@Override
			protected void doExecute() {
				CDOImporter.this.doUpdateRepresentationTargetResources(resourcesUsedAsSources, resourcesUsedAsTargets,
						initial2copied);
			}

		};
		this.transactionalEditingDomain.getCommandStack().execute(updateRepresentationTargetResourcesCmd);
	}

	/**
	 * Executed in the {@link TransactionalEditingDomain}'s command stack.
	 * 
	 * @param resourcesUsedAsSources
	 * @param resourcesUsedAsTargets
	 * @param initial2copied
	 */
	private void doUpdateRepresentationTargetResources(final Set<Resource> resourcesUsedAsSources,
			final Set<Resource> resourcesUsedAsTargets, final Map<EObject, EObject> initial2copied) {
		super.updateRepresentationTargetResources(resourcesUsedAsSources, resourcesUsedAsTargets, initial2copied);

		// The ".representations" folder is created only when sharing in a separate resource is
		// forced by the system property or enabled by the preference, and only when no target is
		// an SRM resource. It is placed next to the first representations resource and never
		// duplicated.
		if ((Boolean.getBoolean("forceCreateSharedRepresentationInSeparateResource") //$NON-NLS-1$
			|| CDOSiriusActivator.getDefault().getBooleanCollabPreference(CDOSiriusPreferenceKeys.PREF_CREATE_SHARED_REP_IN_SEPARATE_RESOURCE))
			&& resourcesUsedAsTargets.stream().allMatch(res -> !new ResourceQuery(res).isSrmResource())) {
			// If no SRM file, we create the .representations directory
			Optional<Resource> mainRemoteAirdResource = resourcesUsedAsTargets.stream()
					.filter(res -> new ResourceQuery(res).isRepresentationsResource())
					.findFirst();
			if (mainRemoteAirdResource.isPresent()
				&& mainRemoteAirdResource.get() instanceof CDOResource) {
				CDOResourceFolder folder = ((CDOResource) mainRemoteAirdResource.get()).getFolder();
				if (folder.getNode(".representations") == null) { //$NON-NLS-1$
					folder.addResourceFolder(".representations"); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Removes the modeler resources located in the workspace from the source resources and cleans the representations resources.
	 * 
	 * @param resourcesUsedAsSources
	 *            the sources resources to clean.
	 */
	@Override
	protected void cleanSourceResources(Set<Resource> resourcesUsedAsSources) {
		RepresentationResourceCleanerHelper resourceCleanerHelper = new RepresentationResourceCleanerHelper();

		// The loop iterates over a copy, because modeler resources are removed from the set while
		// it is walked.
		for (Resource resource : new HashSet<Resource>(resourcesUsedAsSources)) {
			// We do not check state of the resources. We check their type:
			ResourceQuery query = new ResourceQuery(resource);
			if (query.isModelerResource() && resource.getURI().isPlatformResource()) {
				// Modeler resources from the workspace are not exported.
				resourcesUsedAsSources.remove(resource);
				continue;
			}
			if (query.isRepresentationsResource()) {
				resourceCleanerHelper.cleanRepresentationResource(resource);
			}
		}

		if (resourceCleanerHelper.haveMessageToLog()) {
			CDOSiriusActivator.getDefault().log(IStatus.WARNING, resourceCleanerHelper.buildMessageToLog());
		}
	}

	/**
	 * This method prevents the override of existing CDO resources while other users are connected to the repository.
	 * 
	 * @throws OperationCanceledException
	 *             if resources are to be overridden while other users are connected.
	 */
	@Override
	protected void processChecksBeforeExecution(Set<EObject> allRootsToCopy, boolean replaceExistingOnes) throws OperationCanceledException {
		processNoConnectionCheck(allRootsToCopy, replaceExistingOnes);
	}

	/**
	 * This method prevents the override of existing CDO resources while other users are connected to the repository.
	 * 
	 * @throws OperationCanceledException
	 *             if resources are to be overridden while other users are connected.
	 */
	protected void processNoConnectionCheck(Set<EObject> allRootsToCopy, boolean replaceExistingOnes) throws OperationCanceledException {
		// The check can be skipped with the system property. Without it, replacing resources while
		// any other user is connected cancels the import before anything is written.
		if(replaceExistingOnes && !Boolean.valueOf(System.getProperty("fr.brarivan.dsl.viewpoint.collab.api.export.without.check", "false")) ) { //$NON-NLS-1$ //$NON-NLS-2$
			int numberOfOtherConnectedUsers = CDORepositoryManagerRegistry
					.getRepositoryManager(this.cdoTransaction.getSession())
					.getNumberOfOtherConnectedUsers();
			if (numberOfOtherConnectedUsers > 0) {
				String message;
				if (numberOfOtherConnectedUsers == 1) {
					message = Messages.CDOImporter_otherConnectedUserForbidResourceOverrideError;
				} else {
					message = MessageFormat.format(Messages.CDOImporter_otherConnectedUsersForbidResourceOverrideErrorPattern, numberOfOtherConnectedUsers);
				}
				throw new OperationCanceledException(message);
			}
		}
	}

	@Deprecated
	private String getCorrectedImagePath(EObject source, String initialWorkpacePath) {
		String correctedWorkspacePath = initialWorkpacePath;
		// The correction applies only to objects still NEW in this transaction whose path starts
		// with "./". For example, "./img/a.png" in project "p" becomes "p/img/a.png".
		if(source instanceof CDOObject && CDOState.NEW == ((CDOObject)source).cdoState() && initialWorkpacePath.startsWith("./")) {
			String projectName = getMainProjectName(source);
			if (!StringUtil.isEmpty(projectName)) {
				correctedWorkspacePath = projectName + initialWorkpacePath.substring(1);
			}
		}
		return correctedWorkspacePath;
	}

	private HashMap<EObject, String> _mainProjectNames = new HashMap<>();

	protected String getProjectName(EObject source_p) {
		EObject root = EcoreUtil.getRootContainer(source_p, true);
		if (root != null) {
			Resource resource = root.eResource();
			if (resource != null) {
				ResourceSet set = resource.getResourceSet();
				return getProjectFromUri(resource.getURI(), set != null ? set.getURIConverter() : null);
			}
		}
		return null;
	}

	protected String getProjectFromUri(URI uri_p, URIConverter converter) {
		// For platform URIs, segment 1 follows the "resource" or "plugin" segment and is therefore
		// the project name.
		if (uri_p.isPlatform()) {
			return uri_p.segment(1);
		} else {
			if (uri_p.segmentCount() == 1) {
				return uri_p.trimFileExtension().segment(uri_p.segmentCount() - 1);
			} else if (converter != null) {
				URI uri = uri_p;
				// This walks up one folder at a time, looking for a ".project" file next to the
				// folders. When no folder has one, the first segment is used. The loop always
				// ends, because the segment count shrinks each turn.
				do {
					if (uri.segmentCount() <= 1) {
						return uri_p.segment(0);
					}
					uri = uri.trimSegments(1);
					URI dotProjectURI = uri.appendSegment(IProjectDescription.DESCRIPTION_FILE_NAME);
					if (converter.exists(dotProjectURI, null)) {
						return getNameFromDotProject(dotProjectURI, converter);
					}
				} while (true);
			} else {
				return uri_p.segment(0);
			}
		}
	}

	protected String getNameFromDotProject(URI projectUri, URIConverter converter) {
		try (InputStream stream = converter.createInputStream(projectUri)) {
			IProjectDescription description = ResourcesPlugin.getWorkspace().loadProjectDescription(stream);
			return description.getName();
		} catch (Exception e) {
			// If the description cannot be read, the name of the folder that holds ".project" is
			// used instead.
			return projectUri.segment(projectUri.segmentCount() - 2);
		}
	}

	protected String getMainProjectName(EObject source_p) {
		EObject root = EcoreUtil.getRootContainer(source_p);
		// The root is cached, including a null name, so the project lookup runs at most once for
		// each root.
		if (!_mainProjectNames.containsKey(root)) {
			String projectName = getProjectName(root);
			_mainProjectNames.put(root, projectName);
		}
		return _mainProjectNames.get(root);
	}

	protected ResourceSet getTargetResourceSet() {
		return this.cdoTransaction.getResourceSet();
	}
}
