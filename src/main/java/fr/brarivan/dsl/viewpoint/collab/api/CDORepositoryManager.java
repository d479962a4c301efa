package fr.brarivan.dsl.viewpoint.collab.api;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.api.branch.CDOBranchSelectorRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.branch.IBranchSelector;
import fr.brarivan.dsl.viewpoint.collab.api.exception.ISiriusRemoteExceptionHandler;
import fr.brarivan.dsl.viewpoint.collab.api.lock.CDOLockManager;
import fr.brarivan.dsl.viewpoint.collab.api.lock.DetachedObjectLocker;
import fr.brarivan.dsl.viewpoint.collab.api.preferences.CDOSiriusPreferenceKeys;
import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;
import fr.brarivan.dsl.viewpoint.collab.common.user.protocol.OpenIDAuthenticationInfo;
import fr.brarivan.dsl.viewpoint.collab.internal.CDOSiriusInvalidationPolicy;
import fr.brarivan.dsl.viewpoint.collab.internal.CDOSiriusStaleReferencePolicy;
import fr.brarivan.dsl.viewpoint.collab.internal.ChangedObjectLocker;
import fr.brarivan.dsl.viewpoint.collab.internal.EMFTAwareInvalidCrossReferenceResolver;
import fr.brarivan.dsl.viewpoint.collab.internal.ForbiddenStaleReferenceCleaner;
import fr.brarivan.dsl.viewpoint.collab.internal.RevisionEvictionDetector;
import fr.brarivan.dsl.viewpoint.collab.internal.StreamWrapperProviderRegistry;
import fr.brarivan.dsl.viewpoint.collab.internal.exception.ISiriusRemoteExceptionHandlerRegistry;
import fr.brarivan.dsl.viewpoint.collab.internal.lock.DetachedObjectLockerImpl;
import fr.brarivan.dsl.viewpoint.collab.internal.lock.PermissionAuthorityNotifier;
import fr.brarivan.dsl.viewpoint.collab.internal.lock.listener.RelaxedConflictResolver;
import fr.brarivan.dsl.viewpoint.collab.internal.session.OpenIDConnectAuthenticationManagerProvider;
import fr.brarivan.dsl.viewpoint.collab.internal.session.SiriusRecoveringCDOSessionConfigurationImpl;
import fr.brarivan.dsl.viewpoint.collab.internal.session.WSConnectorArgumentHelper;
import fr.brarivan.dsl.viewpoint.collab.internal.signal.OpenIDConnectProtocolHelper;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.cdo.common.CDOCommonSession;
import org.eclipse.emf.cdo.common.branch.CDOBranch;
import org.eclipse.emf.cdo.common.lock.IDurableLockingManager;
import org.eclipse.emf.cdo.common.revision.CDORevisionManager;
import org.eclipse.emf.cdo.common.util.CDOException;
import org.eclipse.emf.cdo.net4j.CDONet4jSession;
import org.eclipse.emf.cdo.net4j.CDONet4jSessionConfiguration;
import org.eclipse.emf.cdo.net4j.CDONet4jUtil;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.session.remote.CDORemoteSession;
import org.eclipse.emf.cdo.session.remote.CDORemoteSessionManager;
import org.eclipse.emf.cdo.spi.common.revision.InternalCDORevisionCache;
import org.eclipse.emf.cdo.spi.common.revision.InternalCDORevisionManager;
import org.eclipse.emf.cdo.transaction.CDOPushTransaction;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.internal.cdo.session.DelegatingSessionProtocol;
import org.eclipse.emf.internal.cdo.view.CDOViewImpl;
import org.eclipse.emf.spi.cdo.CDOMergingConflictResolver;
import org.eclipse.emf.spi.cdo.InternalCDOSession;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.emf.transaction.util.ValidateEditSupport;
import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.channel.ChannelException;
import org.eclipse.net4j.connector.ConnectorException;
import org.eclipse.net4j.connector.IConnector;
import org.eclipse.net4j.signal.RemoteException;
import org.eclipse.net4j.tcp.TCPUtil;
import org.eclipse.net4j.tcp.ssl.SSLUtil;
import org.eclipse.net4j.util.concurrent.TimeoutRuntimeException;
import org.eclipse.net4j.util.container.ContainerUtil;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.factory.ProductCreationException;
import org.eclipse.net4j.util.io.IStreamWrapper;
import org.eclipse.net4j.util.lifecycle.LifecycleException;
import org.eclipse.net4j.util.security.NotAuthenticatedException;
import org.eclipse.net4j.ws.WSUtil;
import org.eclipse.net4j.wss.WSSUtil;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.common.tools.api.util.StringUtil;
import org.eclipse.sirius.ecore.extender.business.api.permission.IPermissionAuthority;
import org.eclipse.sirius.ecore.extender.business.api.permission.PermissionAuthorityRegistry;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * This class is responsible for managing connections to a CDO Repository.
 * <p>
 * It provides its connection to one or several Viewpoint {@link Session}s, and is reponsible for
 * the management of the CDO {@link CDOSession}s and {@link CDOTransaction}s necessary for this
 * sharing.
 * </p>
 */
public final class CDORepositoryManager {

    /**
     * If this option is true, the CDO mechanism and Viewpoint locking mechanism are not used,
     * otherwise they are active.
     */
    public static final String DEACTIVATE_LOCK_MECHANISM = "DEACTIVATE_LOCK_MECHANISM"; //$NON-NLS-1$

    /**
     * The timeout duration for connecting.
     * <p>
     * This is a time limit for connections to the CDO Repository. After this delay expires we
     * consider that connection can not be done.
     * </p>
     */
    public static final int TEST_CONNECTION_TIMEOUT = 10 * 1000;

    /**
     * The timeout duration for general operations.
     * <p>
     * This is a time limit for all operations, except connections, via CDO Repositories. After this
     * delay expires we consider that the operation can not be done.
     */
    public static final long DEFAULT_CONNECTION_TIMEOUT = Long.parseLong(CDOSiriusPreferenceKeys.PREF_CDO_SESSION_TIME_OUT
            .getInitializationDefaultValue());

    /**
     * System property read each time a session is opened; when unset it counts as true.
     */
    private static final String REMOTE_SESSION_MANAGER_SUBSCRIPTION = "fr.brarivan.dsl.viewpoint.collab.remoteSessionManagerSubscription"; //$NON-NLS-1$

    private static final String DASH = "-"; //$NON-NLS-1$

    private static final String NET4J = "/net4j"; //$NON-NLS-1$

    /**
     * This property allows to override the default acceptor for web socket or web socket secure.
     */
    private static final String VIEWPOINT_COLLAB_NET4J_WS_ACCEPTOR = "fr.brarivan.dsl.viewpoint.collab.net4j.ws.acceptor"; //$NON-NLS-1$

    /**
     * This property allows to override the default path in the web socket or web socket secure url
     * to set the location of the net4j service.
     */
    private static final String VIEWPOINT_COLLAB_NET4J_WS_PATH = "fr.brarivan.dsl.viewpoint.collab.net4j.ws.path"; //$NON-NLS-1$

    private static final String PROTOCOL_DELIMITER = "://"; //$NON-NLS-1$

    /**
     * Computed once when the class is loaded. Both the durable locking preference and the save and
     * commit decorrelation preference must be true, and later changes to them are not seen.
     */
    private static final boolean ENABLE_PUSH_TRANSACTIONS = CDOSiriusActivator.getDefault()
            .getBooleanCollabPreference(CDOSiriusPreferenceKeys.PREF_ENABLE_DURABLE_LOCKING)
            && CDOSiriusActivator.getDefault().getBooleanCollabPreference(
                    CDOSiriusPreferenceKeys.PREF_ENABLE_SAVE_AND_COMMIT_DECORELATION);

