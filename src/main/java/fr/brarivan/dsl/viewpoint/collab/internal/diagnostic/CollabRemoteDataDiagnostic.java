/*
 * Connects to a remote CDO repository with caller-supplied credentials and inspects its contents
 * for damage left in Sirius data: representation descriptors that cannot reach their
 * representation, proxies that cannot be resolved, and resources that fail to load.
 * initializeConnections registers a non-interactive authentication manager, looks up a repository
 * manager and opens a transaction on a fresh resource set. The collect methods and
 * checkResourcesStatus then read through that transaction and record their findings in the maps
 * and in the errorsDetected flag. disconnect closes the transaction and its session.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.diagnostic;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.api.CDOAuthenticationManager;
import fr.brarivan.dsl.viewpoint.collab.api.CDOAuthenticationManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.CDOResourceLoadAnPrefetchAdapter;
import fr.brarivan.dsl.viewpoint.collab.api.RepositoryConnectionException;
import fr.brarivan.dsl.viewpoint.collab.api.UnresolvedProxyExceptSemanticCrossReferencer;
import fr.brarivan.dsl.viewpoint.collab.api.preferences.CDOSiriusPreferenceKeys;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.eresource.CDOResourceFolder;
import org.eclipse.emf.cdo.eresource.CDOResourceNode;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.cdo.util.InvalidURIException;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EStructuralFeature.Setting;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.net4j.util.security.IPasswordCredentials;
import org.eclipse.net4j.util.security.PasswordCredentials;
import org.eclipse.sirius.business.api.query.DRepresentationDescriptorQuery;
import org.eclipse.sirius.diagram.description.DescriptionPackage;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DRepresentationDescriptor;
import org.eclipse.sirius.viewpoint.DView;
import org.eclipse.sirius.viewpoint.ViewpointPackage;

public class CollabRemoteDataDiagnostic {

    /**
     * Set to true by every createErrorStatus call and whenever a DView has broken descriptors.
     * Only the constructor ever sets it to false, so once raised it stays raised for this
     * instance.
     */
    private boolean errorsDetected;

    /**
     * Null until createCDOTransaction succeeds and again after disconnect. The collect methods
     * dereference it without a check, so they need a successful initializeConnections first.
     */
    private CDOTransaction cdoTransaction;

    /**
     * Keys are URI fragments of DView CDOIDs and values are fragments of the broken descriptors.
     * Only DViews with at least one broken descriptor get an entry.
     */
    private Map<String, List<String>> dView2BrokenDRepDescriptors = new HashMap<>();

    /**
     * Holds an entry for every DView visited by collectInvalidRepresentationDescriptors: the count
     * of its descriptors that are not broken.
     */
    private Map<String, Integer> dView2NumberOfRep = new HashMap<>();

    private CDORepositoryManager repositoryManager;

    /**
     * Proxies with no proxy URI, kept with their full, unfiltered settings.
     */
    private Map<EObject, Collection<EStructuralFeature.Setting>> noURIProxies = new HashMap<>();
    
    /**
     * Proxies that have a proxy URI, kept only with the settings that survive the filtering in
     * addProxyToConsider.
     */
    private Map<EObject, Collection<EStructuralFeature.Setting>> proxiesToConsider = new HashMap<>();

    public CollabRemoteDataDiagnostic() {
        this.errorsDetected = false;
    }

    public CDOTransaction getCdoTransaction() {
        return this.cdoTransaction;
    }

    public boolean hasDetectedErrors() {
        return this.errorsDetected;
    }

    public Map<EObject, Collection<Setting>> getNoURIProxies() {
        return this.noURIProxies;
    }

    public Map<EObject, Collection<Setting>> getProxiesToConsider() {
        return this.proxiesToConsider;
    }

    /**
     * A descriptor counts as broken when its target is null or the query reports its
     * representation unreachable. For example, a DView with 5 descriptors of which 2 are broken
     * gets its 2 fragments in the broken map, the value 3 in the count map, and raises
     * errorsDetected. A later call overwrites entries with the same DView key.
     */
    public void collectInvalidRepresentationDescriptors() {
        CDOResource rootResource = cdoTransaction.getRootResource();
        List<DView> dViews = collectDViews(rootResource);

        for (DView dView : dViews) {
            String dViewcdoID = CDOUtil.getCDOObject(dView).cdoID().toURIFragment();
            EList<DRepresentationDescriptor> ownedRepresentationDescriptors = dView.getOwnedRepresentationDescriptors();
            List<String> brokenRepresentationDescriptors = new ArrayList<>();
            for (DRepresentationDescriptor repDesc : ownedRepresentationDescriptors) {
                // The null-target check comes first, so the reachability query never runs on a
                // descriptor that has no target.
                if (repDesc.getTarget() == null || !new DRepresentationDescriptorQuery(repDesc).isRepresentationReachable(true)) {
                    brokenRepresentationDescriptors.add(CDOUtil.getCDOObject(repDesc).cdoID().toURIFragment());
                }
            }
            if (!brokenRepresentationDescriptors.isEmpty()) {
                this.dView2BrokenDRepDescriptors.put(dViewcdoID, brokenRepresentationDescriptors);
                this.errorsDetected = true;
                int numberOfValidRepresentations = ownedRepresentationDescriptors.size() - brokenRepresentationDescriptors.size();
                this.dView2NumberOfRep.put(dViewcdoID, numberOfValidRepresentations);
            } else {
                this.dView2NumberOfRep.put(dViewcdoID, ownedRepresentationDescriptors.size());
            }
        }
    }

    /**
     * Walks the whole resource set of the transaction and routes each proxy found to one of the
     * two proxy maps. Unlike the descriptor check, this does not raise errorsDetected, so callers
     * must inspect the maps themselves.
     */
    public void collectStaleReferencesToMissingCDOID() {
        UnresolvedProxyExceptSemanticCrossReferencer crossReferencer = new UnresolvedProxyExceptSemanticCrossReferencer(cdoTransaction.getResourceSet());
        Map<EObject, Collection<EStructuralFeature.Setting>> allProxies = crossReferencer.findUnresolvedAndNotAllowedProxyCrossReferences();
        allProxies.forEach(this::addProxy);
    }

    private void addProxy(EObject eObject, Collection<Setting> settings) {
        // Objects that are not InternalEObject are dropped and end up in neither map.
        if (eObject instanceof InternalEObject) {
            if (((InternalEObject) eObject).eProxyURI() == null) {
                this.noURIProxies.put(eObject, settings);
            } else {
                addProxyToConsider(eObject, settings);
            }
        }
    }

    /**
     * Works on a copy, so the collection from the cross-referencer is left intact. With 3
     * settings, where one is held by a VSM description object and one is a DSemanticDecorator
     * target, only 1 is stored. If all settings are filtered out, the proxy is not recorded at
     * all.
     */
    private void addProxyToConsider(EObject eObject, Collection<Setting> settings) {
        // Remove settings held by VSM models or by the Sirius target and semantic elements features
        boolean isVSMPackage;
        Collection<EStructuralFeature.Setting> validSettings = new ArrayList<>(settings);
        Iterator<EStructuralFeature.Setting> iterator = validSettings.iterator();
        while (iterator.hasNext()) {
            EStructuralFeature.Setting setting = iterator.next();
            EStructuralFeature feature = setting.getEStructuralFeature();
            // A setting with no holding object yields an empty Optional. The package test is then
            // false, but the two feature tests below still apply.
            Optional<EPackage> optionalEPackage = Optional.ofNullable(setting.getEObject()).map(EObject::eClass).map(EClassifier::getEPackage);
            isVSMPackage = isVSMPackage(optionalEPackage);             
            if (isVSMPackage || feature.equals(ViewpointPackage.eINSTANCE.getDSemanticDecorator_Target()) || feature.equals(ViewpointPackage.eINSTANCE.getDRepresentationElement_SemanticElements())) {
                iterator.remove(); 
            } 
        }
        if (!validSettings.isEmpty()) {
            this.proxiesToConsider.put(eObject, validSettings);
        }
    }

    /**
     * Compares against the diagram, viewpoint and sequence description packages. An empty Optional
     * gives false.
     */
    private boolean isVSMPackage(Optional<EPackage> optionalEPackage) {
        boolean isVSMPackage = false;
        if(optionalEPackage.isPresent()) {
            EPackage ePackage = optionalEPackage.get();
            // If the object holding the setting belongs to a VSM package we do not consider it
            isVSMPackage = ePackage.equals(DescriptionPackage.eINSTANCE)
                    || ePackage.equals(org.eclipse.sirius.viewpoint.description.DescriptionPackage.eINSTANCE)
                    || ePackage.equals(org.eclipse.sirius.diagram.sequence.description.DescriptionPackage.eINSTANCE);
        }
        return isVSMPackage;
    }

    /**
     * eAllContents walks depth first, and prune skips the children of the current element.
     * Subtrees under any other kind of object are therefore never visited. The children of a DView
     * are still visited, and each of them is pruned unless it is one of the listed types.
     */
    private List<DView> collectDViews(CDOResource rootResource) {
        TreeIterator<EObject> contentIte= rootResource.eAllContents();
        List<DView> views = new ArrayList<>();
        while (contentIte.hasNext()) {
            EObject next = contentIte.next();
            if (next instanceof DView) {
                views.add((DView) next);
            } else if (!(next instanceof CDOResourceFolder 
                    || next instanceof CDOResource 
                    || next instanceof DAnalysis 
                    || next instanceof DView)) {
                // Only CDOFolder , CDOResource , DAnalysis, and DView can have DView contents
                contentIte.prune();
            }
        }
        return views;
    }

    /**
     * Recurses only into folders and resources, and stops at the first child that returns a non-OK
     * status. An InvalidURIException raised while reading the contents becomes an error status
     * through createErrorStatus, which also raises errorsDetected.
     */
    public IStatus checkResourcesStatus(CDOResourceNode resourceNode) {
        IStatus status = Status.OK_STATUS;
        try {
            Iterator<EObject> iterator = resourceNode.eContents().iterator();
            while (iterator.hasNext()) {
                EObject eObject = iterator.next();
                if (eObject instanceof CDOResourceFolder || eObject instanceof CDOResource) {
                    IStatus childStatus = checkResourcesStatus((CDOResourceNode) eObject);
                    if (!childStatus.isOK()) {
                        status = childStatus;
                        break;
                    }
                }
            }
        } catch (InvalidURIException e) {
            status = createErrorStatus(
                    "A resource should be manually removed as it is not loading properly: " 
                            + e.getURI(), e);
        }
        return status;
    }

    /**
     * Closes the transaction before its session and nulls the field, so a second call does
     * nothing. The repository manager reference is kept.
     */
    public void disconnect() {
        if (this.cdoTransaction != null) {
            CDOSession session = this.cdoTransaction.getSession();
            this.cdoTransaction.close();
            this.cdoTransaction = null;
            session.close();
        }
    }

    /**
     * Registers the credentials, connects to the repository and opens a transaction.
     */
    public IStatus initializeConnections(String repositoryName, String user, char[] pwd, String hostName,
            String port, ConnectionType connectionType) {
        // The transaction is only attempted when the repository manager was obtained. The
        // connection is logged at INFO level before the transaction is opened.
        IStatus status = createCdoRepositoryManager(repositoryName, hostName, port, user, pwd, connectionType);
        if (status.isOK()) {
            CDOSiriusActivator.getDefault().log(IStatus.INFO, MessageFormat.format(Messages.CollabRemoteDataDiagnostic_connectionToRepo,
                    connectionType.getName(), hostName, port, repositoryName));
            status = createCDOTransaction();
        }
        return status;
    }

    public Map<String, List<String>> getdView2BrokenDRepDescriptors() {
        return dView2BrokenDRepDescriptors;
    }

    public Map<String, Integer> getdView2NumberOfValidRep() {
        return dView2NumberOfRep;
    }

    private IStatus createCdoRepositoryManager(String repositoryName, String hostName, String port, String user,
            char[] pwd, ConnectionType connectionType) {
        // Registration happens before the lookup so that the connection made by the registry can
        // find these credentials. A null manager and any exception both produce an error status.
        registerCDOAuthentication(hostName, port, user, pwd);
        IStatus status = Status.OK_STATUS;
        try {
            this.repositoryManager = CDORepositoryManagerRegistry.getRepositoryManager(hostName, port,
                    repositoryName, connectionType);
            if (this.repositoryManager == null) {
                status = createErrorStatus(MessageFormat.format(Messages.CollabRemoteDataDiagnostic_connectionToRepoFailed,
                        connectionType.getName(), hostName, port, repositoryName));
            }
        } catch (Exception e) {
            status = createErrorStatus(MessageFormat.format(
                    Messages.CollabRemoteDataDiagnostic_connectionToRepoFailed, 
                    connectionType.getName(),
                    hostName, 
                    port, 
                    repositoryName), e);
        }
        return status;
    }

    private IStatus createCDOTransaction() {
        // Resets the durable locking preference to its initialization default before the
        // transaction is opened.
        CDOSiriusActivator.getDefault().putBooleanCollabPreference(CDOSiriusPreferenceKeys.PREF_ENABLE_DURABLE_LOCKING,
                Boolean.parseBoolean(CDOSiriusPreferenceKeys.PREF_ENABLE_DURABLE_LOCKING.getInitializationDefaultValue()));
        // A new editing domain with no adapter factory and no command stack gives this diagnostic
        // its own resource set.
        EditingDomain domain = new AdapterFactoryEditingDomain(null, null);
        ResourceSet resourceSet = domain.getResourceSet();
        try {
            cdoTransaction = this.repositoryManager.getOrCreateTransaction(domain.getResourceSet());
        } catch (RepositoryConnectionException e) {
            return createErrorStatus(e.getMessage(), e);
        }
        // The load-and-prefetch adapter is removed only after the transaction has been created on
        // the resource set.
        CDOResourceLoadAnPrefetchAdapter.removeCDOResourceLoadAndPrefetchAdapter(resourceSet);
        CDOSession session = cdoTransaction.getSession();
        if (session == null) {
            return createErrorStatus(Messages.CollabRemoteDataDiagnostic_cdoSessionNull);
        }
        // Turns off passive updates on the session and lock notifications on the transaction
        // before the checks read the repository.
        session.options().setPassiveUpdateEnabled(false);
        cdoTransaction.options().setLockNotificationEnabled(false);
        return Status.OK_STATUS;
    }

    protected void registerCDOAuthentication(String hostName, String port, String user, char[] pwd) {
        // The registry key is host and port joined by a colon, so "localhost" and "2036" give
        // "localhost:2036". The manager never prompts, declines to retry after a failed
        // authentication, and returns the user and password passed here.
        String hostLocation = hostName + ':' + port;
        CDOAuthenticationManagerRegistry.registerAuthenticationManager(hostLocation, new CDOAuthenticationManager() {

            @Override
            public boolean isInteractive() {
                return false;
            }

            @Override
            public void setRepositoryConfig(RepositoryConfig repositoryConfig) {
                // do nothing
            }

            @Override
            public boolean notifyAuthenticationFailed(String failureMessage) {
                return false;
            }

            @Override
            public IPasswordCredentials getCredentials() {
                return new PasswordCredentials(user, pwd);
            }
        });
    }

    /**
     * Create a new status and enable errorsDetected
     */
    public IStatus createErrorStatus(String message) {
        // Delegates with no exception, so it still raises errorsDetected.
        return createErrorStatus(message, null);
    }

    /**
     * Create a new status and enable errorsDetected
     */
    public IStatus createErrorStatus(String message, Exception e) {
        // Any caller creating an error status marks the diagnostic as failed, even if the status
        // is later discarded.
        this.errorsDetected = true;
        return new Status(IStatus.ERROR, "fr.brarivan.dsl.viewpoint.collab", message, e);
    }

}
