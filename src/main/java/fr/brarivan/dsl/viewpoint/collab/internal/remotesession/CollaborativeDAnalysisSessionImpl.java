/*
 * Extends the Sirius analysis session so it also works against a CDO repository. A
 * CDORepositoryManager supplies a CDO transaction for the session, and status, sync checks, save
 * and close consult that transaction alongside the non-CDO resources. connect requests a handle
 * from Oo180oo and cancels, closing an open session, unless the handle is available; it then
 * caches the repository manager, creates the transaction and registers a commit listener.
 * Otherwise getRepositoryManager() looks the manager up lazily. A save locks the remote main
 * analysis resource, runs a persistence command, calls the superclass save and releases the lock.
 * close undoes this, then clears the cached manager and saving policy.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.remotesession;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.CDOResourceLoadAnPrefetchAdapter;
import fr.brarivan.dsl.viewpoint.collab.api.RepositoryConnectionException;
import fr.brarivan.dsl.viewpoint.collab.api.editingdomain.CDOTransactionChangeRecorder;
import fr.brarivan.dsl.viewpoint.collab.api.lock.CDOLockManager;
import fr.brarivan.dsl.viewpoint.collab.api.preferences.CDOSiriusPreferenceKeys;
import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;
import fr.brarivan.dsl.viewpoint.collab.api.savingpolicy.CollaborativeSavingPolicy;
import fr.brarivan.dsl.viewpoint.collab.api.util.CDOSiriusUtil;
import fr.brarivan.dsl.viewpoint.collab.internal.CDOSessionCommitListener;
import fr.brarivan.dsl.viewpoint.collab.internal.remoteresource.RepresentationResourceManagementListener;
import fr.brarivan.dsl.viewpoint.collab.internal.remotesession.command.AddReferencedAnalysisCommand;
import fr.brarivan.dsl.viewpoint.collab.internal.remotesession.command.PersistResourcesInformationCommand;
import fr.brarivan.dsl.viewpoint.collab.internal.savingpolicy.CollabSavingPolicy;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;
import fr.brarivan.oo15oo.oo19oo.oo179oo.Oo180oo;
import fr.brarivan.oo15oo.oo19oo.oo179oo.Oo43236oo;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.cdo.CDOLock;
import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.common.lock.CDOLockChangeInfo;
import org.eclipse.emf.cdo.common.lock.CDOLockUtil;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.eresource.CDOResourceFolder;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.ECrossReferenceAdapter;
import org.eclipse.emf.internal.cdo.object.CDOLegacyWrapper;
import org.eclipse.emf.internal.cdo.view.CDOStateMachine;
import org.eclipse.emf.spi.cdo.InternalCDOView;
import org.eclipse.emf.transaction.ResourceSetListener;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.TransactionChangeRecorder;
import org.eclipse.net4j.util.WrappedException;
import org.eclipse.sirius.business.api.query.SiriusReferenceFinder;
import org.eclipse.sirius.business.api.session.SavingPolicy;
import org.eclipse.sirius.business.api.session.SessionStatus;
import org.eclipse.sirius.business.api.session.danalysis.SimpleAnalysisSelector;
import org.eclipse.sirius.business.internal.session.danalysis.DAnalysisSessionImpl;
import org.eclipse.sirius.business.internal.session.danalysis.LocalResourceCollectorCrossReferencer;
import org.eclipse.sirius.common.tools.api.util.SiriusCrossReferenceAdapter;
import org.eclipse.sirius.ecore.extender.business.api.permission.exception.LockedInstanceException;
import org.eclipse.sirius.tools.api.SiriusPlugin;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DView;
import org.eclipse.sirius.viewpoint.description.RepresentationDescription;

public class CollaborativeDAnalysisSessionImpl extends DAnalysisSessionImpl implements CollaborativeSession {

	/**
	 * System property to enable the deactivation of the first protection of save by locking the remote AIRD.
	 */
	public static final String DISABLE_SAVE_PROTECTION_BY_REMOTE_AIRD_LOCKING = "fr.brarivan.dsl.viewpoint.collab.disableSaveProtectionByRemoteAirdLocking";

	/**
	 * System property to force the disabling of the {@link RepresentationResourceManagementListener} in the
	 * {@link CollaborativeDAnalysisSessionImpl}.
	 */
	public static final String DISABLE_SRM_RESOURCE_MANAGEMENT_IN_UNDO_REDO = "fr.brarivan.dsl.viewpoint.collab.disableSrmResourceManagementInUndoRedo";

	/**
	 * Accepts every resource that is not a CDOResource, so only resources outside the repository
	 * pass. It is shared by the sync check and by setSynchronizeStatusofEveryResource.
	 */
	private static final Predicate<Resource> IS_LOCAL_RESOURCE_PREDICATE = new Predicate<Resource>() {

		@Override
		public boolean apply(Resource input) {
			return !(input instanceof CDOResource);
		}
	};

	/**
	 * Set by connect, which cancels unless it is non-null and isAvailable(true) holds; disconnect
	 * releases it and sets it back to null.
	 */
	private Oo43236oo handle;

	/**
	 * Cached manager, null until connect or getRepositoryManager() finds one. close resets it to
	 * null, so a later getRepositoryManager() call looks it up again.
	 */
	private CDORepositoryManager repositoryManager;

	/**
	 * Created and registered only by a connect that obtains a new manager; disconnect unregisters
	 * it and drops the reference.
	 */
	private CDOSessionCommitListener sessionCommitListener;

	/**
	 * Manage the exclusive access to resources of representations registered using this session.
	 */
	private RepresentationResourceManagementListener representationResourceManagementListener;

	/**
	 * The wrapper installed in the superclass as its saving policy. Keeping it here lets
	 * setCommitOnSave cast the result of getSavingPolicy; close clears it.
	 */
	private CollaborativeSavingPolicy collabSavingPolicy;

	/**
	 * True by default; while false, unregisterResourceInCrossReferencer does nothing for any
	 * resource.
	 */
	private boolean unregisterCrossReferencer = true;

	public CollaborativeDAnalysisSessionImpl(DAnalysis mainDAnalysis) {
		super(mainDAnalysis);
		/*
		 * disable the synchronization of saves.
		 */
		setSaveInExclusiveTransaction(false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SavingPolicy getSavingPolicy() {
		// The SavingPolicy and CollaborativeSavingPolicy instances need to be separate.
		if (collabSavingPolicy == null) {
			// On the first call the policy the superclass already holds becomes the delegate of a
			// CollabSavingPolicy. Installing the wrapper back into the superclass means every
			// later call returns it without wrapping again.
			final SavingPolicy savingPolicy = super.getSavingPolicy();
			collabSavingPolicy = new CollabSavingPolicy(this, savingPolicy);
			super.setSavingPolicy(collabSavingPolicy);
		}
		return super.getSavingPolicy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSavingPolicy(SavingPolicy savingPolicy) {
		// A collaborative policy is used as is, and any other non-null policy is wrapped, so the
		// superclass only ever receives a CollaborativeSavingPolicy or null. A null argument
		// clears both the field and the superclass policy.
		if (savingPolicy instanceof CollaborativeSavingPolicy) {
			this.collabSavingPolicy = (CollaborativeSavingPolicy) savingPolicy;
		} else if (savingPolicy != null) {
			this.collabSavingPolicy = new CollabSavingPolicy(this, savingPolicy);
		} else {
			this.collabSavingPolicy = null;
		}
		super.setSavingPolicy(this.collabSavingPolicy);
	}

	/**
	 * Override this to be able to display modification in the remote model which be in save data from the
	 * pull transaction
	 */
	protected boolean allResourcesAreInSync() {
		// The result starts true. It becomes false when the manager cannot be reached or the CDO
		// transaction has uncommitted changes. A missing or closed CDO session counts as in sync
		// for the remote part.
		boolean allResourceAreInSync = true;
		try {
			// Passing false avoids a registry lookup, so a session that never connected is judged
			// only by its non-CDO resources.
			if (getRepositoryManager(false) != null) {
				final CDOSession cdoSession = getRepositoryManager(false).getCurrentCDOSession();
				allResourceAreInSync = cdoSession == null
						|| cdoSession.isClosed()
						|| !getRepositoryManager(false).getOrCreateTransaction(this).isDirty();
			}
		} catch (final RepositoryConnectionException e) {
			allResourceAreInSync = false;
		}
		if (allResourceAreInSync) {
			try {
				// Semantic, session, controlled and srm resources are concatenated, then reduced
				// to non-CDO resources. The remote side was already judged by the transaction's
				// dirty flag. For example, a local aird plus two CDO semantic resources leaves
				// only the aird to check.
				Iterable<? extends Resource> allResources = Iterables.concat(getSemanticResources(),
						getAllSessionResources(), super.getControlledResources(), getSrmResources());
				Iterable<? extends Resource> allLocalResources = Iterables.filter(allResources,
						IS_LOCAL_RESOURCE_PREDICATE);
				allResourceAreInSync = checkResourcesAreInSync(allLocalResources);
			} catch (IllegalStateException e) {
				if (CDOSiriusActivator.getDefault().isDebugging()) {
					CDOSiriusActivator.getDefault().getLog().log(new Status(IStatus.WARNING,
							"fr.brarivan.dsl.viewpoint.collab", Messages.CDORepositoryManager_serverConnectionError));
				}
			}
		}
		return allResourceAreInSync;
	}

	@Override
	public void open(final IProgressMonitor monitor) {

		// Hold the monitor of the CDO transaction while the session is opened, so that the commands executed
		// during the open do not run concurrently with other accesses to this transaction.
		Object lock = new Object();
		// open synchronizes on the session's CDO transaction when a manager exists. If there is no
		// manager or the lookup fails, a fresh private object is used, so no exclusion takes
		// place.
		try {
			if (getRepositoryManager() != null) {
				lock = getRepositoryManager().getOrCreateTransaction(this);
			}
		} catch (OperationCanceledException e) {
			throw e;
		} catch (Exception e) {
			// ignored: the session is then opened without holding the transaction
		}
		synchronized (lock) {
			try {
				// A NullPointerException from the superclass open is logged as a repository
				// connection error instead of propagating, and the push transaction is still
				// requested.
				super.open(monitor);
			} catch (final NullPointerException e) {
				CDOSiriusActivator.getDefault().getLog().log(new Status(IStatus.ERROR,
						"fr.brarivan.dsl.viewpoint.collab", Messages.CDORepositoryManager_repositoryConnectionError));
			}

			try {
				// create transaction for push commit
				if (getRepositoryManager() != null) {
					// Requested while still holding the same lock as the open. A connection
					// failure here is logged and does not fail the open.
					getRepositoryManager().getOrCreatePushTransaction(this);
				}
			} catch (final RepositoryConnectionException e) {
				CDOSiriusActivator.getDefault().log(IStatus.ERROR,
						Messages.CDORepositoryManager_repositoryConnectionError, e);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initLocalTriggers() {
		// Force the initialization of the semantic cross referencer of the session.
		ECrossReferenceAdapter semanticCrossReferencer = getSemanticCrossReferencer();
		if (semanticCrossReferencer != null) {
			semanticCrossReferencer.getTarget();
		}

		// Boolean.valueOf yields true only for the text "true" in any letter case, so any other
		// value leaves the representation resource listener enabled.
		final Boolean shouldDisableSrmResourceManagementInUndoRedo = Boolean.valueOf(System.getProperty(
				DISABLE_SRM_RESOURCE_MANAGEMENT_IN_UNDO_REDO, "false"));
		if (!shouldDisableSrmResourceManagementInUndoRedo) {
			this.representationResourceManagementListener = new RepresentationResourceManagementListener(this);
		}
		super.initLocalTriggers();
	}

	@Override
	public void close(final IProgressMonitor monitor) {
		// Unregister the listeners
		disconnect();
		// The domain is read before super.close because it is still needed afterwards to close the
		// transaction and dispose the permission authority.
		final TransactionalEditingDomain domain = getTransactionalEditingDomain();
		// The event broker is detached only if it actually implements ResourceSetListener.
		if (domain != null && getEventBroker() instanceof ResourceSetListener) {
			domain.removeResourceSetListener((ResourceSetListener) getEventBroker());
		}
		if (this.representationResourceManagementListener != null) {
			this.representationResourceManagementListener.dispose();
			this.representationResourceManagementListener = null;
		}

		// Passing false keeps close from triggering a registry lookup. A failure leaves manager
		// null, which skips the CDO cleanup and the transaction close below.
		CDORepositoryManager manager = null;
		try {
			manager = getRepositoryManager(false);
		} catch (RepositoryConnectionException e1) {
			// no need to know about error to close manager
		}
		if (manager != null && domain != null) {
			final ResourceSet res = domain.getResourceSet();
			CDOTransaction cdoTransaction = null;
			try {
				// The transaction is looked up by the domain's resource set here, while the other
				// methods in this class pass the session itself.
				cdoTransaction = manager.getOrCreateTransaction(res);
			} catch (RepositoryConnectionException e) {
				// no need to know error to close transaction
			}
			if (cdoTransaction != null) {
				// Before the transaction is touched, the load and prefetch adapter is detached and
				// every implicit lock this transaction acquired is released.
				CDOResourceLoadAnPrefetchAdapter.removeCDOResourceLoadAndPrefetchAdapter(res);
				// release all implicit lock before close
				CDOLockManager.INSTANCE.releaseAllImplicitLocksAcquiredByTransaction(cdoTransaction);

				// Uncommitted CDO changes are rolled back so they are not carried past the close.
				if (cdoTransaction.isDirty()) {
					cdoTransaction.rollback();
				}
			}
		}
		super.close(monitor);
		if (manager != null) {
			// closeTransaction runs only after super.close, so the transaction stays open while
			// the superclass closes.
			manager.closeTransaction(domain);
		}
		if (domain != null) {
			// The override below does nothing, so the permission authority is disposed only
			// through this explicit super call, after the transaction is closed.
			super.doDisposePermissionAuthority(domain.getResourceSet());
		}
		// Clearing both fields makes a later getRepositoryManager() look the manager up again and
		// a later getSavingPolicy build a new wrapper.
		this.repositoryManager = null;
		collabSavingPolicy = null;
	}

	/**
	 * A no-op, so disposal happens only in close once the CDO transaction has been closed.
	 */
	@Override
	protected void doDisposePermissionAuthority(ResourceSet resourceSet) {
		// do nothing.
	}

	/**
	 * Disconnect from the servers and remove the listeners.
	 */
	protected void disconnect() {
		// The handle is released before the listener is unregistered, and the field is nulled so a
		// second disconnect does nothing here.
		if (handle != null) {
			handle.release();
			handle = null;
		}

		// Only a registered listener is unregistered. An IllegalStateException from unregister is
		// logged in debug mode only, and the field is cleared either way.
		if (sessionCommitListener != null && sessionCommitListener.isRegistered()) {
			try {
				sessionCommitListener.unregister();
			} catch (IllegalStateException e) {
				if (CDOSiriusActivator.getDefault().isDebugging()) {
					CDOSiriusActivator.getDefault().getLog().log(new Status(IStatus.WARNING,
							"fr.brarivan.dsl.viewpoint.collab", Messages.CDORepositoryManager_serverConnectionError));
				}
			}
			sessionCommitListener = null;
		}
	}

	@Override
	protected void doSave(Map<?, ?> options, IProgressMonitor monitor, boolean runExclusive) {

		// acquire lock on remote AIRD resource
		final Boolean shouldDisableSaveProtectedByLockingRemoteDAnalysis = Boolean.valueOf(System.getProperty(
				DISABLE_SAVE_PROTECTION_BY_REMOTE_AIRD_LOCKING, "false"));
		CDOResource firstRemoteAird = null;
		if (!shouldDisableSaveProtectedByLockingRemoteDAnalysis) {
			// A resource to lock is found only when the shared main analysis is remote, committed
			// and a CDOObject. Otherwise firstRemoteAird stays null, no lock is taken and the
			// finally block releases nothing.
			DAnalysis sharedMainDanalysis = getSharedMainDAnalysis().orElse(null);
			if (CDOSiriusUtil.isRemoteAndCommittedObject(sharedMainDanalysis)
					&& sharedMainDanalysis instanceof CDOObject) {
				firstRemoteAird = ((CDOObject) sharedMainDanalysis).cdoDirectResource();
			}

			if (firstRemoteAird != null) {
				CDOLock airdWriteLock = firstRemoteAird.cdoWriteLock();
				// Three cases follow. If another view holds the lock, a LockedInstanceException is
				// thrown before anything is saved. If nothing holds it, it is acquired. If it is
				// already held here, the save proceeds without acquiring it again.
				if (airdWriteLock.isLockedByOthers()) {
					throw new LockedInstanceException(new EObject[] { firstRemoteAird });
				} else if (!airdWriteLock.isLocked()) {
					try {
						CDOLockManager.INSTANCE.acquireLock(Collections.singletonList(firstRemoteAird), false,
								false);
					} catch (WrappedException e) {
						// When the acquisition was interrupted, an empty lock change notification
						// is pushed through the view to refresh its lock state, and the resource
						// is reported as locked. Any other wrapped failure is rethrown unchanged.
						CDOView cdoView = firstRemoteAird.cdoView();
						if (e.getCause() instanceof InterruptedException && cdoView instanceof InternalCDOView) {
							// sync the database status for to get the real lock status
							CDOLockChangeInfo lci = CDOLockUtil.createLockChangeInfo();
							((InternalCDOView) cdoView).handleLockNotification((InternalCDOView) cdoView, lci);
							throw new LockedInstanceException(new EObject[] { firstRemoteAird });
						} else {
							throw e;
						}
					}
				}
			}
		}

		// A LinkedHashSet drops a resource listed both as semantic and as session resource and
		// keeps semantic resources first.
		Collection<CDOResource> resourcesToPersist = new LinkedHashSet<CDOResource>();
		for (final CDOResource cdoResource : Iterables.filter(getSemanticResources(), CDOResource.class)) {
			resourcesToPersist.add(cdoResource);
		}
		for (final CDOResource cdoResource : Iterables.filter(getAllSessionResources(), CDOResource.class)) {
			resourcesToPersist.add(cdoResource);
		}
		// The command runs only when at least one CDO resource exists. An IllegalStateException
		// from the command stack is logged as an unreachable server warning, and the save still
		// goes on.
		if (!resourcesToPersist.isEmpty()) {
			try {
				getTransactionalEditingDomain().getCommandStack().execute(
						new PersistResourcesInformationCommand(this, resourcesToPersist));
			} catch (IllegalStateException e) {
				CDOSiriusActivator.getDefault().getLog().log(new Status(IStatus.WARNING,
						"fr.brarivan.dsl.viewpoint.collab", Messages.CDORepositoryManager_unreachableServerError
								+ System.lineSeparator() + e.getMessage(), e));
			}
		}
		try {
			// The finally block runs even if the superclass save throws. It releases the implicit
			// lock whenever CDOLockManager reports the resource locked by this session.
			super.doSave(options, monitor, runExclusive);
		} finally {
			// release lock on firstRemoteAird
			if (!shouldDisableSaveProtectedByLockingRemoteDAnalysis
					&& firstRemoteAird != null
					&& CDOLockManager.INSTANCE.isLockedByMe(firstRemoteAird)) {
				CDOLockManager.INSTANCE.releaseImplicitLocks(Collections.singletonList(firstRemoteAird), false);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CollaborativeSession connect(RepositoryConfig config) throws RepositoryConnectionException {
		final String invalidLicenceMessage = Messages.CollaborativeDAnalysisSessionImpl_invalidLicense;
		try {
			// A null handle, a handle whose isAvailable(true) is false, or a CoreException all end
			// the same way. An open session is closed, an error is reported through SiriusPlugin
			// and OperationCanceledException is thrown before any manager is looked up.
			handle = Oo180oo.getDefault().oo387oo("fr.brarivan.dsl.doremi.710");
			if (handle == null) {
				if (isOpen()) {
					close(new NullProgressMonitor());
				}
				SiriusPlugin.getDefault().error(invalidLicenceMessage, null);
				throw new OperationCanceledException(invalidLicenceMessage);
			} else if (!handle.isAvailable(true)) {
				// An unavailable handle is released and cleared first, so disconnect during the
				// close below finds no handle to release.
				handle.release();
				handle = null;
				if (isOpen()) {
					close(new NullProgressMonitor());
				}
				SiriusPlugin.getDefault().error(invalidLicenceMessage, null);
				throw new OperationCanceledException(invalidLicenceMessage);
			}

		} catch (final CoreException e) {
			if (isOpen()) {
				close(new NullProgressMonitor());
			}
			SiriusPlugin.getDefault().error(invalidLicenceMessage, null);
			throw new OperationCanceledException(invalidLicenceMessage);
		}

		// Only the first successful connect sets up the manager, transaction and commit listener.
		// Later calls return this unchanged, even with a different config.
		if (this.repositoryManager == null) {
			// The registry is asked with both the config and the session resource. A null answer
			// leaves the field null and raises an exception naming the repository and host.
			this.repositoryManager = CDORepositoryManagerRegistry.getRepositoryManager(config,
					getSessionResource());
			if (this.repositoryManager == null) {
				throw new RepositoryConnectionException(MessageFormat.format(
						Messages.CDORepositoryManager_repositoryConnectionErrorPattern,
						config.getRepositoryName(), config.getHostLocation()));
			}
			// The session's transaction is created before the commit listener is built and
			// registered.
			repositoryManager.getOrCreateTransaction(this);
			sessionCommitListener = new CDOSessionCommitListener(this);
			if (!sessionCommitListener.isRegistered() && this.repositoryManager != null) {
				sessionCommitListener.register();
			}
		}
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CDORepositoryManager getRepositoryManager() throws RepositoryConnectionException {
		// The registry is queried by session each time the field is still null, so a null answer
		// is retried on the next call.
		if (this.repositoryManager == null) {
			this.repositoryManager = CDORepositoryManagerRegistry.getRepositoryManager(this);
		}
		return this.repositoryManager;
	}

	/**
	 * Return the repository manager of this session, looking it up only if asked to.
	 * 
	 * @param createIfNotExists
	 *            whether the repository manager should be looked up when none is known yet
	 * @return the repository manager, or null
	 * @throws RepositoryConnectionException
	 *             if the repository manager cannot be retrieved
	 */
	public CDORepositoryManager getRepositoryManager(boolean createIfNotExists)
			throws RepositoryConnectionException {
		// With false, this returns the cached value, possibly null, without any lookup. With true,
		// it behaves like getRepositoryManager().
		if (this.repositoryManager == null && createIfNotExists) {
			return getRepositoryManager();
		}
		return this.repositoryManager;
	}

	/**
	 * Create or get a {@link CDOResource} from a remote CDO session. Caveat : This does not add this remote
	 * resource to the current session.
	 * 
	 * @param remoteResourcePath
	 *            A Resource path (e.g. /MyProject2/A.xmi)
	 * @return the opened {@link CDOResource}
	 * @throws RepositoryConnectionException
	 *             if no repository manager is found
	 */
	@Override
	public CDOResource getRemoteResource(String remoteResourcePath) throws RepositoryConnectionException {
		// Uses the session's own transaction, so getOrCreateResource creates the resource in that
		// transaction when the path is absent.
		final CDORepositoryManager manager = getRepositoryManager();
		if (manager == null) {
			throw new RepositoryConnectionException(
					Messages.CollaborativeDAnalysisSessionImpl_noFoundRepositoryManagerError,
					Messages.CollaborativeDAnalysisSessionImpl_noFoundRepositoryManagerError);
		}
		return manager.getOrCreateTransaction(this).getOrCreateResource(remoteResourcePath);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DAnalysis addRemoteRepresentationsSet(String remoteRepresentationSetPath)
			throws RepositoryConnectionException {
		DAnalysis dAnalysis = null;
		CDOTransaction cdoTransaction = null;
		// The transaction's load notification setting is saved here and restored in finally,
		// whatever path the method takes.
		boolean loadNotificationEnabled = false;
		CDOTransactionChangeRecorder cdoTransactionChangeRecorder = null;
		try {
			final CDORepositoryManager manager = getRepositoryManager();
			if (manager == null) {
				throw new RepositoryConnectionException(
						Messages.CollaborativeDAnalysisSessionImpl_noFoundRepositoryManagerError,
						Messages.CollaborativeDAnalysisSessionImpl_noFoundRepositoryManagerError);
			}
			cdoTransaction = manager.getOrCreateTransaction(this);
			loadNotificationEnabled = cdoTransaction.options().isLoadNotificationEnabled();
			// keeps notification enabled when the legacy mode is enabled
			if (CDOSiriusActivator.getDefault().getBooleanCollabPreference(
					CDOSiriusPreferenceKeys.PREF_SUPPORT_LEGACY_MODE)) {
				cdoTransaction.options().setLoadNotificationEnabled(true);
			}
			final TransactionalEditingDomain domain = getTransactionalEditingDomain();
			// Check when object should be created in transaction or not.
			if (domain instanceof InternalTransactionalEditingDomain) {
				// The active transaction check is switched off only when the domain's change
				// recorder is a CDOTransactionChangeRecorder, and finally switches it back on.
				TransactionChangeRecorder changeRecorder = ((InternalTransactionalEditingDomain) domain)
						.getChangeRecorder();
				if (changeRecorder instanceof CDOTransactionChangeRecorder) {
					cdoTransactionChangeRecorder = (CDOTransactionChangeRecorder) changeRecorder;
					// disable the active transaction check during the add
					cdoTransactionChangeRecorder.checkActiveTransaction(false);
				}
			}
			final CDOResource resource = cdoTransaction.getOrCreateResource(remoteRepresentationSetPath);
			// getOrCreateResource returns a new, local and empty resource for a path absent from
			// the repository. Rejecting local or empty resources turns an unknown path into an
			// IllegalArgumentException.
			if (resource == null || resource.cdoState().isLocal() || resource.getContents().isEmpty()) {
				throw new IllegalArgumentException(
						MessageFormat
								.format(Messages.CollaborativeDAnalysisSessionImpl_noResourceFoundInResourcePathErrorPattern,
										remoteRepresentationSetPath));
			}
			// Only the first root is inspected, and it must be a DAnalysis.
			final Object root = resource.getContents().get(0);
			if (!(root instanceof DAnalysis)) {
				throw new IllegalArgumentException(
						MessageFormat
								.format(Messages.CollaborativeDAnalysisSessionImpl_noDAnalysisFoundInResourcePathErrorPattern,
										remoteRepresentationSetPath));
			}

			dAnalysis = (DAnalysis) root;
			// The reference to the remote analysis is added through the command stack; the
			// resource is then registered in the semantic cross referencer.
			getTransactionalEditingDomain().getCommandStack().execute(
					new AddReferencedAnalysisCommand(this, dAnalysis));

			// register the CDOResource into the semantic cross referencer
			registerResourceInCrossReferencer(resource);

		} catch (final RepositoryConnectionException e) {
			CDOSiriusActivator.getDefault().log(
					IStatus.ERROR,
					MessageFormat
							.format(Messages.CollaborativeDAnalysisSessionImpl_remoteRepresentationSetConnectioErrorPattern,
									remoteRepresentationSetPath.toString()), e);
		} finally {
			if (cdoTransaction != null) {
				cdoTransaction.options().setLoadNotificationEnabled(loadNotificationEnabled);
			}
			if (cdoTransactionChangeRecorder != null) {
				cdoTransactionChangeRecorder.checkActiveTransaction(true);
			}
		}
		return dAnalysis;
	}

	/**
	 * Set the default container where representation can be created with the URI of the owning DAnalysis.
	 * 
	 * @param danalysisURI
	 *            The URI which locate the owning DAnalysis
	 */
	@Override
	public void setDefaultRepresentationContainer(final URI danalysisURI) {
		// Loading on demand is enabled, so the resource is loaded if needed. A null result or a
		// non-DAnalysis object raises IllegalArgumentException.
		final EObject danalysis = getTransactionalEditingDomain().getResourceSet().getEObject(danalysisURI,
				true);
		if (danalysis instanceof DAnalysis) {
			setAnalysisSelector(new SimpleAnalysisSelector((DAnalysis) danalysis));
		} else {
			throw new IllegalArgumentException(
					MessageFormat
							.format(Messages.CollaborativeDAnalysisSessionImpl_noDAnalysisFoundInResourceURIErrorPattern,
									danalysisURI));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setCommitOnSave(final boolean nextSaveShouldCommit) {
		((CollaborativeSavingPolicy) getSavingPolicy()).setCommitOnSave(nextSaveShouldCommit);
	}

	/**
	 * Return the file used to store the current pending changes.
	 * 
	 * @return the file used to store the current pending changes.
	 */
	@Override
	public File getFileForStoringChanges() {
		final File file;
		final URI sessionResourceURI = getSessionResource().getURI();
		if (sessionResourceURI.isPlatformResource()) {
			// For platform:/resource/P/models/a.aird, rootURI is P/models/a.aird, fileName a.aird
			// and projectPath P/models/. The file is then
			// workspaceRoot/P/models//.a.aird.non_committed_changes.
			final URI rootURI = sessionResourceURI.deresolve(URI.createURI("platform:/resource/"));
			String workspaceRoot = ResourcesPlugin.getWorkspace().getRoot().getLocation().toString();
			String fileName = rootURI.lastSegment();
			String projectPath = rootURI.toString().replace(fileName, "");
			file = new File(workspaceRoot + "/" + projectPath + "/." + fileName + ".non_committed_changes");
			// An existing file is reused. Otherwise one is created, and if creation fails or
			// throws IOException the method returns null, as it does for non-platform URIs.
			boolean fileIsCorrect = file.exists();
			if (!fileIsCorrect) {
				try {
					fileIsCorrect = file.createNewFile();
				} catch (final IOException e) {
					fileIsCorrect = false;
				}
			}
			if (fileIsCorrect) {
				return file;
			}
		}
		return null;
	}

	protected void setSynchronizeStatusofEveryResource() {
		// Only non-CDO resources of the resource set get their synchronize status set.
		final Iterable<Resource> resourcesToConsider = Iterables.filter(getTransactionalEditingDomain()
				.getResourceSet().getResources(), IS_LOCAL_RESOURCE_PREDICATE);
		setSynchronizeStatusofEveryResource(resourcesToConsider);
	}

	@Override
	protected boolean isResourceOfSession(final Resource resource, final Iterable<Resource> resources) {
		boolean isResourceOfSession = super.isResourceOfSession(resource, resources);
		if (!isResourceOfSession) {
			// When the superclass rejects the resource, one whose last URI segment is exactly
			// "images" is still counted as a session resource. For example, .../images matches but
			// .../images.xmi does not.
			isResourceOfSession = "images".equals(resource.getURI().lastSegment());
		}
		return isResourceOfSession;
	}

	@Override
	public SessionStatus getStatus() {
		SessionStatus sessionStatus = super.getStatus();
		// No need to retrieve the CDOTransaction to know if it's dirty is it's not sync.
		try {
			// Only SYNC is upgraded, to DIRTY, when the CDO transaction has uncommitted changes.
			// The manager lookup here may query the registry, and a connection error leaves the
			// superclass status, logged in debug mode only.
			if (sessionStatus == SessionStatus.SYNC
					&& getRepositoryManager() != null
					&& getRepositoryManager().getOrCreateTransaction(CollaborativeDAnalysisSessionImpl.this)
							.isDirty()) {
				sessionStatus = SessionStatus.DIRTY;
			}
		} catch (RepositoryConnectionException e) {
			if (CDOSiriusActivator.getDefault().isDebugging()) {
				CDOSiriusActivator
						.getDefault()
						.getLog()
						.log(new Status(IStatus.ERROR, "fr.brarivan.dsl.viewpoint.collab",
								Messages.CollaborativeDAnalysisSessionImpl_unknowCDOTransactionStateError));
			}
		}
		return sessionStatus;
	}

	@Override
	protected void unregisterResourceInCrossReferencer(final Resource resource) {
		// Non-CDO resources are always passed on. A CDO resource is passed on only if its view is
		// non-null and not closed, so a resource whose view is closed stays registered.
		if (unregisterCrossReferencer) {
			// CDO resources are only unregistered while their view is still available and open.
			if (!(resource instanceof CDOResource)
					|| ((CDOResource) resource).cdoView() != null
					&& !((CDOResource) resource).cdoView().isClosed()) {
				super.unregisterResourceInCrossReferencer(resource);
			}
		}
	}

	@Override
	protected void doRemoveSemanticResource(final Resource res) {
		// A resource without a resource set is left untouched.
		final ResourceSet resourceSet = res.getResourceSet();
		if (resourceSet != null) {
			// Legacy wrappers of the roots are collected before the superclass removes the
			// resource, then each one is reloaded afterwards.
			Collection<CDOLegacyWrapper> legacyRoots = new LinkedHashSet<CDOLegacyWrapper>();
			for (EObject root : res.getContents()) {
				CDOObject cdoObject = CDOUtil.getCDOObject(root);
				if (cdoObject instanceof CDOLegacyWrapper) {
					legacyRoots.add((CDOLegacyWrapper) cdoObject);
				}
			}
			super.doRemoveSemanticResource(res);
			// It is required to make remote legacy object released by the view to avoid concurrent change
			for (CDOLegacyWrapper rootToUnload : legacyRoots) {
				CDOStateMachine.INSTANCE.reload(rootToUnload);
			}
		}
	}

	protected LocalResourceCollectorCrossReferencer createSemanticCrossReferencer() {
		final CollaborativeLazyCrossReferencer collaborativeLazyCrossReferencer = new CollaborativeLazyCrossReferencer(
				this);
		// CDOResourceFolder objects are ignored by the cross referencer.
		collaborativeLazyCrossReferencer.setEObjectToBeIgnored(object -> object instanceof CDOResourceFolder);
		return collaborativeLazyCrossReferencer;
	}

	@Override
	public Collection<DView> getAvailableRepresentationContainers(
			final RepresentationDescription representationDescription) {
		// Filtering applies only when more than one container is offered and the local creation
		// preference, which defaults to its initialization value, is off.
		Collection<DView> containers = super.getAvailableRepresentationContainers(representationDescription);
		if (containers.size() > 1) {
			boolean canCreateLocalRepresentationWithRemoteReferencedDAnalysis = Platform
					.getPreferencesService()
					.getBoolean(
							"fr.brarivan.dsl.viewpoint.collab",
							CDOSiriusPreferenceKeys.PREF_ENABLE_LOCAL_REPRESENTATION_CREATION.name(),
							Boolean.parseBoolean(CDOSiriusPreferenceKeys.PREF_ENABLE_LOCAL_REPRESENTATION_CREATION
									.getInitializationDefaultValue()), null);
			if (!canCreateLocalRepresentationWithRemoteReferencedDAnalysis) {
				// Only keep the remote containers when there are some
				Collection<DView> remoteContainers = Collections2.filter(containers,
						new Predicate<DView>() {
							@Override
							public boolean apply(DView input) {
								// A container counts as remote when its resource URI scheme is
								// "cdo". For example, two local and one remote container leave
								// just the remote one; with no remote container, all of them are
								// kept.
								return "cdo".equals(input.eResource().getURI().scheme());
							}
						});
				if (!remoteContainers.isEmpty()) {
					containers = remoteContainers;
				}
			}
		}
		return containers;
	}

	/**
	 * @return the unregisterCrossReferencer
	 */
	public boolean isUnregisterCrossReferencer() {
		return unregisterCrossReferencer;
	}

	/**
	 * If {@code unregisterCrossReferencer} is true (by default), evicting a resource would remove it from the
	 * {@link LocalResourceCollectorCrossReferencer}. This method can be used to avoid this when evicting a
	 * resource, to not call {@link #unregisterResourceInCrossReferencer(Resource)}.
	 * 
	 * @param unregisterCrossReferencer
	 *            the unregisterCrossReferencer to set
	 */
	public void setUnregisterCrossReferencer(boolean unregisterCrossReferencer) {
		this.unregisterCrossReferencer = unregisterCrossReferencer;
	}

	/**
	 * Disable all {@link SiriusCrossReferenceAdapter} in session and remove it.
	 */
	protected void disableAndRemoveECrossReferenceAdapters() {
		// Each SiriusCrossReferenceAdapter on the resource set has proxy resolution disabled
		// before it is removed. A missing domain or resource set makes this a no-op.
		TransactionalEditingDomain ted = getTransactionalEditingDomain();
		if (ted == null) {
			return;
		}
		ResourceSet resourceSet = ted.getResourceSet();
		if (resourceSet == null) {
			return;
		}
		List<Adapter> adaptersToRemove = new ArrayList<Adapter>();
		for (Adapter next : resourceSet.eAdapters()) {
			if (next instanceof SiriusCrossReferenceAdapter) {
				((SiriusCrossReferenceAdapter) next).disableResolveProxy();
				adaptersToRemove.add(next);
			}
		}
		resourceSet.eAdapters().removeAll(adaptersToRemove);
		// Resources are copied to a list before iterating. Every adapter on every resource is
		// cleared, not only the cross referencers, after their proxy resolution is disabled.
		Collection<Resource> rsResources = new ArrayList<Resource>(resourceSet.getResources());
		for (Resource resource : rsResources) {
			disableCrossReferencerResolve(resource);
			resource.eAdapters().clear();
		}
	}

	void disableCrossReferencerResolve(Resource resource) {
		for (Adapter adapter : resource.eAdapters()) {
			if (adapter instanceof SiriusCrossReferenceAdapter) {
				((SiriusCrossReferenceAdapter) adapter).disableResolveProxy();
			}
		}
	}

	/**
	 * Created on first call and cached in the inherited field.
	 */
	public SiriusReferenceFinder getSiriusReferenceFinder() {
		if (siriusReferenceFinder == null) {
			siriusReferenceFinder = new CollabReferenceFinderImpl(this);
		}
		return siriusReferenceFinder;
	}

	@Override
	public Optional<DAnalysis> getSharedMainDAnalysis() {
		Optional<DAnalysis> sharedMainDAnalysis = Optional.empty();

		// Uses the cached manager only, with no lookup: a known manager means the session is
		// treated as shared.
		Boolean isSharedSession = getRepositoryManager(false) != null;

		if (isSharedSession && getMainAnalysis() != null) {
			// Picks the first referenced analysis that is a CDOObject attached to a resource; when
			// none matches, the result is empty and the superclass is not consulted.
			sharedMainDAnalysis = getMainAnalysis().getReferencedAnalysis().stream()
					.filter(dAnalysis -> dAnalysis instanceof CDOObject
							&& ((CDOObject) dAnalysis).cdoDirectResource() != null)
					.findFirst();
		} else {
			sharedMainDAnalysis = super.getSharedMainDAnalysis();
		}

		return sharedMainDAnalysis;
	}

}