    /**
     * This field controls the automatic release of locks from {@link CDOTransaction}.
     * <ul>
     * <li>If this field is false (default), user must release his locks manually.</li>
     * <li>If this field is true, locks are released automatically after commit.</li>
     * </ul>
     * <p>
     * This configuration is used in {@link #updateTransactionOptions(CDOTransaction, Map)}.
     */
    private static final boolean ENABLE_AUTO_RELEASE_LOCK = false;

    private IConnector connector;

    private IManagedContainer container;

    private CDONet4jSessionConfiguration cdoSessionConfiguration;

    /**
     * One session is shared by every transaction this manager opens. closeSession sets it to null
     * only when it was still open.
     */
    private CDOSession session;

    private String id;

    private final RepositoryConfig repositoryConfig;

    /**
     * Weak keys let entries vanish once a resource set or transaction is no longer reachable.
     * Closing a transaction still removes its entries explicitly and disposes the helpers they
     * hold.
     */
    private final Map<ResourceSet, CDOTransaction> activeTransactions = new WeakHashMap<ResourceSet, CDOTransaction>();

    private final Map<CDOTransaction, CDOPushTransaction> transactionsToPushTransactions = new WeakHashMap<CDOTransaction, CDOPushTransaction>();

    private final Map<CDOTransaction, DetachedObjectLocker> transactionToDetachedObjectLockers = new WeakHashMap<CDOTransaction, DetachedObjectLocker>();

    private final Map<CDOTransaction, ForbiddenStaleReferenceCleaner> cdoTransactionToForbiddenStaleReferenceCleaners = new WeakHashMap<CDOTransaction, ForbiddenStaleReferenceCleaner>();

    private final Map<CDOTransaction, PermissionAuthorityNotifier> cdoTransactionToPermissionAuthorityNotifiers = new WeakHashMap<CDOTransaction, PermissionAuthorityNotifier>();

    private final Map<CDOTransaction, ChangedObjectLocker> cdoTransactionToChangeObjectLocker = new WeakHashMap<CDOTransaction, ChangedObjectLocker>();

    private CDOAuthenticationManager authenticationManager;

    private ISiriusRemoteExceptionHandler remoteExceptionHandler;

    /**
     * Default constructor method.
     * 
     * @param config
     *            the {@link RepositoryConfig} from which to create a manager
     */
    CDORepositoryManager(RepositoryConfig config) {
        this.repositoryConfig = config;
    }

    /**
     * Returns the configuration for the repository managed by this <code>CDORepositoryManager</code>
     * as a {@link RepositoryConfig}.
     * 
     * @return the configuration for the connection managed by this
     *         <code>CDORepositoryManager</code>
     */
    public RepositoryConfig getRepositoryConfiguration() {
        return repositoryConfig;
    }

    /**
     * Returns a {@link CDOTransaction} on the current {@link CDOSession} associated with the
     * {@link ResourceSet} of a {@link Session} supported by a Remote CDO Repository.
     * <p>
     * If the <code>CDORepositoryManager</code> already contains a <code>CDOTransaction</code> on the
     * {@link CDOSession} associated with the same <code>ResourceSet</code> from the
     * <code>Session</code>, it is returned by this method. If no such <code>CDOTransaction</code>
     * exists yet, this method creates one and adds it to the <code>CDORepositoryManager</code> for
     * future use.
     * </p>
     * <p>
     * This convenience function uses {@link #getOrCreateTransaction(Session, Map)} with an empty
     * set of options as argument.
     * </p>
     *
     * @return a <code>CDOTransaction</code> that can be used to connect to a Remote CDO Repository
     *         from this <code>CDORepositoryManager</code>.
     * @throws RepositoryConnectionException
     *             if a transaction cannot be opened for lack of connection or if the connection is
     *             not allowed by the user's authorizations.
     * @see #getOrCreateTransaction(Session, Map)
     * @see #getOrCreateTransaction(ResourceSet)
     */
    public CDOTransaction getOrCreateTransaction(Session viewpointSession)
            throws RepositoryConnectionException {
        final Map<String, Object> options = new HashMap<String, Object>();
        return doGetOrCreateTransaction(viewpointSession, options);
    }

    /**
     * Returns a {@link CDOTransaction} on the current {@link CDOSession} associated with the
     * {@link ResourceSet} of a {@link Session} supported by a Remote CDO Repository.
     * <p>
     * If the <code>CDORepositoryManager</code> already contains a <code>CDOTransaction</code> on the
     * {@link CDOSession} associated with the same <code>ResourceSet</code> from the
     * <code>Session</code>, it is returned by this method. If no such <code>CDOTransaction</code>
     * exists yet, this method creates one and adds it to the <code>CDORepositoryManager</code> for
     * future use.
     * </p>
     *
     * @return a <code>CDOTransaction</code> that can be used to connect to a Remote CDO Repository
     *         from this <code>CDORepositoryManager</code>.
     * @throws RepositoryConnectionException
     *             if a transaction cannot be opened for lack of connection or if the connection is
     *             not allowed by the user's authorizations.
     * @see #getOrCreateTransaction(Session)
     * @see #getOrCreateTransaction(ResourceSet)
     */
    public CDOTransaction getOrCreateTransaction(Session viewpointSession, Map<String, Object> options)
            throws RepositoryConnectionException {
        return doGetOrCreateTransaction(viewpointSession, options);
    }

    /**
     * Returns a {@link CDOTransaction} on the current {@link CDOSession} associated with the
     * {@link ResourceSet} of a {@link Session} supported by a Remote CDO Repository.
     * <p>
     * If the <code>CDORepositoryManager</code> already contains a <code>CDOTransaction</code> on the
     * {@link CDOSession} associated with the same <code>ResourceSet</code> from the
     * <code>Session</code>, it is returned by this method. If no such <code>CDOTransaction</code>
     * exists yet, this method creates one and adds it to the <code>CDORepositoryManager</code> for
     * future use.
     * </p>
     *
     * @param options
     *            optional options for the usage of the <code>CDOManager</code>, given as a
     *            <code>Map</code>.
     * @return a <code>CDOTransaction</code> that can be used to connect to a Remote CDO Repository
     *         from this <code>CDORepositoryManager</code>.
     * @throws RepositoryConnectionException
     *             if a transaction cannot be opened for lack of connection or if the connection is
     *             not allowed by the user's authorizations.
     */
    private CDOTransaction doGetOrCreateTransaction(Session viewpointSession,
            Map<String, Object> options) throws RepositoryConnectionException {
        // Each call with a session that has a session resource overwrites the id, including one
        // set through setId. Without a session resource the previous id is kept.
        final Resource sessionResource = viewpointSession.getSessionResource();
        if (sessionResource != null) {
            // The URI of the session resource is used as the id of this manager.
            final URI sessionResourceURI = sessionResource.getURI();
            id = sessionResourceURI.toString();
        }
        // Both checks run before any session is opened, so an invalid Sirius session never causes
        // a connection attempt.
        if (viewpointSession.getTransactionalEditingDomain() == null) {
            throw new RepositoryConnectionException(
                    Messages.CDORepositoryManager_invalidSessionWithNoTransactionalEditingDomainTransactionCreationError);
        } else if (viewpointSession.getTransactionalEditingDomain().getResourceSet() == null) {
            throw new RepositoryConnectionException(
                    Messages.CDORepositoryManager_invalidSessionWithNoResourceSetTransactionCreationError);
        }
        return getOrCreateTransaction(viewpointSession.getTransactionalEditingDomain()
                .getResourceSet(), Optional.<String> empty(), options);
    }

