/*
 * Representations resource whose XML helper, while loading, inspects each custom data value as it
 * is set. For the remote-resource-location key it builds a repository config from the stored
 * RemoteResourceConfig, gets a repository manager and a transaction on this resource's resource
 * set, and checks that the referenced CDO resource path exists in the repository. A missing
 * transaction with a manager is reported as a network breakdown, and any IllegalArgumentException
 * is caught and reported through the manager's remote exception handler, so these problems do not
 * stop the load.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.remoteresource;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.InvalidDurableLockingIDException;
import fr.brarivan.dsl.viewpoint.collab.api.exception.ISiriusRemoteExceptionHandler;
import fr.brarivan.dsl.viewpoint.collab.api.model.cdoconfig.utils.CDOConfigUtils;
import fr.brarivan.dsl.viewpoint.collab.api.preferences.CDOSiriusPreferenceKeys;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RemoteResourceConfig;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

import java.text.MessageFormat;
import java.util.Optional;

import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CDOURIUtil;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.sirius.business.internal.resource.AirDResourceImpl;
import org.eclipse.sirius.business.internal.resource.parser.RepresentationsFileXMIHelper;
import org.eclipse.sirius.viewpoint.DAnalysisCustomData;
import org.eclipse.sirius.viewpoint.ViewpointPackage;

/**
 * Viewpoint Resource which checks, while loading, the remote resources referenced in its custom data.
 * 
 *
 */
public class CollaborativeAirDResourceImpl extends AirDResourceImpl {

    /**
     * Default Constructor.
     * 
     * @param uri
     *            the resource URI
     */
    public CollaborativeAirDResourceImpl(URI uri) {
        super(uri);
    }

    @Override
    protected XMLHelper createXMLHelper() {
        // Swapping in this helper is what makes the remote-resource check run during parsing.
        return new CollaborativeGMFHelper(this);
    }

    private class CollaborativeGMFHelper extends RepresentationsFileXMIHelper {

        CollaborativeGMFHelper(XMLResource resource) {
            super(resource);
        }

        @Override
        public void setValue(final EObject object, EStructuralFeature feature, Object value, int position) {
            // The value is set first because the check below reads it back through getData; it
            // only runs if the entry's key was parsed before its data.
            super.setValue(object, feature, value, position);
            if (ViewpointPackage.Literals.DANALYSIS_CUSTOM_DATA__DATA.equals(feature)) {
                final DAnalysisCustomData customData = (DAnalysisCustomData) object;
                if ("COLLAB_REMOTERESOURCE_LOCATION".equals(customData.getKey())) {
                    // For this key the stored data is assumed to be a RemoteResourceConfig; any
                    // other type would fail with a ClassCastException, which is not caught here.
                    final RemoteResourceConfig remoteResourceConfig = (RemoteResourceConfig) customData.getData();
                    final RepositoryConfig repoConfig = CDOConfigUtils.createRepositoryConfig(remoteResourceConfig);

                    CDORepositoryManager repositoryManager = null;
                    CDOTransaction transaction = null;
                    try {
                        try {
                            repositoryManager = CDORepositoryManagerRegistry.getRepositoryManager(repoConfig, CollaborativeAirDResourceImpl.this);
                            if (repositoryManager != null) {
                                // The durable locking ID is used only when the config carries one
                                // and the durable locking preference is on; otherwise a plain
                                // transaction is requested.
                                if (remoteResourceConfig.getLockingID() != null 
                                        && CDOSiriusActivator.getDefault().getBooleanCollabPreference(CDOSiriusPreferenceKeys.PREF_ENABLE_DURABLE_LOCKING)) {
                                    transaction = repositoryManager.getOrCreateTransaction(
                                            CollaborativeAirDResourceImpl.this.getResourceSet(),
                                            remoteResourceConfig.getLockingID());
                                } else {
                                    transaction = repositoryManager.getOrCreateTransaction(
                                            CollaborativeAirDResourceImpl.this.getResourceSet());
                                }
                            }
                        } catch (InvalidDurableLockingIDException exception) {
                            // With an invalid locking ID the helper falls back to a plain
                            // transaction, then notifies the handler so the invalid ID can be
                            // dealt with.
                            if (repositoryManager != null) {
                                transaction = repositoryManager.getOrCreateTransaction(
                                        CollaborativeAirDResourceImpl.this.getResourceSet());
                                repositoryManager.getRemoteExceptionHandler().handleInvalidDurableLockingID(repositoryManager);
                            }
                        }
                        
                        // An invalid stored URI surfaces as an IllegalArgumentException from
                        // URI.createURI and ends up in the catch below.
                        final URI cdoResourceUri = URI.createURI(remoteResourceConfig.getUri());
                        final String resourcePath = CDOURIUtil.extractResourcePath(cdoResourceUri);
                        /*
                         * Check if the URI of the remote resource stored among the Custom Data is valid.
                         */
                        if (transaction != null && transaction.hasResource(resourcePath)) {
                            /* Nothing to do, the Remote Resource was found on the remote referenced repository. */
                        } else if (transaction == null && repositoryManager != null) {
                            // A manager without a transaction is treated as an unreachable server,
                            // reported with this resource's URI.
                            repositoryManager.getRemoteExceptionHandler().handleNetworkBreakdown(repositoryManager, 
                                    ISiriusRemoteExceptionHandler.SERVER_NOT_REACHABLE_ERROR_MESSAGE, Optional.of(CollaborativeAirDResourceImpl.this.resourceURI));
                        } else {
                            // Covers a transaction lacking the resource path and the case with no
                            // manager; in the latter the catch below reports nothing, so loading
                            // continues silently.
                            throw new IllegalArgumentException(MessageFormat.format(
                                    Messages.CollaborativeGMFHelper_invalidResourceReferenceErrorMessagePattern, cdoResourceUri));
                        }
                    } catch (final IllegalArgumentException exception) {
                        // The failure is turned into a handler call instead of propagating out of
                        // setValue.
                        if (repositoryManager != null) {
                            repositoryManager.getRemoteExceptionHandler().handleNetworkBreakdown(repositoryManager, 
                                    exception.getMessage(), Optional.of(CollaborativeAirDResourceImpl.this.resourceURI));
                        }
                    }
                }
            }
        }
    }

}
