/*
 * Exports Sirius and EMF resources from a CDO repository into workspace files, and copies the
 * images those models refer to. exportResourcesFromRepository records the image mode and then
 * calls the inherited execute, which calls the overridden hooks here. Those hooks resolve each CDO
 * resource, map its repository path to a platform URI under a possibly renamed project, create or
 * reuse the local target, and then save the targets and commit the transaction. Image handling
 * rewrites workspace-image and rich-text paths to workspace files, downloading them from the
 * remote image registry when the mode allows. Every outcome is recorded in
 * importedExportedResourcesPath, which drives both the logging and the candidate computation.
 */
package fr.brarivan.dsl.viewpoint.collab.api;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.api.image.RemoteImageRegistryService;
import fr.brarivan.dsl.viewpoint.collab.internal.stream.CollabStreamUtil;
import fr.brarivan.dsl.viewpoint.collab.model.remoteImage.RemoteImageRegistry;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.CDOState;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.eresource.CDOResourceFolder;
import org.eclipse.emf.cdo.eresource.CDOResourceNode;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CDOURIUtil;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.cdo.util.CommitException;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.sirius.business.api.image.RichTextAttributeRegistry;
import org.eclipse.sirius.business.internal.resource.AirDResourceImpl;
import org.eclipse.sirius.common.tools.api.resource.ImageFileFormat;
import org.eclipse.sirius.diagram.DiagramPackage;
import org.eclipse.sirius.diagram.WorkspaceImage;
import org.eclipse.sirius.diagram.business.internal.migration.ViewWithNullElementMigrationParticipant;
import org.eclipse.sirius.tools.internal.resource.ResourceSetUtil;
import org.eclipse.sirius.viewpoint.IdentifiedElement;

/**
 * CDO Exporter for Sirius: duplicate a set of remote resources based on their URIs
 * 
 */
public class CDOExporter extends AbstractImporterExporter {

    /**
     * Project used for resources stored directly under the repository root, which have no project
     * segment: "/a.aird" becomes "fromCDORoot/a.aird".
     */
    public static final String DEFAULT_PROJECT_NAME_FOR_ORPHAN_RESOURCE = "fromCDORoot";

    /**
     * Name of the property used to indicate if the CDO ID must be copied as the XMI ID for the GMF Notation elements that
     * are imported.
     */
    public static final String KEEP_CDO_ID_AS_XMI_ID_FOR_GMF_NOTATION_ELEMENTS = "fr.brarivan.dsl.viewpoint.collab.import.gmf.notation.keep.cdoid.as.xmiid";

    /**
     * Name of the property used to indicate if the CDO ID must be copied as the XMI ID for elements (other than the
     * GMF Notation elements) that are imported.
     */
    public static final String KEEP_CDO_ID_AS_XMI_ID_FOR_OTHER_ELEMENTS = "fr.brarivan.dsl.viewpoint.collab.import.other.elements.keep.cdoid.as.xmiid";
    
    /**
     * Maps an image path as it appears in the models, such as "cdo:/P/i/a.png" or "P/i/a.png", to
     * the workspace file it was resolved to. It is filled only by importImageFromRepository and
     * read to rewrite paths, to skip images already handled, and to build the returned path set.
     * It is never cleared, so entries from earlier exports on the same instance remain.
     */
    private Map<String, IFile> workspaceImagesAlreadyProcessed = new HashMap<>();

    /**
     * Constructor to use when there's no open CDO transaction yet.
     */
    public CDOExporter() {
    }