    /**
     * Returns a {@link CDOTransaction} on the current {@link CDOSession} associated with the
     * {@link ResourceSet} of a {@link Session} supported by a Remote CDO Repository.
     * <p>
     * If the <code>CDORepositoryManager</code> already contains a <code>CDOTransaction</code> on the
     * {@link CDOSession} associated with the same <code>ResourceSet</code>, it is returned by this
     * method. If no such <code>CDOTransaction</code> exists yet, this method creates one and adds
     * it to the <code>CDORepositoryManager</code> for future use.
     * </p>
     * <p>
     * This convenience function uses
     * {@link #getOrCreateTransaction(ResourceSet, Optional, Map)} with an empty set of options as
     * argument.
     * </p>
     *
     * @return a <code>CDOTransaction</code> that can be used to connect to a Remote CDO Repository
     *         from this <code>CDORepositoryManager</code>.
     * @throws RepositoryConnectionException
     *             if a transaction cannot be opened for lack of connection or if the connection is
     *             not allowed by the user's authorizations.
     * @see #getOrCreateTransaction(Session, Map)
     * @see #getOrCreateTransaction(Session)
     */
    public CDOTransaction getOrCreateTransaction(ResourceSet resourceSet)
            throws RepositoryConnectionException {
        return getOrCreateTransaction(resourceSet, Optional.<String> empty(),
                new HashMap<String, Object>());
    }

    /**
     * Returns a {@link CDOTransaction} on the current {@link CDOSession} associated with the
     * {@link ResourceSet} of a {@link Session} supported by a Remote CDO Repository.
     * <p>
     * If the <code>CDORepositoryManager</code> already contains a <code>CDOTransaction</code> on the
     * {@link CDOSession} associated with the same <code>ResourceSet</code>, it is returned by this
     * method. If no such <code>CDOTransaction</code> exists yet, this method creates one with the
     * given durable locking id and adds it to the <code>CDORepositoryManager</code> for future use.
     * </p>
     * <p>
     * This convenience function uses
     * {@link #getOrCreateTransaction(ResourceSet, Optional, Map)} with an empty set of options as
     * argument.
     * </p>
     *
     * @return a <code>CDOTransaction</code> that can be used to connect to a Remote CDO Repository
     *         from this <code>CDORepositoryManager</code>.
     * @throws RepositoryConnectionException
     *             if a transaction cannot be opened for lack of connection or if the connection is
     *             not allowed by the user's authorizations.
     * @see #getOrCreateTransaction(Session, Map)
     * @see #getOrCreateTransaction(Session)
     */
    public CDOTransaction getOrCreateTransaction(ResourceSet resourceSet, String durableLockingID)
            throws RepositoryConnectionException {
        // An id that StringUtil reports as empty is rejected before any session is opened.
        if (StringUtil.isEmpty(durableLockingID)) {
            throw new InvalidDurableLockingIDException(
                    Messages.CDORepositoryManager_invalidDurableLockingIdError);
        }
        return getOrCreateTransaction(resourceSet, Optional.of(durableLockingID),
                new HashMap<String, Object>());
    }

    /**
     * Returns a {@link CDOTransaction} on the current {@link CDOSession} associated with the
     * {@link ResourceSet} of a {@link Session} supported by a Remote CDO Repository.
     * <p>
     * If the <code>CDORepositoryManager</code> already contains a <code>CDOTransaction</code> on the
     * {@link CDOSession} associated with the same <code>ResourceSet</code>, it is returned by this
     * method. If no such <code>CDOTransaction</code> exists yet, this method creates one and adds
     * it to the <code>CDORepositoryManager</code> for future use.
     * </p>
     *
     * @param options
     *            optional options for the usage of the <code>CDOManager</code>.
     * @return a <code>CDOTransaction</code> that can be used to connect to a Remote CDO Repository
     *         from this <code>CDORepositoryManager</code>.
     * @throws RepositoryConnectionException
     *             if a transaction cannot be opened for lack of connection or if the connection is
     *             not allowed by the user's authorizations.
     * @see #getOrCreateTransaction(Session, Map)
     * @see #getOrCreateTransaction(Session)
     * @see #getOrCreateTransaction(ResourceSet)
     */
    public CDOTransaction getOrCreateTransaction(ResourceSet resourceSet,
            Optional<String> durableLockingID, Map<String, Object> options)
            throws RepositoryConnectionException {

        // Every change to the transaction map and every session open or close happens under this
        // monitor, and the closeTransaction methods take the same one. Java monitors are
        // reentrant, so the nested calls made while it is held cannot block themselves.
        synchronized (activeTransactions) {
            final CDOSession activeSession = getOrCreateSession();
            boolean sessionShouldBeClosedOnFailure = true;
            try {
                // Nothing is opened when a transaction is already mapped to this resource set or
                // no session is available. The finally block then decides between returning the
                // mapped transaction and failing.
                if (activeTransactions.get(resourceSet) == null && session != null) {
                    CDOTransaction newTransaction = null;
                    if (durableLockingID.isPresent()) {
                        newTransaction = activeSession.openTransaction(durableLockingID.get(),
                                resourceSet);
                        CDOSiriusActivator.getDefault().logInConsole(IStatus.INFO,
                                "Repository Manager->OPEN CDO TRANSACTION EXISTING DURABLEID:" + newTransaction.toString() + DASH + newTransaction.getSession().toString()); //$NON-NLS-1$
                    } else {
                        // Search and affect the pertinent CDOBranch to the new transaction.
                        final Optional<CDOBranch> branch = getBranchForNewTransaction(activeSession);
                        if (branch.isPresent()) {
                            newTransaction = activeSession.openTransaction(branch.get(), resourceSet);
                        } else {
                            newTransaction = activeSession.openTransaction(resourceSet);
                        }
                        CDOSiriusActivator.getDefault().logInConsole(IStatus.INFO,
                                "Repository Manager->OPEN CDO TRANSACTION:" + newTransaction.toString() + DASH + newTransaction.getSession().toString()); //$NON-NLS-1$
                    }
                    // The transaction is mapped before it is configured, so the map entry exists
                    // while updateTransactionOptions and the lock manager run.
                    activeTransactions.put(resourceSet, newTransaction);

                    updateTransactionOptions(newTransaction, options);
                    CDOLockManager.INSTANCE
                            .computeLockedElementsFromDurableTransaction(newTransaction);

                }
                CDOResourceLoadAnPrefetchAdapter.addCDOResourceLoadAndPrefetchAdapter(resourceSet);
            } catch (IDurableLockingManager.LockAreaNotFoundException e) {
                // An unknown durable locking id means the connection itself works, so the session
                // is kept open and only the id is reported as invalid.
                sessionShouldBeClosedOnFailure = false;
                throw new InvalidDurableLockingIDException(e.getMessage());
            } catch (RuntimeException e) {
                CDOSiriusActivator.getDefault().logInConsole(IStatus.ERROR,
                        "Repository Manager->OPEN CDO TRANSACTION: transaction-" + session.toString()); //$NON-NLS-1$
            } finally {
                // This check runs on every exit path. A transaction that is present and still open
                // is returned even if an exception was caught above, because a return inside
                // finally discards any exception still in flight.
                if (activeTransactions.get(resourceSet) != null
                        && !activeTransactions.get(resourceSet).isClosed()) {
                    return activeTransactions.get(resourceSet);
                }
                // Reached only when no open transaction exists for the resource set. closeSession
                // tears down the single session, connector and container shared by every
                // transaction of this manager, and unregisters the manager.
                if (sessionShouldBeClosedOnFailure) {
                    closeSession();
                }
            }
            // Reached only when no open transaction is mapped to the resource set and no other
            // exception has left the block.
            throw new RepositoryConnectionException(
                    MessageFormat.format(Messages.CDORepositoryManager_repositoryConnectionErrorPattern,
                            getRepositoryConfiguration().getRepositoryName(),
                            getRepositoryConfiguration().getHostLocation()));
        }
    }

    /**
     * Returns null when push transactions are disabled, or when the session offers no file for
     * storing changes. A non-collaborative session is rejected before the flag is even checked.
     */
    public CDOPushTransaction getOrCreatePushTransaction(Session viewpointSession)
            throws RepositoryConnectionException {
        CDOPushTransaction pushTransaction = null;
        if (!(viewpointSession instanceof CollaborativeSession)) {
            throw new IllegalArgumentException(
                    Messages.CDORepositoryManager_invalidSessionTypeError);
        }
        if (ENABLE_PUSH_TRANSACTIONS) {
            final CDOTransaction sessionTransaction = getOrCreateTransaction(viewpointSession);
            // At most one push transaction is created per session transaction. Later calls reuse
            // the mapped one.
            if (transactionsToPushTransactions.get(sessionTransaction) == null) {
                final File file = ((CollaborativeSession) viewpointSession)
                        .getFileForStoringChanges();
                if (file != null) {
                    try {
                        pushTransaction = new CDOPushTransaction(sessionTransaction, file, true);
                        transactionsToPushTransactions.put(sessionTransaction, pushTransaction);
                    } catch (final IOException | IllegalStateException e) {
                        throw new RepositoryConnectionException(
                                Messages.CDORepositoryManager_nonCommittedChangesLoadingError,
                                e.getMessage());
                    }
                }
            }
            // Read back from the map so that a newly created push transaction and one created by
            // an earlier call are returned the same way.
            pushTransaction = transactionsToPushTransactions.get(sessionTransaction);
        }
        return pushTransaction;
    }

    /**
     * Close a transaction owned by this manager and clears all CDO related stuff related to the
     * transaction.
     * 
     * @param activeTransaction
     *            the transaction to close.
     */
    public void closeTransaction(CDOTransaction activeTransaction) {
        // The mapping is removed before the transaction is closed. When the last mapped
        // transaction goes, the shared session goes with it.
        synchronized (activeTransactions) {
            try {
                if (activeTransactions.containsKey(activeTransaction.getResourceSet())) {
                    activeTransactions.remove(activeTransaction.getResourceSet());
                    doCloseTransaction(activeTransaction);
                    if (activeTransactions.isEmpty()) {
                        closeSession();
                    }
                }
            } catch (NullPointerException e) {
                if (activeTransaction != null && !activeTransaction.isClosed()) {
                    doCloseTransaction(activeTransaction);
                }
                if (activeTransaction != null && activeTransaction.getSession().isClosed()) {
                    CDORepositoryManagerRegistry.removeRepositoryManager(repositoryConfig);
                } else if (activeTransaction != null
                        && activeTransaction.getSession().getViews().length == 0) {
                    closeSession();
                }
            }
        }
    }

    /**
     * Close a transaction owned by this manager associated to the
     * <code>TransactionalEditingDomain</code>.
     */
    public void closeTransaction(TransactionalEditingDomain transactionalEditingDomain) {
        synchronized (activeTransactions) {
            if (transactionalEditingDomain != null
                    && activeTransactions.containsKey(transactionalEditingDomain.getResourceSet())) {
                final CDOTransaction activeTransaction = activeTransactions
                        .get(transactionalEditingDomain.getResourceSet());
                closeTransaction(activeTransaction);
            }
        }
    }

    /**
     * Closes the {@link CollaborativeSession#getTransactionalEditingDomain()} transaction to which
     * the {@link Session} is attached if any.
     * 
     * @param collabSession
     *            the {@link CollaborativeSession} to close if any.
     */
    public void closeTransaction(CollaborativeSession collabSession) {
        synchronized (activeTransactions) {
            closeTransaction(collabSession.getTransactionalEditingDomain());
        }
    }

    /**
     * Closes all {@link CDOTransaction} of this {@link CDORepositoryManager}.
     * 
     */
    public void closeAllActiveTransactions() {
        synchronized (activeTransactions) {
            // Transactions that are already closed are skipped. The map is cleared and the session
            // closed in every case.
            for (final CDOTransaction activeTransaction : activeTransactions.values()) {
                if (!activeTransaction.isClosed()) {
                    doCloseTransaction(activeTransaction);
                }
            }
            activeTransactions.clear();
            closeSession();
        }
    }

    /**
     * Returns the detached object locker to be used when persisting related models in the workspace
     * and sharing them again.
     * <p>
     * The detached object locker is responsible for locking remote objects whenever at least one
     * related object is locally detached. At the remote level, no other user may be able to attach
     * the local object as their edit will automatically be reverted.
     * </p>
     * <p>
     * It must be disposed when used over. Note that this will occur automatically in
     * {@link #closeTransaction(CDOTransaction)} and
     * {@link #closeTransaction(TransactionalEditingDomain)}.
     * </p>
     * 
     * @param transaction
     *            the transaction used to retrieve proxy resolvers
     * @return the configured {@link DetachedObjectLocker locker} for this {@link ResourceSet}.
     */
    private DetachedObjectLocker getDetachedObjectLocker(CDOTransaction transaction) {
        // Lockers are cached per plain transaction. If a push transaction exists on the first
        // call, the locker is built on the push transaction, so the push transaction must be
        // created before the first call for the locker to use it.
        DetachedObjectLocker detachedObjectLocker = transactionToDetachedObjectLockers
                .get(transaction);
        if (detachedObjectLocker == null) {
            CDOTransaction lockerTransaction = transaction;
            final CDOPushTransaction cdoPushTransaction = transactionsToPushTransactions
                    .get(transaction);
            if (cdoPushTransaction != null) {
                lockerTransaction = cdoPushTransaction;
            }
            // A null transaction, such as a resource set with no active transaction, yields a null
            // locker, and nothing is cached.
            if (lockerTransaction != null) {
                detachedObjectLocker = new DetachedObjectLockerImpl(lockerTransaction);
                transactionToDetachedObjectLockers.put(transaction, detachedObjectLocker);
            }

        }
        return detachedObjectLocker;
    }

    /**
     * Returns null when no transaction is mapped to the resource set.
     */
    public DetachedObjectLocker getDetachedObjectLocker(ResourceSet resourceSet) {
        return getDetachedObjectLocker(activeTransactions.get(resourceSet));
    }

    /**
     * Returns the {@link ForbiddenStaleReferenceCleaner} related to the given
     * {@link CDOTransaction}.
     * 
     * @param cdoTransaction
     *            the {@link CDOTransaction} for which we have to retrive a
     *            {@link ForbiddenStaleReferenceCleaner}.
     * @return the {@link ForbiddenStaleReferenceCleaner} related to the given {@link CDOTransaction}
     *         or <code>null</code> if not found.
     */
    public ForbiddenStaleReferenceCleaner getForbiddenStaleReferenceCleaner(
            CDOTransaction cdoTransaction) {
        return cdoTransactionToForbiddenStaleReferenceCleaners.get(cdoTransaction);
    }