    /**
     * Constructor reusing an already open CDO transaction.
     */
    public CDOExporter(CDOTransaction transaction) {
        super(transaction);
        // We need to make sure we don't close the transaction we got passed if we got it from the outide
        this.keepCDOTransactionOpen = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void completeProcess(Set<Resource> resourcesUsedAsTargets, //
            CDORepositoryManager repositoryManager, //
            Set<Resource> resourcesUsedAsSources, //
            Map<EObject, EObject> initial2copied, //
            boolean replaceExistingOnes, //
            IProgressMonitor monitor) throws CommitException {
        try {
            // Two work units: one for the inherited completion and one for the final commit.
            monitor.beginTask(Messages.CDOExporter_remoteResouceImportCompletionTaskName, 2);
            super.completeProcess(resourcesUsedAsTargets, repositoryManager, resourcesUsedAsSources, initial2copied, replaceExistingOnes,
                    new SubProgressMonitor(monitor, 1));

            // Boolean.getBoolean is true only when the system property exists and equals "true",
            // ignoring case, so both options are off unless set, for example with
            // -D...keep.cdoid.as.xmiid=true.
            boolean keepCdoIdAsXmiIdForNotationModel = Boolean
                    .getBoolean(KEEP_CDO_ID_AS_XMI_ID_FOR_GMF_NOTATION_ELEMENTS);
            boolean keepCdoIdAsXmiIdForOtherElementsWithXmiId = Boolean
                    .getBoolean(KEEP_CDO_ID_AS_XMI_ID_FOR_OTHER_ELEMENTS);

            // Maps a source object's CDO ID, as a string, to its copy; the second loop uses these
            // strings as the XMI IDs of the copies.
            Map<String, EObject> cdoIds = new HashMap<String, EObject>();

            for (Map.Entry<EObject, EObject> entry : initial2copied.entrySet()) {
                EObject copy = entry.getValue();

                // Copied GMF views get the explicit-null element update whenever the Sirius
                // migration participant reports that they need it, independently of the ID
                // options.
                if (copy instanceof View) {
                    View view = (View) copy;
                    if (ViewWithNullElementMigrationParticipant.needsElementUpdateToExplicitNull(view)) {
                        ViewWithNullElementMigrationParticipant.updateElementToExplicitNull(view);
                    }
                }

                if (keepCdoIdAsXmiIdForNotationModel || keepCdoIdAsXmiIdForOtherElementsWithXmiId) {
                    EObject src = entry.getKey();
                    // Sources that are IdentifiedElement are never put into cdoIds, so their
                    // copies keep the IDs they already have.
                    if (!(src instanceof IdentifiedElement)) {
                        EClass eClass = src.eClass();
                        // Notation classes qualify under the first property, and classes accepted
                        // by filterOthers qualify under the second; either property alone is
                        // enough for its own group.
                        if (eClass != null
                                && ((keepCdoIdAsXmiIdForNotationModel
                                        && NotationPackage.eINSTANCE.equals(eClass.getEPackage()))
                                || (keepCdoIdAsXmiIdForOtherElementsWithXmiId && filterOthers(eClass)))) {
                            CDOObject cdoSrc = CDOUtil.getCDOObject(src);
                            // Only source objects with a CDO ID that are not in the TRANSIENT
                            // state contribute an ID.
                            if (cdoSrc != null && cdoSrc.cdoID() != null && !cdoSrc.cdoState().equals(CDOState.TRANSIENT)) {
                                CDOID cdoID = cdoSrc.cdoID();
                                cdoIds.put(cdoID.toString(), copy);
                            }
                        }
                    }
                }
            }

            for (Resource createdResource : resourcesUsedAsTargets) {
                try {
                    // The progress monitor is attached to the resource set of each target before
                    // it is saved.
                    ResourceSetUtil.setProgressMonitor(createdResource.getResourceSet(), new SubProgressMonitor(monitor, 1));
                    if ((keepCdoIdAsXmiIdForNotationModel || keepCdoIdAsXmiIdForOtherElementsWithXmiId)
                            && createdResource instanceof AirDResourceImpl) {
                        AirDResourceImpl airDResourceImpl = (AirDResourceImpl) createdResource;
                        for (Map.Entry<String, EObject> entry : cdoIds.entrySet()) {
                            // getID is non-null only for copies this resource already tracks by
                            // ID, so copies held in other resources, or copies without an ID, are
                            // left unchanged. Copy C with CDO ID "L42" gets "L42" as its XMI ID.
                            if (airDResourceImpl.getID(entry.getValue()) != null) {
                                airDResourceImpl.setID(entry.getValue(), entry.getKey());
                            }
                        }
                    }

                    Map<String, Object> options = new HashMap<String, Object>();
                    // The file buffer is used with a flush threshold of 2048 (1024 * 2).
                    options.put(XMLResource.OPTION_USE_FILE_BUFFER, Boolean.TRUE);
                    options.put(XMLResource.OPTION_FLUSH_THRESHOLD, Integer.valueOf(1024 * 2));
                    createdResource.save(options);

                } catch (IOException exception) {
                    // A failed save is wrapped as a CommitException, so it aborts before the
                    // commit, and exportResourcesFromRepository reports it as a CoreException.
                    throw new CommitException(exception);
                }
                URI uri = createdResource.getURI();
                // The saved paths are recorded as workspace full paths for platform URIs and as
                // file-system paths for file URIs; other schemes are not recorded.
                if (uri.isPlatformResource()) {
                    pathsOfResourcesUsedAsTargets.add(WorkspaceSynchronizer.getFile(createdResource).getFullPath()
                            .toString());
                } else if (uri.isFile()) {
                    pathsOfResourcesUsedAsTargets.add(uri.toFileString());
                }
            }

            // The commit runs only after every target has been saved, so a save failure leaves the
            // transaction uncommitted.
            cdoTransaction.setCommitComment(commitComment);
            cdoTransaction.commit(new SubProgressMonitor(monitor, 1));

        } finally {
            monitor.done();
        }
    }

    /**
     * Returns true for EStringToStringMapEntry and EAnnotation instances, or for any class whose
     * package namespace URI contains "sirius"; everything else keeps its existing ID.
     */
    private boolean filterOthers(EClass eClass) {
        boolean keepCdoIdAsXmiId = false;
        if (EcorePackage.Literals.ESTRING_TO_STRING_MAP_ENTRY.equals(eClass) || EcorePackage.Literals.EANNOTATION.equals(eClass)) {
            keepCdoIdAsXmiId = true;
        } else {
            if (eClass.getEPackage().getNsURI().contains("sirius")) {
                keepCdoIdAsXmiId = true;
            }
        }
        return keepCdoIdAsXmiId;
    }

    /**
     * Computes the path of imported resources that exist in the source resource repository but are not exported (i.e.
     * path is not contained in {@link importedExportedResourcesPath}. They are considered as candidates for the target
     * resource repository, but it is not guaranteed they have been copied as a new resource in the target repository.
     * Other imported resources that are not exported but are also not containers for other resources (e.g. auxiliary
     * resources) are not considered.
     */
    @Override
    protected void computeNotExportedImportedResources(Set<Resource> resourcesUsedAsSources,
            Map<String, String> projectNameReplacement) {

        // Add existing resources, i.e. resources that are in the same projects as resourcesUsedAsSources.
        Set<CDOResourceFolder> exportedProjects = new HashSet<CDOResourceFolder>();

        // Holds the local workspace paths of every resource in each project touched by the
        // sources, not only the resources being exported.
        Set<String> allExistingResourcesToExport = new HashSet<String>();
        for (Resource resource : resourcesUsedAsSources) {
            if (resource instanceof CDOResourceNode) {
                CDOResourceNode cdoResourceNode = (CDOResourceNode) resource;
                // A source stored directly under the repository root has no project folder (null)
                // and contributes nothing.
                CDOResourceFolder project = getProject(cdoResourceNode);
                // Each project is walked once, however many sources it contains.
                if (project != null && !exportedProjects.contains(project)) {
                    exportedProjects.add(project);
                    getAllResourcesToExport(project.getNodes(), allExistingResourcesToExport, projectNameReplacement);
                }
            }
        }

        for (String resourceToExportPath : allExistingResourcesToExport) {
            // Paths that already have a status, from an export or a conflict, are left alone; only
            // paths that isCandidateResource accepts are added, marked NON_DISCOVERED_CANDIDATE.
            if (importedExportedResourcesPath.get(resourceToExportPath) == null && isCandidateResource(resourceToExportPath)) {
                importedExportedResourcesPath.put(URI.decode(resourceToExportPath),
                        ImportExportResourceStatus.NON_DISCOVERED_CANDIDATE);
            }
        }
    }

    /**
     * Walks the folder tree depth-first and adds the local path of every CDOResource found,
     * recursing into CDOResourceFolders; other node kinds are ignored.
     */
    private void getAllResourcesToExport(EList<CDOResourceNode> nodes, Set<String> allResourcesToExport,
            Map<String, String> projectNameReplacement) {
        for (CDOResourceNode node : nodes) {
            if (node instanceof CDOResource) {
                // The decoded CDO path is the fallback, kept when computing the local URI fails.
                String localResourcePath = URI.decode(node.getURI().path());
                try {
                    CDOResource cdoResource = (CDOResource) node;
                    // getDefaultLocalURI also creates the matching workspace project and folders,
                    // so this walk can create folders for resources that are never exported. The
                    // CoreException from that creation is what leads to the fallback.
                    localResourcePath = getDefaultLocalURI(cdoResource, projectNameReplacement).toPlatformString(true);
                } catch (CoreException e) {
                    // do nothing
                }
                allResourcesToExport.add(localResourcePath);
            } else if (node instanceof CDOResourceFolder) {
                getAllResourcesToExport(((CDOResourceFolder) node).getNodes(), allResourcesToExport,
                        projectNameReplacement);
            }
        }

    }

    /**
     * Finds the "root" CDO resource folder of a resource node to import.
     */
    private CDOResourceFolder getProject(CDOResourceNode cdoResourceNode) {
        // Climbs the parent folders until it reaches one whose parent is null or is the
        // transaction's root resource, so "/P/f/g/a.aird" yields folder P.
        CDOResourceFolder project = cdoResourceNode.getFolder();
        while (project != null && project.getFolder() != null && project.getFolder() != cdoTransaction.getRootResource()) {
            project = project.getFolder();
        }
        return project;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void createResourceUsedAsTargets(Collection<Resource> resourcesUsedAsSources, //
            Map<Resource, List<EObject>> resourceToContent, //
            Set<Resource> resourcesUsedAsTargets, //
            boolean replaceExistingOnes, //
            CDORepositoryManager repositoryManager, //
            Map<String, String> projectNameReplacement, //
            Map<URI, URI> sourceResourceURI2TargetOnesMap) throws RepositoryConnectionException, CoreException {
        // One shared resource set loads the existing local files, so a file hit by two sources is
        // loaded only once.
        ResourceSet localResourceSet = new ResourceSetImpl();
        // The loop iterates over a copy because a conflicting source is removed from
        // resourcesUsedAsSources inside it.
        for (Resource sourceResource : new ArrayList<>(resourcesUsedAsSources)) {
            CDOResource remoteResource = (CDOResource) sourceResource;
            URI defaultLocalURI = getDefaultLocalURI(remoteResource, projectNameReplacement);
            Resource localResource = null;
            // A conflicting source is left out of the export (no target, and no longer a source for
            // the later steps). Its copies go to a resource at the existing file's URI that is never
            // saved, so the written targets refer to that file. handleExistingResource has already
            // recorded NOT_OVERRIDDEN or READ_ONLY for that conflict.
            try {
                // When no exception is thrown, the returned resource is either new or existing
                // with its contents cleared.
                localResource = handleExistingResource(localResourceSet, defaultLocalURI, replaceExistingOnes);
                resourcesUsedAsTargets.add(localResource);
            } catch (IllegalStateException e) {
                // The exception contains the path of the existing unused resource and can be
                // ignored here (well, we can ignore it anyway but we have no relevant behavior here)
                localResource = new ResourceSetImpl().createResource(defaultLocalURI);
                resourcesUsedAsSources.remove(sourceResource);
            }

            // The target is paired with the live contents list of the remote resource, not with a
            // copy of it.
            List<EObject> directContents = remoteResource.getContents();
            resourceToContent.put(localResource, directContents);

            // Records the mapping from the cdo URI to the platform URI in the caller's map, for
            // both normal and conflicting sources.
            sourceResourceURI2TargetOnesMap.put(sourceResource.getURI(), localResource.getURI());
        }
    }

    /**
     * Returns the local resource to export into, records its status under its platform path (for
     * example "/Q/f/a.aird"), and throws IllegalStateException when an existing file cannot be
     * replaced.
     */
    private Resource handleExistingResource(ResourceSet resourceSet, URI uri, boolean replaceExistingOnes) {
        Resource resource = null;
        boolean resourceExists = true;

        // Existence is checked through the URI converter, so for platform URIs it reflects the
        // file, not whether the resource set has already loaded it.
        resourceExists = resourceSet.getURIConverter().exists(uri, null);
        if (resourceExists) {
            // An existing file is loaded so that its contents can be cleared when it is
            // overridden.
            resource = resourceSet.getResource(uri, true);

        } else {
            resource = resourceSet.createResource(uri);
            importedExportedResourcesPath.put(resource.getURI().toPlatformString(true),
                    ImportExportResourceStatus.EXPORTED_FROM_SERVER);
        }

        if (resourceExists) {
            // This uri is not available: a resource already exists
            if (!replaceExistingOnes) {
                importedExportedResourcesPath.put(resource.getURI().toPlatformString(true),
                        ImportExportResourceStatus.NOT_OVERRIDDEN);
                throw new IllegalStateException(MessageFormat.format(Messages.CDOExporter_existingResourceErrorPattern,
                        URI.decode(uri.toString())));
            } else {
                // Even when replacing is allowed, a read-only workspace file is refused and
                // reported as READ_ONLY.
                if (isReadOnly(uri)) {
                    importedExportedResourcesPath.put(resource.getURI().toPlatformString(true),
                            ImportExportResourceStatus.READ_ONLY);
                    throw new IllegalStateException(MessageFormat.format(
                            Messages.CDOExporter_readOnlyExistingResourceErrorPattern, URI.decode(uri.toString())));
                }
                // The old contents are cleared so that the copied roots replace them rather than
                // being appended.
                resource.getContents().clear();
                importedExportedResourcesPath.put(resource.getURI().toPlatformString(true),
                        ImportExportResourceStatus.OVERRIDDEN_EXPORTED_FROM_SERVER);
            }
        }
        return resource;
    }

    /**
     * Returns true only for a platform URI whose workspace member exists and is marked read-only;
     * any other URI, or a missing member, gives false.
     */
    private boolean isReadOnly(URI uri) {
        boolean isReadOnly = false;
        if (uri.isPlatformResource()) {
            String workspaceRelativePath = uri.toPlatformString(true);
            IResource iResource = ResourcesPlugin.getWorkspace().getRoot().findMember(workspaceRelativePath);
            if (iResource != null) {
                isReadOnly = iResource.getResourceAttributes().isReadOnly();
            }
        }
        return isReadOnly;
    }

    /**
     * Generates an URI based on the CDO resource full path.
     * 
     * @throws CoreException
     */
    protected URI getDefaultLocalURI(CDOResource remoteResource, Map<String, String> projectNameReplacement)
            throws CoreException {
        // Example: "/P/f/a.aird" with {P=Q} gives the platform URI for "Q/f/a.aird"; without a
        // replacement it gives "P/f/a.aird".
        String remotePath = remoteResource.getPath();
        Path path = new Path(remotePath);
        String projectName = null;
        // A one-segment path such as "/a.aird" has no project, so the project name becomes the
        // empty string.
        if (path.segmentCount() == 1) { // resource at the root level
            projectName = ""; //$NON-NLS-1$
        } else {
            projectName = path.segment(0);
        }

        // The first segment is replaced by the project name; Path.append treats its argument as
        // relative, so the result has no leading slash.
        remotePath = new Path(projectName).append(path.removeFirstSegments(1)).toString();

        // A replacement keyed by "" can also give root-level resources a chosen project.
        if (projectNameReplacement.containsKey(projectName)) {
            projectName = projectNameReplacement.get(projectName);
            remotePath = new Path(projectName).append(path.removeFirstSegments(1)).toString();
        }
        // When the project is still empty, nothing is dropped: removeFirstSegments(0) keeps the
        // whole path, so "/a.aird" becomes "fromCDORoot/a.aird".
        if ("".equals(projectName)) { //$NON-NLS-1$
            projectName = DEFAULT_PROJECT_NAME_FOR_ORPHAN_RESOURCE;
            remotePath = new Path(projectName).append(path.removeFirstSegments(0)).toString();
        }

        // The false argument leaves the path unencoded; it is encoded only when this URI is built.
        URI uri = URI.createPlatformResourceURI(remotePath, false);
        // Project and folders are created before the URI is returned, so saving the target later
        // does not fail on a missing parent.
        ensurePathAvailability(uri.toPlatformString(true));
        return uri;
    }

    /**
     * Ensure that the project and all the folders described by the path exist.
     * 
     */
    protected void ensurePathAvailability(String fileFullPath) throws CoreException {
        // Example: "/Q/f/g/a.aird" has the parent "/Q/f/g"; project Q is created or opened, then
        // folder "f" and then "f/g" are created in that order, each only if it is missing.
        NullProgressMonitor monitor = new NullProgressMonitor();
        IPath parentFolderPath = new Path(fileFullPath).removeLastSegments(1);
        // A path with a single segment has an empty parent, segment(0) returns null, and nothing
        // is created.
        String projectName = parentFolderPath.segment(0);

        if (projectName != null) {
            IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);

            if (!project.exists()) {
                project.create(monitor);
            }

            if (!project.isOpen()) {
                project.open(monitor);
            }

            // The project segment is dropped, so the remaining segments are folder names relative
            // to the project.
            parentFolderPath = parentFolderPath.removeFirstSegments(1);

            // Counting i down from the segment count makes removeLastSegments(i - 1) yield the
            // outermost folder first, so each parent exists before its child is created.
            for (int i = parentFolderPath.segmentCount(); i > 0; i--) {
                IPath folderPath = parentFolderPath.removeLastSegments(i - 1);
                IFolder folder = project.getFolder(folderPath);

                if (!folder.exists()) {
                    folder.create(true, true, monitor);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Resource getResourceUsedAsSourceOne(ResourceSet sourceResourceSet, URI resourceURI,
            CDORepositoryManager repositoryManager) throws RepositoryConnectionException {
        // Resolves the cdo URI to its repository path within the current transaction;
        // getOrCreateResource yields a resource even when none exists at that path.
        return cdoTransaction.getOrCreateResource(CDOURIUtil.extractResourcePath(resourceURI));
    }

    /**
     * The export performs no pre-execution checks, so it is never cancelled at this stage;
     * conflicts are handled per resource in handleExistingResource.
     */
    @Override
    protected void processChecksBeforeExecution(Set<EObject> allRootsToCopy, boolean replaceExistingOnes) throws OperationCanceledException {// Nothing to do
    }

    /**
     * Returns the paths of the saved target resources plus the workspace paths of the image files
     * that exist after the export, one set for both.
     */
    public Set<String> exportResourcesFromRepository(Set<URI> resourceURIs, CDORepositoryManager repositoryManager, 
            boolean replaceExistingOnes, ImportExportImageMode exportImageMode, 
            Map<String, String> projectNameReplacement, IProgressMonitor monitor) throws RepositoryConnectionException, CoreException {
        // The mode must be set before execute, because the image hooks read it during the run:
        // NONE suppresses downloads, and ALL also exports unreferenced registry images.
        this.currentExportImageMode = exportImageMode;
        
        Set<String> pathOfTargetResources = new HashSet<>();
        try {
            monitor.beginTask(Messages.CDOExporter_remoteResourceImportTaskName, 1);
            // A CommitException from a save or the commit is wrapped in an ERROR CoreException
            // carrying the plugin ID and the original message.
            pathOfTargetResources = execute(resourceURIs, repositoryManager, replaceExistingOnes, Collections.emptyList(),
                    true, projectNameReplacement, new SubProgressMonitor(monitor, 1));
        } catch (CommitException e) {
            // A failed save or commit fails the export.
            throw new CoreException(new Status(IStatus.ERROR, CDOSiriusActivator.PLUGIN_ID, e.getMessage(), e));
        } finally {
            monitor.done();
        }
        // Only image files that exist on disk are added; mapped images that were never downloaded,
        // such as in NONE mode, are skipped.
        Set<String> pathsOfExistingImageFiles =  workspaceImagesAlreadyProcessed.values().stream()
            .filter(IFile::exists)
                .map(file -> file.getFullPath().toString())
                .collect(Collectors.toSet());
        pathOfTargetResources.addAll(pathsOfExistingImageFiles);
        return pathOfTargetResources;
    }

    /**
     * Every resource in the source resource set with the "cdo" scheme is added as a source,
     * including resources the caller did not list.
     */
    @Override
    protected void findAdditionalResourcesFromResourceSet(ResourceSet sourceResourceSet, Set<EObject> allRootsToCopy,
            Collection<Resource> resourcesUsedAsSources) {
        for (Resource resource : sourceResourceSet.getResources()) {
            if ("cdo".equals(resource.getURI().scheme())) { //$NON-NLS-1$
                resourcesUsedAsSources.add(resource);
            }
        }
    }

    /**
     * Runs over the saved targets, after copying, so it rewrites paths in the copies rather than
     * in the repository objects.
     */
    @Override
    protected void updateImagePathsAndUploadImages(Set<Resource> resourcesUsedAsTargets,
            final Map<String, String> projectNameReplacement, 
            List<String> imagePaths, 
            final boolean overrideImages) {
       
        // getAllProperContents with false does not resolve proxies, so only objects really
        // contained in each target are visited.
        resourcesUsedAsTargets.stream()
            .map(resource -> EcoreUtil.getAllProperContents(resource, false))
            .flatMap(CollabStreamUtil::iteratorToStream)
            .forEach(eObject -> {
                // A WorkspaceImage is handled only when its path is set and listed among its
                // custom features; other WorkspaceImages are not given the rich-text treatment.
                if (eObject instanceof WorkspaceImage) {
                    WorkspaceImage workspaceImage = (WorkspaceImage) eObject;
                    if (workspaceImage.getWorkspacePath() != null
                            && workspaceImage.getCustomFeatures().contains(DiagramPackage.Literals.WORKSPACE_IMAGE__WORKSPACE_PATH.getName())) {
                        doCopyWorkspaceImageAndUpdateStyle(workspaceImage, projectNameReplacement, overrideImages);
                    }
                } else {
                    // Every other object is scanned for rich-text attributes registered in
                    // RichTextAttributeRegistry.
                    manageRichTextAttributes((EObject) eObject, projectNameReplacement, overrideImages);
                }
            });
        
        // In ALL mode, and only when the transaction has an "images" resource, registry images
        // that no model referenced are exported too.
        if (currentExportImageMode.equals(ImportExportImageMode.ALL) && cdoTransaction.hasResource("images")) {
            RemoteImageRegistry remoteImageRegistry = RemoteImageRegistryService.INSTANCE.getRemoteImageRegistry(cdoTransaction);
            // A LinkedHashSet keeps the registry's key order while the already processed paths are
            // removed.
            Set<String> additionalRemotePathsToExport = new LinkedHashSet<>(remoteImageRegistry.getEntries().keySet());
            additionalRemotePathsToExport.removeAll(workspaceImagesAlreadyProcessed.keySet());
            for (String remotePath : additionalRemotePathsToExport) {
                importImageFromRepository(remotePath, projectNameReplacement, overrideImages);
            }
        }
        
        // Logging comes last so that it reports every image status recorded during the pass.
        logMessages();
    }

    /**
     * For each String attribute of the object that is registered as rich text, every <img ...
     * src="..."/> source is downloaded and rewritten to its workspace path.
     */
    private void manageRichTextAttributes(EObject eObject, Map<String, String> projectNameReplacement, boolean overrideImages) {
        Set<EAttribute> richTextAttributes = new LinkedHashSet<>(RichTextAttributeRegistry.INSTANCE.getEAttributes());
        List<EAttribute> featuresToMigrate = eObject.eClass().getEAllAttributes().stream()
                .filter(feature -> richTextAttributes.contains(feature))
                .collect(Collectors.toList());
        for (EStructuralFeature attr : featuresToMigrate) {
            Object value = eObject.eGet(attr);
            if (value instanceof String) {
                String oldValueStr = (String) value;
                String newValueStr = oldValueStr;
                // The lazy quantifiers stop each match at the first closing "/>". In `<img alt="x"
                // src="cdo:/P/i/a.png"/>`, group 1 is "cdo:/P/i/a.png".
                Pattern pattern = Pattern.compile("<img.*?src=\"(.*?)\".*?/>" /*do not escape quotation marks*/);
                Matcher matcher = pattern.matcher(oldValueStr);
                while (matcher.find()) {
                    String remotePath = matcher.group(1);
                    // The import runs for each match, even if the same path has already been
                    // processed.
                    importImageFromRepository(remotePath, projectNameReplacement, overrideImages);
                    // With {P=Q}, the file for "cdo:/P/i/a.png" is "/Q/i/a.png", and the leading
                    // slash is removed to give "Q/i/a.png".
                    IFile iFile = workspaceImagesAlreadyProcessed.get(remotePath);
                    String workspacePath = "";
                    if (iFile != null) {
                        workspacePath = iFile.getFullPath().toString();
                        workspacePath = workspacePath.replaceFirst("^/", ""); //$NON-NLS-1$ //$NON-NLS-2$
                    } else {
                        // When no file was mapped, every "cdo:/" in the source path is replaced
                        // with the still-empty workspacePath, which removes it.
                        workspacePath =remotePath.replace("cdo:/", workspacePath);
                    }

                    String quote = "\"";
                    // Only occurrences wrapped in double quotes are replaced, and all of them, so
                    // identical sources in one value are rewritten together.
                    newValueStr = newValueStr.replace(quote + remotePath + quote, quote + workspacePath + quote);
                }
                // The attribute is set back even when no image matched.
                eObject.eSet(attr, newValueStr);
            }
        }
    }

    /**
     * Rewrites the path of a WorkspaceImage to the workspace file of its image, importing the
     * image first when the path has not yet been seen.
     */
    private void doCopyWorkspaceImageAndUpdateStyle(WorkspaceImage workspaceImage, Map<String, String> projectNameReplacement, boolean overrideImages) {
        String remotePath = workspaceImage.getWorkspacePath();
        // Null or blank paths are left untouched.
        if (remotePath != null && !remotePath.isBlank()) {
            boolean workspaceImagePathShouldBeUpdated = false;
            // A path that is already in the cache, or already recorded as NOT_FOUND, is only
            // rewritten here, never imported again.
            if (workspaceImagesAlreadyProcessed.containsKey(remotePath) 
                    || getResourcesPathByStatus(ImportExportResourceStatus.NOT_FOUND).contains(remotePath)) {
                
                // the previous state is important since it gives one of these information :
                //  - there is a bug with the workspace image for instance, since its value is not relative to the server or the client (for instance '/abcd');
                //  - the image has already been imported or not (the case actually handled)
                workspaceImagePathShouldBeUpdated = true;
                
            } else {
                // check if the workspace path has the correct form (cf. workspaceImagePathShouldBeUpdated comment)
                if (!remotePath.startsWith("/")) { //$NON-NLS-1$
                    // A path starting with "/" that has not been seen is neither imported nor
                    // rewritten; a relative path such as "P/i/a.png" is imported.
                    importImageFromRepository(remotePath, projectNameReplacement, overrideImages);
                    workspaceImagePathShouldBeUpdated = true;
                }
            }
            
            // A path is rewritten only if a workspace file was mapped for it; a path that led to
            // an IllegalArgumentException has no entry and keeps its value.
            IFile workspaceImageFile = workspaceImagesAlreadyProcessed.get(remotePath);
            if (workspaceImagePathShouldBeUpdated && workspaceImageFile != null) {
                String workspacePath = workspaceImageFile.getFullPath().toString();
                workspacePath = workspacePath.replaceFirst("^/", ""); //$NON-NLS-1$ //$NON-NLS-2$
                workspaceImage.setWorkspacePath(workspacePath);
            }
        }
    }

    /**
     * Maps a remote image path to a workspace file, downloads it when the mode and the flags
     * allow, records the outcome, and caches the mapping. Statuses about the source (READ_ONLY,
     * NOT_OVERRIDDEN, NOT_FOUND) are keyed by the decoded remote path, and export statuses by the
     * workspace path.
     */
    private void importImageFromRepository(String remotePath, Map<String, String> projectNameReplacement, boolean overrideImages) {
        String workspacePath = computeWorkspaceImageName(remotePath, projectNameReplacement);
        Path fullPath = new Path(workspacePath);
        try {
            // getFile throws IllegalArgumentException for a path with fewer than two segments,
            // such as "a.png"; that case is recorded as NOT_FOUND below and not cached.
            IFile workspaceImageFile = ResourcesPlugin.getWorkspace().getRoot().getFile(fullPath);

            // In NONE mode no download happens and no status is recorded, but the file is still
            // cached, so model paths are rewritten to files that may not exist.
            if (!currentExportImageMode.equals(ImportExportImageMode.NONE)) {
                try {
                    // Synchronize the file state with the file system
                    workspaceImageFile.refreshLocal(IResource.DEPTH_ZERO, new NullProgressMonitor());
                } catch (CoreException e) {
                }
                // An image that is missing from the registry is recorded as NOT_FOUND, and the
                // mapping is cached all the same.
                boolean imageExistsOnRepo = RemoteImageRegistryService.INSTANCE.hasImage(remotePath, cdoTransaction);
                if (imageExistsOnRepo) {
                    boolean imageExistsOnWorkspace = workspaceImageFile.exists();
                    // A download is attempted when overriding is on or the file is absent; an
                    // existing read-only file is reported as READ_ONLY instead of being written.
                    if ((overrideImages || !imageExistsOnWorkspace)) {
                        if (imageExistsOnWorkspace && workspaceImageFile.getResourceAttributes().isReadOnly()) {
                            importedExportedResourcesPath.put(URI.decode(remotePath), ImportExportResourceStatus.READ_ONLY);
                        } else {
                            RemoteImageRegistryService.INSTANCE.downloadImage(workspaceImageFile, remotePath, cdoTransaction);
                            // A download over an existing file counts as
                            // OVERRIDDEN_EXPORTED_FROM_SERVER, and a new file as
                            // EXPORTED_FROM_SERVER.
                            if (overrideImages && imageExistsOnWorkspace) {
                                importedExportedResourcesPath.put(URI.decode(workspaceImageFile.getFullPath().toString()),
                                        ImportExportResourceStatus.OVERRIDDEN_EXPORTED_FROM_SERVER);
                            } else {
                                importedExportedResourcesPath.put(URI.decode(workspaceImageFile.getFullPath().toString()),
                                        ImportExportResourceStatus.EXPORTED_FROM_SERVER);
                            }
                        }
                    }
                    // Without override, an existing workspace file is kept and reported as
                    // NOT_OVERRIDDEN.
                    if (!overrideImages && imageExistsOnWorkspace) {
                        importedExportedResourcesPath.put(URI.decode(remotePath), ImportExportResourceStatus.NOT_OVERRIDDEN);
                    }
                } else {
                    importedExportedResourcesPath.put(URI.decode(remotePath), ImportExportResourceStatus.NOT_FOUND);
                }
            }
            // Caching happens after the status is recorded, so later lookups by the same raw
            // remote path reuse this file.
            workspaceImagesAlreadyProcessed.put(remotePath, workspaceImageFile);
        } catch (IllegalArgumentException e) {
            importedExportedResourcesPath.put(URI.decode(remotePath), ImportExportResourceStatus.NOT_FOUND);
        }
    }

    /**
     * Reports four image statuses from importedExportedResourcesPath: files kept and files
     * overridden as warnings, images not found and read-only files as errors. The recorded paths
     * also include model resources, which the isImage filter removes.
     */
    private void logMessages() {
        final String cr = System.lineSeparator();

        // log the images already existing (we keep them untouched)
        Set<String> notExportedImages = getResourcesPathByStatus(ImportExportResourceStatus.NOT_OVERRIDDEN).stream()
                .filter(path -> isImage(path)).collect(Collectors.toCollection(TreeSet::new));

        // log the images overridden
        Set<String> overriddenImages = getResourcesPathByStatus(ImportExportResourceStatus.OVERRIDDEN_EXPORTED_FROM_SERVER).stream()
                .filter(path -> isImage(path)).collect(Collectors.toCollection(TreeSet::new));

        // log the images with unresolved workspace path (or with the workspace path leading to an image that does not exist on the server)
        Set<String> notFoundImages = getResourcesPathByStatus(ImportExportResourceStatus.NOT_FOUND).stream().filter(path -> isImage(path))
                .collect(Collectors.toCollection(TreeSet::new));
        
        // log the images being read only
        Set<String> readOnlyImages = getResourcesPathByStatus(ImportExportResourceStatus.READ_ONLY).stream().filter(path -> isImage(path))
                .collect(Collectors.toCollection(TreeSet::new));
        

        // Each list is sorted through the TreeSet and joined with the line separator, with one
        // separator in front, so every path starts on a new line of the message; an empty category
        // logs nothing.
        if (!notExportedImages.isEmpty()) {
            String paths = notExportedImages.stream().collect(Collectors.joining(cr, cr, "")); //$NON-NLS-1$
            CDOSiriusActivator.getDefault().getLog()
                    .warn(MessageFormat.format(Messages.CDOExporter_imageNotExported, paths));
        }
        if (!overriddenImages.isEmpty()) {
            String paths = overriddenImages.stream().collect(Collectors.joining(cr, cr, "")); //$NON-NLS-1$
            CDOSiriusActivator.getDefault().getLog()
                    .warn(MessageFormat.format(Messages.CDOExporter_imageOverridden, paths));
        }
        if (!notFoundImages.isEmpty()) {
            String paths = notFoundImages.stream().collect(Collectors.joining(cr, cr, "")); //$NON-NLS-1$
            CDOSiriusActivator.getDefault().getLog()
                    .error(MessageFormat.format(Messages.CDOExporter_imageNotFound, paths));
        }
        if (!readOnlyImages.isEmpty()) {
            String paths = readOnlyImages.stream().collect(Collectors.joining(cr, cr, "")); //$NON-NLS-1$
            CDOSiriusActivator.getDefault().getLog()
                    .error(MessageFormat.format(Messages.CDOExporter_imageReadOnly, paths));
        }
    }

    /**
     * Matches case-insensitively on the name of any ImageFileFormat value at the end of the path,
     * so "A.PNG" is accepted when "png" is one of the names.
     */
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

    /**
     * When no key matches, the project is kept as is: "cdo:/R/a.png" gives "R/a.png".
     */
    private String computeWorkspaceImageName(String remoteImageName, Map<String, String> projectNameReplacement) {
        String workspaceImageName = remoteImageName.replaceFirst("cdo:/", ""); //$NON-NLS-1$ //$NON-NLS-2$
        Set<String> sourceProjectNames = projectNameReplacement.keySet();
        // The key that matches the image's project is applied, once. Example: "cdo:/P/i/a%20b.png"
        // with {P=Q} gives "Q/i/a b.png".
        for (String sourceProject : sourceProjectNames) {
            String replacedImageName = workspaceImageName.replaceFirst("^" + sourceProject + "/", //$NON-NLS-1$ //$NON-NLS-2$
                    projectNameReplacement.get(sourceProject) + "/"); //$NON-NLS-1$
            if (!replacedImageName.equals(workspaceImageName)) {
                workspaceImageName = replacedImageName;
                break;
            }
        }
        // Decoding comes after the replacement, so the keys are matched against the still-encoded
        // path.
        workspaceImageName = URI.decode(workspaceImageName);
        return workspaceImageName;
    }

    /**
     * {@inheritDoc}
     * 
     * Be careful: this method does not invoke {@link CDOTransaction#close()} on the returned transaction.
     */
    @Override
    protected CDOTransaction initializeCDOTransaction(CDORepositoryManager repositoryManager, 
            ResourceSet sourceResourceSet) throws RepositoryConnectionException {
        // The repository manager supplies the transaction for this source resource set.
        return repositoryManager.getOrCreateTransaction(sourceResourceSet);
    }
    
}