    private CDOSession getOrCreateSession() throws RepositoryConnectionException {
        try {
            if (cdoSessionConfiguration == null) {
                createSessionConfiguration();
            }
            // A session counts as valid only while its DelegatingSessionProtocol still has a
            // delegate. Any other session is closed here so the check below opens a new one.
            if (session != null && !validateExistingSessionProtocolAsDelegate()) {
                CDOSiriusActivator.getDefault().logInConsole(IStatus.INFO,
                        "Repository Manager->CLOSE CDO INVALID SESSION:" + session); //$NON-NLS-1$
                session.close();
            }
            // A closed session is not reopened while the remote exception handler reports a
            // pending connection error for this manager. In that case the closed session is
            // returned as is.
            if (session == null
                    || (session.isClosed() && !getRemoteExceptionHandler()
                            .isConnectionErrorPending(this))) {
                session = cdoSessionConfiguration.openNet4jSession();
                CDOSiriusActivator.getDefault().logInConsole(IStatus.INFO,
                        "Repository Manager->OPEN CDO SESSION:" + session); //$NON-NLS-1$
                // Make sure passive update is enabled.
                session.options().setPassiveUpdateEnabled(true);
                // ADDITIONS mode makes passive updates also deliver objects created by other
                // sessions, not only invalidations of known ones.
                session.options().setPassiveUpdateMode(
                        CDOCommonSession.Options.PassiveUpdateMode.ADDITIONS);
                // Applied right after opening because testSessionConfiguration temporarily lowers
                // the timeout on the same session.
                setTimeoutToPreferenceOrDefaultValue();
                final Bundle cdoBundle = Platform.getBundle("org.eclipse.emf.cdo"); //$NON-NLS-1$
                // The revision eviction listener is installed only when the CDO bundle is present,
                // is at least the version parsed below, and exposes the internal revision manager.
                // Otherwise the step is skipped silently.
                if (cdoBundle != null) {
                    final Version version = cdoBundle.getVersion();
                    final Version expectedVersion = Version.parseVersion("4.4.0"); //$NON-NLS-1$
                    if (version.compareTo(expectedVersion) >= 0) {
                        final CDORevisionManager revisionManager = session.getRevisionManager();
                        if (revisionManager instanceof InternalCDORevisionManager) {
                            final InternalCDORevisionCache cache = ((InternalCDORevisionManager) revisionManager)
                                    .getCache();
                            cache.addListener(new RevisionEvictionDetector(cache));
                        }
                    }
                }
                // Registered with the current id. That id is null until a session with a session
                // resource has gone through doGetOrCreateTransaction or setId has been called.
                CDORepositoryManagerRegistry
                        .registerCDORepositoryManager(this, session, id);
                final CDORemoteSessionManager remoteSessionManager = session
                        .getRemoteSessionManager();
                // The system property defaults to "true". Any value that Boolean.valueOf does not
                // read as true turns off forced subscription to remote session events.
                if (remoteSessionManager != null && Boolean
                        .valueOf(System.getProperty(REMOTE_SESSION_MANAGER_SUBSCRIPTION, "true"))) { //$NON-NLS-1$
                    remoteSessionManager.setForceSubscription(true);
                }
            }
        } catch (TimeoutRuntimeException | LifecycleException e) {
            closeSession();
            throw new RepositoryConnectionException(
                    Messages.CDORepositoryManager_connectionTimeoutError, e.getMessage());
        } catch (ChannelException ce) {
            closeSession();
            throw new RepositoryConnectionException(ce.getMessage(),
                    Messages.CDORepositoryManager_channelConnectionError);
        } catch (CDOException cdoE) {
            closeSession();
            throw new RepositoryConnectionException(cdoE.getMessage(), cdoE.getMessage());
        } catch (NotAuthenticatedException nae) {
            // Rethrown unchanged after teardown, so callers can tell a rejected login apart from
            // the connection failures that are wrapped in RepositoryConnectionException.
            closeSession();
            throw nae;
        } catch (RemoteException net4je) {
            // A SecurityException behind the remote failure lets the authentication manager ask
            // for new credentials. If it accepts, the session is dropped and the method recurses,
            // which repeats as long as the manager keeps accepting. If it declines, no exception
            // propagates and the session field is returned as it stands.
            if (net4je.getCause() instanceof SecurityException) {
                if (authenticationManager != null
                        && authenticationManager.notifyAuthenticationFailed(net4je.getMessage())) {
                    session = null;
                    getOrCreateSession();
                }
            } else {
                closeSession();
                // The server-side RepositoryNotFoundException class prefix is stripped, so the
                // CDOException carries only the server's message text.
                throw new org.eclipse.emf.cdo.common.util.CDOException(net4je.getMessage().replace(
                        "org.eclipse.emf.cdo.server.RepositoryNotFoundException:", "")); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } catch (ProductCreationException e) {
            closeSession();
            throw new RepositoryConnectionException(e.getMessage(), e.getMessage());
        } catch (ConnectorException e) {
            closeSession();
            throw new RepositoryConnectionException(e.getMessage(), e.getMessage());
        }
        return session;
    }

    /**
     * Tests the connection to the repository by opening and closing a transaction with a shorter
     * timeout.
     */
    public boolean testSessionConfiguration() throws RepositoryConnectionException {
        boolean isOk = false;
        CDOTransaction transaction = null;
        try {
            final CDOSession currentSession = getOrCreateSession();
            // A null session means no connection could be made, so the test reports false instead
            // of throwing.
            if (currentSession == null) {
                return false;
            }
            // The 10 * 1000 ms limit gives the test 10 seconds to reach the server. The finally
            // block restores the preference value even when the test fails.
            if (currentSession instanceof CDONet4jSession) {
                // Set a shorter timeout for test connection in order to check that the server is up.
                ((CDONet4jSession) currentSession).options().getNet4jProtocol()
                        .setTimeout(TEST_CONNECTION_TIMEOUT);
            }
            transaction = currentSession.openTransaction();
            CDOSiriusActivator.getDefault().logInConsole(IStatus.INFO,
                    "Repository Manager->OPEN TEST TRANSACTION:" + transaction.toString() + DASH + currentSession); //$NON-NLS-1$
            isOk = !transaction.isClosed();
        } catch (RepositoryConnectionException e) {
            closeSession();
            CDOSiriusActivator.getDefault().log(IStatus.ERROR, e.getMessage(), e);
            throw e;
        } catch (LifecycleException e) {
            closeSession();
            throw new RepositoryConnectionException(e.getMessage(), e.getMessage());
        } catch (SecurityException e) {
            // Stored credentials are cleared so that the next attempt does not reuse the ones that
            // were just refused.
            final CollabCredentialsProvider credentialsProvider = new CollabCredentialsProvider();
            credentialsProvider.setRepositoryConfig(getRepositoryConfiguration());
            credentialsProvider.clearCredentialsFromSecureStorage();
            final Throwable cause = e.getCause();
            // Logged only when the cause is something other than another SecurityException. The
            // exception itself is always rethrown.
            if (cause != null && !(e.getCause() instanceof SecurityException)) {
                CDOSiriusActivator.getDefault().log(IStatus.ERROR, e.getMessage(), e);
            }
            throw e;
        } catch (CDOException e) {
            CDOSiriusActivator.getDefault().log(IStatus.ERROR, e.getMessage(), e);
            throw e;
        } finally {
            setTimeoutToPreferenceOrDefaultValue();
            if (transaction != null) {
                CDOSiriusActivator.getDefault().logInConsole(IStatus.INFO,
                        "Repository Manager->CLOSE TEST TRANSACTION:" + transaction.toString() + DASH + session); //$NON-NLS-1$
                // The test transaction is always closed, but the session stays open for later use.
                transaction.close();
            }
        }
        return isOk;
    }

    /**
     * Set to the backed CDOSession the default time out.
     */
    private void setTimeoutToPreferenceOrDefaultValue() {
        if (session instanceof CDONet4jSession) {
            long sessionTimeOut = CDOSiriusActivator.getDefault()
                    .getLongCollabPreference(CDOSiriusPreferenceKeys.PREF_CDO_SESSION_TIME_OUT);
            // A preference value of 0 means unset and falls back to the preference default. For
            // example, 0 becomes DEFAULT_CONNECTION_TIMEOUT, while 30000 is used as is.
            if (sessionTimeOut == 0) {
                sessionTimeOut = DEFAULT_CONNECTION_TIMEOUT;
            }
            ((CDONet4jSession) session).options().getNet4jProtocol().setTimeout(sessionTimeOut);
        }
    }

    /**
     * Returns true only for an internal session whose protocol is a DelegatingSessionProtocol with
     * a non-null delegate.
     */
    private boolean validateExistingSessionProtocolAsDelegate() {
        if (session instanceof InternalCDOSession
                && ((InternalCDOSession) session)
                        .getSessionProtocol() instanceof DelegatingSessionProtocol
                && ((DelegatingSessionProtocol) ((InternalCDOSession) session).getSessionProtocol())
                        .getDelegate() != null) {
            return true;
        }
        return false;
    }

    /**
     * This method creates a SessionConfiguration, to connect to the server.
     */
    private void createSessionConfiguration() {
        CDOSiriusActivator.getDefault().logInConsole(IStatus.INFO,
                "Repository Manager->CONFIGURE CDO SESSION BEFORE CREATE"); //$NON-NLS-1$
        // Net4j factories are registered first, then the transport for the connection type, then
        // the CDO Net4j factories, and only then is the container activated. The connector lookup
        // below needs the transport factories in place. An unknown connection type prepares no
        // transport and leaves the connector null.
        container = ContainerUtil.createContainer();
        Net4jUtil.prepareContainer(container);
        final ConnectionType connectionType = repositoryConfig.getConnectionType();
        if (ConnectionType.TCP.equals(connectionType)) {
            TCPUtil.prepareContainer(container);
        } else if (ConnectionType.SSL.equals(connectionType)) {
            SSLUtil.prepareContainer(container);
        } else if (ConnectionType.WS.equals(connectionType)) {
            WSUtil.prepareContainer(container);
        } else if (ConnectionType.WSS.equals(connectionType)) {
            WSSUtil.prepareContainer(container);
        }
        CDONet4jUtil.prepareContainer(container);
        container.activate();

        final String hostLocation = repositoryConfig.getHostLocation();
        final String repositoryConnectorDescription = getConnectorDescription(connectionType,
                hostLocation);

        if (ConnectionType.TCP.equals(connectionType)) {
            connector = TCPUtil.getConnector(container, repositoryConnectorDescription);
        } else if (ConnectionType.SSL.equals(connectionType)) {
            connector = SSLUtil.getConnector(container, repositoryConnectorDescription);
        } else if (ConnectionType.WS.equals(connectionType)
                || ConnectionType.WSS.equals(connectionType)) {
            if (ConnectionType.WS.equals(connectionType)) {
                connector = WSUtil.getConnector(container, repositoryConnectorDescription);
            } else if (ConnectionType.WSS.equals(connectionType)) {
                connector = WSSUtil.getConnector(container, repositoryConnectorDescription);
            }
        }

        cdoSessionConfiguration = new SiriusRecoveringCDOSessionConfigurationImpl(this, container);
        cdoSessionConfiguration.setConnector(connector);
        ((SiriusRecoveringCDOSessionConfigurationImpl) cdoSessionConfiguration)
                .setRepositoryConnectorDescription(repositoryConnectorDescription);
        cdoSessionConfiguration.setRepositoryName(repositoryConfig.getRepositoryName());
        // --- add an exception handler to handle receive exceptions
        cdoSessionConfiguration.setExceptionHandler(getRemoteExceptionHandler());

        final IStreamWrapper streamWrapper = StreamWrapperProviderRegistry
                .getStreamWrapper(getRepositoryConfiguration());
        if (streamWrapper != null) {
            cdoSessionConfiguration.setStreamWrapper(streamWrapper);
        }

        // Runs last because the OpenID Connect query goes through the connector, and the
        // credentials provider is set on the configuration built above.
        setAuthenticationManager();
    }

    private void setAuthenticationManager() {
        CDOAuthenticationManager am = CDOAuthenticationManagerRegistry
                .getAuthenticationManager(repositoryConfig);
        // Only an interactive manager can be replaced by the OpenID Connect one, and only when the
        // server reports OpenID Connect as enabled. This query happens before the CDO session is
        // opened.
        final boolean interactive = am != null && am.isInteractive();
        if (interactive) {
            final OpenIDAuthenticationInfo openIDConnectAuthenticationInfo = new OpenIDConnectProtocolHelper(
                    connector, repositoryConfig.getRepositoryName()).getOpenIDAuthenticationInfo();
            if (openIDConnectAuthenticationInfo.isEnabled()) {
                final OpenIDConnectAuthenticationManagerProvider.IOpenIDConnectAuthenticationManager oidcAuthenticationManager = OpenIDConnectAuthenticationManagerProvider
                        .getAuthenticationManager();
                oidcAuthenticationManager.setAuthenticationInfo(openIDConnectAuthenticationInfo);
                am = oidcAuthenticationManager;
            }
        }
        authenticationManager = am;
        // Without any authentication manager, no credentials provider is set on the configuration.
        if (authenticationManager != null) {
            authenticationManager.setRepositoryConfig(repositoryConfig);
            cdoSessionConfiguration.setCredentialsProvider(authenticationManager);
        }
    }

    /**
     * TCP and SSL return the host location unchanged. For WS or WSS with host location h and no
     * system properties, the service URI is the type name, "://", h and "/net4j", and the acceptor
     * name is "default".
     */
    public static String getConnectorDescription(ConnectionType connectionType,
            final String hostLocation) {
        String repositoryConnectorDescription = hostLocation;
        if (ConnectionType.WS.equals(connectionType) || ConnectionType.WSS.equals(connectionType)) {
            // [websocket server]/net4j/[acceptor name]
            final StringBuilder serviceUri = new StringBuilder();
            serviceUri.append(connectionType.getName()).append(PROTOCOL_DELIMITER)
                    .append(hostLocation);

            String path = NET4J;
            final String pathProperty = System.getProperty(VIEWPOINT_COLLAB_NET4J_WS_PATH);
            if (!StringUtil.isEmpty(pathProperty)) {
                // A path property without a leading slash gets one. For example, "collab" becomes
                // "/collab", and "/collab" is kept as is.
                if (!pathProperty.startsWith("/")) { //$NON-NLS-1$
                    path = "/" + pathProperty; //$NON-NLS-1$
                } else {
                    path = pathProperty;
                }
            }

            serviceUri.append(path);
            String acceptorName = "default"; //$NON-NLS-1$
            final String acceptorProperty = System.getProperty(VIEWPOINT_COLLAB_NET4J_WS_ACCEPTOR);
            if (!StringUtil.isEmpty(acceptorProperty)) {
                acceptorName = acceptorProperty;
            }
            try {

                final String[] arguments = WSConnectorArgumentHelper.getArguments(connectionType
                        .getName(), hostLocation, path, acceptorName);

                if (ConnectionType.WS.equals(connectionType)) {
                    repositoryConnectorDescription = WSUtil.getConnectorDescription(
                            serviceUri.toString(), acceptorName, arguments);
                } else if (ConnectionType.WSS.equals(connectionType)) {
                    repositoryConnectorDescription = WSSUtil.getConnectorDescription(serviceUri
                            .toString(), acceptorName, arguments);

                }
            } catch (URISyntaxException e) {
                // A host location that cannot form a valid URI is reported as an
                // IllegalArgumentException wrapping the cause.
                throw new IllegalArgumentException(
                        Messages.CDORepositoryManager_webSocketDescriptionCreationError, e);
            }
        }
        return repositoryConnectorDescription;
    }

    /**
     * Sets up a {@link CDOTransaction} with the correct options.
     * 
     * @param cdoTransaction
     *            the {@link CDOTransaction} to configure.
     */
    private void updateTransactionOptions(CDOTransaction cdoTransaction,
            Map<String, Object> options) {
        CDOSiriusActivator.getDefault().logInConsole(IStatus.INFO,
                "Repository Manager->CONFIGURE CDO TRANSACTION:" + cdoTransaction.toString() + DASH + cdoTransaction.getSession().toString()); //$NON-NLS-1$
        // locks will be released by user not automatically
        cdoTransaction.options().setAutoReleaseLocksEnabled(ENABLE_AUTO_RELEASE_LOCK);
        cdoTransaction.options().setDetachmentNotificationEnabled(true);

        // Only Boolean.TRUE deactivates locking. A String "true" under this key leaves lock
        // notification and lock state prefetch enabled.
        if (Boolean.TRUE.equals(options.get(DEACTIVATE_LOCK_MECHANISM))) {
            cdoTransaction.options().setLockNotificationEnabled(false);
            ((CDOViewImpl.OptionsImpl) cdoTransaction.options()).setLockStatePrefetchEnabled(false);
        } else {
            cdoTransaction.options().setLockNotificationEnabled(true);
            ((CDOViewImpl.OptionsImpl) cdoTransaction.options()).setLockStatePrefetchEnabled(true);
        }

        // The relaxed resolver is registered before the merging resolver.
        cdoTransaction.options().addConflictResolver(new RelaxedConflictResolver());

        cdoTransaction.options().addConflictResolver(
                new CDOMergingConflictResolver(false));

        cdoTransaction.options().setInvalidationPolicy(new CDOSiriusInvalidationPolicy());

        cdoTransaction.options().setStaleReferencePolicy(new CDOSiriusStaleReferencePolicy());

        final TransactionalEditingDomain domain = TransactionUtil.getEditingDomain(
                cdoTransaction.getResourceSet());
        if (domain != null) {
            final TransactionalEditingDomain.DefaultOptions tedOptions = TransactionUtil.getAdapter(domain,
                    TransactionalEditingDomain.DefaultOptions.class);
            // The ChangedObjectLocker is installed only when locking is not deactivated and the
            // domain is internal. It wraps any existing validate_edit support as its delegate and
            // is skipped if that support is already a ChangedObjectLocker, so it is never wrapped
            // twice.
            if (tedOptions != null
                    && !Boolean.TRUE.equals(options.get(DEACTIVATE_LOCK_MECHANISM))) {
                ValidateEditSupport delegate = null;
                final Object value = tedOptions.getDefaultTransactionOptions().get(
                        "validate_edit"); //$NON-NLS-1$
                if (value instanceof ValidateEditSupport) {
                    delegate = (ValidateEditSupport) value;
                }

                if (!(delegate instanceof ChangedObjectLocker)) {
                    if (domain instanceof InternalTransactionalEditingDomain) {
                        final InternalTransactionalEditingDomain internalDomain = (InternalTransactionalEditingDomain) domain;
                        final ChangedObjectLocker changedObjectLocker = new ChangedObjectLocker(
                                internalDomain, delegate, getDetachedObjectLocker(cdoTransaction));
                        cdoTransactionToChangeObjectLocker.put(cdoTransaction, changedObjectLocker);
                    }
                }
            }
            // Register the stale reference cleaner and the permission notifier of this
            // transaction.
            final IPermissionAuthority permissionAuthority = PermissionAuthorityRegistry
                    .getDefault().getPermissionAuthority(cdoTransaction.getResourceSet());
            final ForbiddenStaleReferenceCleaner forbiddenStaleReferenceCleaner = new ForbiddenStaleReferenceCleaner(
                    domain);
            cdoTransactionToForbiddenStaleReferenceCleaners.put(cdoTransaction,
                    forbiddenStaleReferenceCleaner);
            permissionAuthority.addAuthorityListener(forbiddenStaleReferenceCleaner);
            cdoTransaction.options()
                    .setStaleReferenceCleaner(new EMFTAwareInvalidCrossReferenceResolver(domain,
                            forbiddenStaleReferenceCleaner));
            final PermissionAuthorityNotifier permissionAuthorityNotifier = new PermissionAuthorityNotifier(
                    cdoTransaction, permissionAuthority);
            cdoTransactionToPermissionAuthorityNotifiers.put(cdoTransaction,
                    permissionAuthorityNotifier);
        }
        // Unlike ENABLE_PUSH_TRANSACTIONS, this preference is read again for every new
        // transaction.
        if (CDOSiriusActivator.getDefault()
                .getBooleanCollabPreference(CDOSiriusPreferenceKeys.PREF_ENABLE_DURABLE_LOCKING)) {
            CDOSiriusActivator.getDefault().logInConsole(IStatus.INFO,
                    "Repository Manager->CONFIGURE CDO TRANSACTION DURABLE:" + cdoTransaction.toString() + DASH + cdoTransaction.getSession().toString()); //$NON-NLS-1$
            cdoTransaction.enableDurableLocking();
        } else {
            CDOSiriusActivator.getDefault().logInConsole(IStatus.INFO,
                    "Repository Manager->CONFIGURE CDO TRANSACTION NOT DURABLE:" + cdoTransaction.toString() + DASH + cdoTransaction.getSession().toString()); //$NON-NLS-1$
            // Passing false keeps the locks the transaction already holds while durable locking is
            // turned off.
            cdoTransaction.disableDurableLocking(false);
        }
    }

    /**
     * Safe to call repeatedly. The connector, container and configuration are always cleared, so
     * the next getOrCreateSession rebuilds everything.
     */
    private void closeSession() {
        if (session != null && !session.isClosed()) {
            CDOSiriusActivator.getDefault().logInConsole(IStatus.INFO,
                    "Repository Manager->CLOSE CDO SESSION:" + session.toString()); //$NON-NLS-1$
            session.close();
            session = null;
        }
        if (connector != null && !connector.isClosed()) {
            connector.close();
        }
        connector = null;
        if (container != null && container.isActive()) {
            container.deactivate();
        }
        container = null;
        cdoSessionConfiguration = null;
        CDORepositoryManagerRegistry.removeRepositoryManager(repositoryConfig, this);
    }

    private void doCloseTransaction(CDOTransaction cdoTransaction) {
        CDOSiriusActivator.getDefault().logInConsole(IStatus.INFO,
                "Repository Manager->CLOSE CDO TRANSACTION : " + cdoTransaction.toString() + DASH + cdoTransaction.getSession().toString()); //$NON-NLS-1$
        try {
            // Uncommitted changes are rolled back before anything else is released. A rollback
            // that fails with IllegalStateException is logged only when debugging is active, and
            // implicit locks are released in either case.
            cdoTransaction.rollback();
        } catch (IllegalStateException e) {
            // Only reported when debugging is active.
            if (CDOSiriusActivator.getDefault().isDebugging()) {
                CDOSiriusActivator.getDefault().getLog().log(new Status(IStatus.WARNING,
                        "fr.brarivan.dsl.viewpoint.collab", //$NON-NLS-1$
                        Messages.CDORepositoryManager_serverConnectionError));
            }
        } finally {
            CDOLockManager.INSTANCE.releaseAllImplicitLocksAcquiredByTransaction(cdoTransaction);
        }
        CDOLockManager.INSTANCE.dispose(cdoTransaction);
        // Dispose the detached object locker and remove the load and prefetch adapter.
        if (cdoTransaction.getViewSet() != null) {
            final DetachedObjectLocker detachedObjectLocker = transactionToDetachedObjectLockers
                    .remove(cdoTransaction);
            if (detachedObjectLocker != null) {
                detachedObjectLocker.dispose();
            }
            CDOResourceLoadAnPrefetchAdapter
                    .removeCDOResourceLoadAndPrefetchAdapter(cdoTransaction.getResourceSet());
        }
        final PermissionAuthorityNotifier permissionAuthorityNotifier = cdoTransactionToPermissionAuthorityNotifiers
                .remove(cdoTransaction);
        if (permissionAuthorityNotifier != null) {
            permissionAuthorityNotifier.dispose();
        }
        final ForbiddenStaleReferenceCleaner forbiddenStaleReferenceCleaner = cdoTransactionToForbiddenStaleReferenceCleaners
                .remove(cdoTransaction);
        // The authority is looked up again by resource set because only the cleaner was kept in
        // the map. A missing authority skips the listener removal.
        final IPermissionAuthority permissionAuthority = PermissionAuthorityRegistry.getDefault()
                .getPermissionAuthority(cdoTransaction.getResourceSet());
        if (forbiddenStaleReferenceCleaner != null && permissionAuthority != null) {
            permissionAuthority.removeAuthorityListener(forbiddenStaleReferenceCleaner);
        }
        CDOTransaction cdoTransactionToClose = null;
        final CDOPushTransaction cdoPushTransaction = transactionsToPushTransactions
                .get(cdoTransaction);
        // When a push transaction wraps this transaction, the push transaction is the one closed,
        // and its mapping is removed at the same time.
        if (cdoPushTransaction != null) {
            cdoTransactionToClose = transactionsToPushTransactions
                    .remove(cdoTransaction);
        } else {
            cdoTransactionToClose = cdoTransaction;
        }
        try {
            cdoTransactionToClose.close();
        } catch (Exception e) {
            CDOSiriusActivator.getDefault().getLog().log(new Status(IStatus.WARNING,
                    "fr.brarivan.dsl.viewpoint.collab", Messages.CDORepositoryManager_transactionCloseError, e)); //$NON-NLS-1$
        } finally {
            // The changed object locker is disposed even if closing the transaction throws.
            final ChangedObjectLocker changedObjectLocker = cdoTransactionToChangeObjectLocker
                    .remove(cdoTransaction);
            if (changedObjectLocker != null) {
                changedObjectLocker.dispose();
            }
        }
    }

    /**
     * Search and get an optional pertinent {@link CDOBranch} if exist to affect with the new
     * {@link CDOTransaction}.
     *
     * @return the branch to use, or an empty {@link Optional} if none applies.
     */
    private Optional<CDOBranch> getBranchForNewTransaction(CDOSession activeSession) {
        // With no selector, or a null branch name, the transaction opens on the session's default
        // branch. An unknown branch name is logged as an error, and the default branch is used as
        // well.
        final Optional<IBranchSelector> branchSelector = CDOBranchSelectorRegistry
                .getBranchSelector(activeSession);
        if (branchSelector.isPresent()) {
            final String branchName = branchSelector.get().getBranchToUse(activeSession);
            if (branchName != null) {
                final CDOBranch branch = session.getBranchManager().getBranch(branchName);
                if (branch != null) {
                    return Optional.of(branch);
                } else {
                    final String message = MessageFormat.format(
                            Messages.CDORepositoryManager_invalidBranchConnectionErrorPattern,
                            branchName);
                    CDOSiriusActivator.getDefault().getLog()
                            .log(new Status(IStatus.ERROR, "fr.brarivan.dsl.viewpoint.collab", message)); //$NON-NLS-1$
                }
            }
        }
        return Optional.empty();
    }

    /**
     * This method returns the id of this repository manager.
     * <p>
     * We recommend using {@link #getId()} instead.
     * </p>
     * 
     * @return the id of this manager, or an empty string if none is set.
     */
    @Deprecated
    public String getAirdResourceId() {
        // A null id is reported as an empty string.
        if (id != null) {
            return id;
        } else {
            return ""; //$NON-NLS-1$
        }
    }

    /**
     * Set the ID of this {@link CDORepositoryManager}. This might be the URI of an AIRD resource,
     * but this is not necessarily true.
     * <p>
     * We recommend using {@link #setId(String)} instead.
     * </p>
     */
    @Deprecated
    public void setAirdResourceId(String airdResourceId) {
        this.id = airdResourceId;
    }

    /**
     * This method returns the id of this repository manager. This id can match the AIRD resource
     * but can also have a different meaning, as it can be set externally by the client code.
     * <p>
     * By default, it matches the URI of the session resource of the {@link Session} for which a
     * transaction was created.
     * </p>
     * 
     * @return the id of this manager, or an empty string if none is set.
     */
    public String getId() {
        if (id != null) {
            return id;
        } else {
            return ""; //$NON-NLS-1$
        }
    }

    /**
     * Set the ID of this {@link CDORepositoryManager}. This might be the URI of an AIRD resource,
     * but this is not necessarily true.
     */
    public void setId(String id) {
        // The next doGetOrCreateTransaction with a session that has a session resource overwrites
        // this value.
        this.id = id;
    }

    /**
     * Returns the current {@link CDOSession} session that is connected with remoteRepository.
     * 
     * @return the current CDO session
     */
    public CDOSession getCurrentCDOSession() {
        return session;
    }

    /**
     * Returns the {@link ISiriusRemoteExceptionHandler} instance handling reconnection and session
     * recovering.
     * 
     * @return a {@link ISiriusRemoteExceptionHandler} instance.
     */
    public ISiriusRemoteExceptionHandler getRemoteExceptionHandler() {
        // Created lazily from the registry on first use and kept for the lifetime of this manager.
        if (remoteExceptionHandler == null) {
            remoteExceptionHandler = ISiriusRemoteExceptionHandlerRegistry
                    .getExceptionHandler(this);
        }
        return remoteExceptionHandler;
    }

    /**
     * Returns the number of other remote users that are currently connected to the CDO repository
     * associated with this manager.
     * 
     * @return the number of other remote users associated with this repository manager.
     */
    public int getNumberOfOtherConnectedUsers() {
        // Sessions whose user id is "CDO_SYSTEM" are not counted, while sessions without a user id
        // are. The call may open a session.
        final CDORemoteSession[] remoteSessions = getOrCreateSession().getRemoteSessionManager()
                .getRemoteSessions();
        final List<CDORemoteSession> usersRemoteSessions = new ArrayList<CDORemoteSession>();
        for (final CDORemoteSession remoteSession : remoteSessions) {
            if (!"CDO_SYSTEM".equals(remoteSession.getUserID())) { //$NON-NLS-1$
                usersRemoteSessions.add(remoteSession);
            }
        }
        return usersRemoteSessions.size();
    }

    /**
     * Returns the identifiers of all users remote sessions that are currently connected to the CDO
     * repository associated with this manager. The result may contain duplicates.
     * 
     * @return the users remote sessions connected identifiers to the CDORepository.
     */
    public String getConnectedUsers() {
        // Identified users are joined with ", " and anonymous ones are only counted. For example,
        // "a", "b" and two anonymous sessions format "a, b" with the count 2, while a single
        // anonymous session with no identified users gives the anonymous-user message.
        final CDORemoteSession[] remoteSessions = getOrCreateSession().getRemoteSessionManager()
                .getRemoteSessions();
        String userList = Messages.CDORepositoryManager_noConnectedUsersMessage;
        int numberOfUnidentifiedUsers = 0;
        for (final CDORemoteSession remoteSession : remoteSessions) {
            if (!"CDO_SYSTEM".equals(remoteSession.getUserID())) { //$NON-NLS-1$
                if (remoteSession.getUserID() != null && !remoteSession.getUserID().isEmpty()) {
                    if (Messages.CDORepositoryManager_noConnectedUsersMessage.equals(userList)) {
                        userList = remoteSession.getUserID();
                    } else {
                        userList += ", " + remoteSession.getUserID(); //$NON-NLS-1$
                    }
                } else {
                    numberOfUnidentifiedUsers++;
                }
            }
        }
        if (numberOfUnidentifiedUsers == 1) {
            if (Messages.CDORepositoryManager_noConnectedUsersMessage.equals(userList)) {
                userList = Messages.CDORepositoryManager_anonymousUserConnectedMessage;
            } else {
                userList = MessageFormat
                        .format(Messages.CDORepositoryManager_identifiedAndOneAnonymousConnectedUsersPattern,
                                userList, numberOfUnidentifiedUsers);
            }
        } else if (numberOfUnidentifiedUsers > 1) {
            if (Messages.CDORepositoryManager_noConnectedUsersMessage.equals(userList)) {
                userList = MessageFormat
                        .format(Messages.CDORepositoryManager_anonymousConnectedUsersPattern,
                                numberOfUnidentifiedUsers);
            } else {
                userList = MessageFormat
                        .format(Messages.CDORepositoryManager_anonymousAndIdentifiedConnectedUsersPattern,
                                userList, numberOfUnidentifiedUsers);
            }
        }
        return userList;
    }

}
