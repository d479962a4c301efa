package fr.brarivan.dsl.viewpoint.collab.internal.savingpolicy;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.RepositoryConnectionException;
import fr.brarivan.dsl.viewpoint.collab.api.exception.ForbiddenCharacterException;
import fr.brarivan.dsl.viewpoint.collab.api.lock.CDOLockManager;
import fr.brarivan.dsl.viewpoint.collab.api.preferences.CDOSiriusPreferenceKeys;
import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;
import fr.brarivan.dsl.viewpoint.collab.internal.CommitFailedException;
import fr.brarivan.dsl.viewpoint.collab.internal.ForbiddenStaleReferenceCleaner;
import fr.brarivan.dsl.viewpoint.collab.internal.ForbiddenStaleReferenceException;
import fr.brarivan.dsl.viewpoint.collab.internal.RemoveInvalidCrossReferencesCommand;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.common.commit.CDOChangeSetData;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.model.CDOClassInfo;
import org.eclipse.emf.cdo.common.revision.CDOIDAndVersion;
import org.eclipse.emf.cdo.common.revision.CDORevisionKey;
import org.eclipse.emf.cdo.common.revision.delta.CDOFeatureDelta;
import org.eclipse.emf.cdo.common.revision.delta.CDOFeatureDeltaVisitor;
import org.eclipse.emf.cdo.common.revision.delta.CDORevisionDelta;
import org.eclipse.emf.cdo.common.revision.delta.CDOSetFeatureDelta;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.spi.common.revision.CDOFeatureDeltaVisitorImpl;
import org.eclipse.emf.cdo.spi.common.revision.InternalCDORevision;
import org.eclipse.emf.cdo.transaction.CDOPushTransaction;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.cdo.util.CommitException;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.net4j.util.collection.Pair;
import org.eclipse.net4j.util.concurrent.TimeoutRuntimeException;
import org.eclipse.sirius.business.api.dialect.command.RefreshRepresentationsCommand;
import org.eclipse.sirius.business.api.query.DRepresentationQuery;
import org.eclipse.sirius.common.tools.api.resource.ResourceSetSync;
import org.eclipse.sirius.common.tools.api.resource.ResourceSyncClient;
import org.eclipse.sirius.diagram.DDiagram;
import org.eclipse.sirius.diagram.business.api.refresh.DiagramCreationUtil;
import org.eclipse.sirius.diagram.business.internal.refresh.SiriusDiagramSessionEventBroker;
import org.eclipse.sirius.ecore.extender.business.api.permission.IPermissionAuthority;
import org.eclipse.sirius.ecore.extender.business.api.permission.LockStatus;
import org.eclipse.sirius.ecore.extender.business.api.permission.PermissionAuthorityRegistry;
import org.eclipse.sirius.tools.api.command.ui.UICallBack;
import org.eclipse.sirius.ui.business.api.action.RefreshActionListenerRegistry;
import org.eclipse.sirius.viewpoint.DRepresentation;
import org.eclipse.sirius.viewpoint.DRepresentationDescriptor;
import org.eclipse.sirius.viewpoint.DSemanticDecorator;
import org.eclipse.sirius.viewpoint.provider.SiriusEditPlugin;

@SuppressWarnings("restriction")
public class CollabSavingPolicyOperations {

	public static final String REFRESH_REPRESENTATIONS_BEFORE_COMMIT_IN_SINGLE_TRANSACTION = "fr.brarivan.dsl.viewpoint.collab.refreshAndCleanupLockByMeOrFrozenOpenedRepresentationBeforeCommitInASingleTransaction";

	private boolean nextSaveShouldCommit = CDOSiriusActivator.getDefault()
			.getBooleanCollabPreference(CDOSiriusPreferenceKeys.PREF_BY_DEFAULT_COMMIT_ON_SAVE);

	private boolean commitOnSaveHasBeenSet;

	private CollaborativeSession collaborativeSession;

	private Collection<DRepresentation> representationsToRefresh;

	private Collection<DRepresentation> representationsToRemoveAtNextCommit;

	/**
	 * Creates the saving operations for the given collaborative session.
	 * 
	 * @param collaborativeSession
	 *            the session to save.
	 */
	public CollabSavingPolicyOperations(CollaborativeSession collaborativeSession) {
		// Use sets so that a representation is kept only once.
		this.representationsToRefresh = new LinkedHashSet<DRepresentation>();
		this.representationsToRemoveAtNextCommit = new LinkedHashSet<DRepresentation>();
		this.collaborativeSession = collaborativeSession;
	}

	/**
	 * Analyse resources to save in order to separate remote resources into the third parameter.
	 * 
	 * @param resourcesToSave
	 *            input resources to save.
	 * @param localResources
	 *            list to be set with non remote resources to be saved
	 * @param remoteResources
	 *            list to be set with remote resources
	 */
	public void analyzeResources(Iterable<Resource> resourcesToSave, Collection<Resource> localResources,
			Collection<CDOResource> remoteResources) {
		for (Resource resource : resourcesToSave) {
			if (resource instanceof CDOResource) {
				remoteResources.add((CDOResource) resource);
			} else {
				localResources.add(resource);
			}
		}
	}

	/**
	 * Saved remote resources, either by commiting them or by pushing the temporary lock as durable ones on a
	 * temporary transaction on the repository.
	 * 
	 * @param remoteResources
	 *            CDOResource to save
	 * @param options
	 *            user options of the save operation
	 * @param monitor
	 *            progress monitor
	 * @return the list of saved resources, that may be different from the given list of resources
	 */
	public Collection<CDOResource> saveRemoteResources(Set<CDOResource> remoteResources, Map<?, ?> options,
			IProgressMonitor monitor) {
		Collection<CDOResource> savedResources = new LinkedHashSet<>();
		try {
			monitor.beginTask(Messages.CollabSavingPolicyOperations_saveRemoteResourceTaskName, 1);
			// Saving without committing needs both durable locking and the save/commit
			// decorrelation preference. Even then, the one-shot choice from setCommitOnSave, or
			// otherwise the commit-on-save default, can force a commit.
			boolean shouldSaveLocally = CDOSiriusActivator.getDefault().getBooleanCollabPreference(
					CDOSiriusPreferenceKeys.PREF_ENABLE_DURABLE_LOCKING)
					&& CDOSiriusActivator.getDefault().getBooleanCollabPreference(
							CDOSiriusPreferenceKeys.PREF_ENABLE_SAVE_AND_COMMIT_DECORELATION);
			if (commitOnSaveHasBeenSet) {
				// the next commit on save has been changed by user
				shouldSaveLocally = shouldSaveLocally && !nextSaveShouldCommit;
			} else {
				// use the preference
				shouldSaveLocally = shouldSaveLocally
						&& !CDOSiriusActivator.getDefault().getBooleanCollabPreference(
								CDOSiriusPreferenceKeys.PREF_BY_DEFAULT_COMMIT_ON_SAVE);
			}
			if (shouldSaveLocally) {
				savedResources
						.addAll(saveLocallyRemoteResources(remoteResources, new SubProgressMonitor(monitor, 1)));
			} else {
				savedResources.addAll(commitRemoteResources(remoteResources, new SubProgressMonitor(monitor, 1)));
			}
		} finally {
			monitor.done();
		}
		// reset the next save commit status
		commitOnSaveHasBeenSet = false;
		return savedResources;
	}

	/**
	 * Save remote resources in a temporary transaction.
	 * 
	 * @param remoteResources
	 *            CDOResource to save
	 * @param monitor
	 *            progress monitor
	 * @return the list of saved resources, that may be different from the given list of resources
	 */
	private Collection<CDOResource> saveLocallyRemoteResources(Set<CDOResource> remoteResources,
			IProgressMonitor monitor) {
		// every resource is on the same repository, only the first is saved
		// because only one temporary transaction is possible
		if (!remoteResources.isEmpty()) {
			CDOResource r = remoteResources.iterator().next();
			try {
				monitor.beginTask(Messages.CollabSavingPolicyOperations_localSaveOfRemoteChangesTaskName, 3);
				CDOView cdoView = r.cdoView();
				if (cdoView != null) {
					CDOSession session = cdoView.getSession();
					if (session != null) {
						CDORepositoryManager repositoryManager = CDORepositoryManagerRegistry
								.getRepositoryManager(session);
						monitor.worked(1);
						CDOPushTransaction pushTransaction = repositoryManager
								.getOrCreatePushTransaction(collaborativeSession);
						// The push transaction is committed before the locks are converted, so the
						// temporary locks become durable only after the local save has succeeded.
						pushTransaction.commit(new SubProgressMonitor(monitor, 1));
						// Transform the locks of the temporary transaction in
						// durable locks
						CDOLockManager.INSTANCE.transformTemporaryLocksIntoDurableLocks(repositoryManager
								.getOrCreateTransaction(collaborativeSession));
						monitor.worked(1);
					}
				}
			} catch (CommitException | RepositoryConnectionException e) {
				CDOSiriusActivator.getDefault()
						.log(IStatus.ERROR,
								MessageFormat.format(
										Messages.CollabSavingPolicyOperations_localSaveOfRemoteChangesError,
										r.getName()),
								e);
				// nothing has been saved
				return Collections.emptySet();
			} finally {
				monitor.done();
			}
		}
		return remoteResources;
	}

	/**
	 * Commit the transaction of the given remote resources.
	 * 
	 * @param remoteResources
	 *            the list of remote resources of the current session to save
	 * @param monitor
	 *            the operation monitor
	 * 
	 * @return the effectively saved resources
	 */
	private Collection<CDOResource> commitRemoteResources(Set<CDOResource> remoteResources,
			IProgressMonitor monitor) {
		try {
			monitor.beginTask(Messages.CollabSavingPolicyOperations_commitRemoteResourcesTaskName, 10);

			// Make a first loop on all remote resources to sort their
			// transactions in two categories:
			// 1) the dirty transactions, with their resources to commit
			// 2) the non dirty transactions, on which implicit locks are
			// released
			Map<CDOTransaction, Collection<CDOResource>> dirtyTransactions = new LinkedHashMap<CDOTransaction, Collection<CDOResource>>();
			Set<CDOTransaction> syncTransactions = new LinkedHashSet<CDOTransaction>();
			for (CDOResource remoteResource : remoteResources) {
				CDOView cdoView = remoteResource.cdoView();
				// Resources whose view is not a transaction, such as read-only views, are neither
				// committed nor have their locks released. They are still marked SYNC below.
				if (cdoView instanceof CDOTransaction) {
					if (cdoView.isDirty()) {
						if (dirtyTransactions.get(cdoView) == null) {
							dirtyTransactions.put((CDOTransaction) cdoView, new LinkedHashSet<CDOResource>());
						}
						dirtyTransactions.get(cdoView).add(remoteResource);
					} else {
						syncTransactions.add((CDOTransaction) cdoView);
					}
				}
			}

			monitor.worked(1);
			// Representations are refreshed before any commit so that the refresh changes join the
			// same commit. The refresh can itself dirty the transactions.
			refreshDRepresentationsIfNeeded(dirtyTransactions);

			for (Map.Entry<CDOTransaction, Collection<CDOResource>> transactionToResources : dirtyTransactions
					.entrySet()) {
				CDOTransaction transaction = transactionToResources.getKey();
				// Each commit is bracketed by the lock manager notifications. If
				// commitRemoteResources throws, transactionCommitted is not called for that
				// transaction, and later transactions are not committed.
				CDOLockManager.INSTANCE.transactionAboutToCommit(transaction);
				commitRemoteResources(transaction, transactionToResources.getValue(), monitor);
				CDOLockManager.INSTANCE.transactionCommitted(transaction);
				monitor.worked(1);
			}
			// release locks on implicit transactions
			syncTransactions.stream().forEach(transaction -> {
				CDOLockManager.INSTANCE.releaseAllImplicitLocksAcquiredByTransaction(transaction);
			});

			// Every input resource is reported as going from UNKNOWN to SYNC, including those on
			// views that were skipped. An empty input fires no event.
			updateResourceStatus(remoteResources, ResourceSetSync.ResourceStatus.SYNC,
					ResourceSetSync.ResourceStatus.UNKNOWN);
			monitor.worked(1);
			return remoteResources;
		} finally {
			monitor.done();
		}
	}

	/**
	 * Commit all resources on the given transaction.
	 * 
	 * @param transaction
	 *            the transaction to commit
	 * @param resourcesToCommit
	 *            the resources on this transaction to commit and for which the modified state should be
	 *            reset.
	 * @param monitor
	 *            progress monitor
	 */
	private void commitRemoteResources(CDOTransaction transaction, Collection<CDOResource> resourcesToCommit,
			IProgressMonitor monitor) {
		// Forbidden characters are checked first, so a value holding a control character aborts
		// the save before any stale reference cleanup command runs or anything reaches the
		// repository. A ForbiddenCharacterException raised here is not caught by this method and
		// propagates to the caller.
		checkForbiddenCharacters(transaction);
		DetachedObjectIdsHolder detachedObjectIdsHolder = DetachedObjectIdsHolder
				.getDetachedObjectIdsHolder(transaction);
		// The holder is filled only for the duration of the push or commit. The finally block
		// always resets it to null, whether the commit succeeds, fails or throws.
		try {
			final CDORepositoryManager cdoRepositoryManager = CDORepositoryManagerRegistry
					.getRepositoryManager(collaborativeSession);
			checkForbiddenStaleReferences(cdoRepositoryManager, transaction);

			// The detached ids are copied into a new set, so the holder keeps the ids as they
			// stood before the commit, even if the transaction's own map changes during the
			// commit.
			Collection<CDOID> detachedObjectIds = new HashSet<>(transaction.getDetachedObjects().keySet());
			detachedObjectIdsHolder.setDetachedObjectIds(detachedObjectIds);
			CDOPushTransaction pushTransaction = cdoRepositoryManager
					.getOrCreatePushTransaction(collaborativeSession);
			// When the repository manager returns a push transaction, the changes are pushed
			// through it, weighted 5 of the 10 ticks. Only when it returns null is the transaction
			// committed directly.
			if (pushTransaction != null) {
				pushTransaction.push(new SubProgressMonitor(monitor, 5));
			} else {
				transaction.commit();
			}

			monitor.worked(1);
			// The modified flag is reset only after a successful push or commit. On a
			// CommitException the resources stay modified, so a later save can retry them.
			for (CDOResource cdoResource : resourcesToCommit) {
				cdoResource.setModified(false);
			}
		} catch (CommitException ce) {
			handleCommitException(transaction, resourcesToCommit, ce);
		} catch (RepositoryConnectionException e) {
			CDOSiriusActivator.getDefault().log(IStatus.ERROR, MessageFormat.format(
					Messages.CollabSavingPolicyOperations_remoteSaveErrorPattern, resourcesToCommit), e);
			throw new CommitFailedException(e, transaction);
		} finally {
			detachedObjectIdsHolder.setDetachedObjectIds(null);
		}
	}

	private void updateResourceStatus(Set<CDOResource> remoteResources, ResourceSetSync.ResourceStatus newStatus,
			ResourceSetSync.ResourceStatus oldStatus) {
		Collection<ResourceSyncClient.ResourceStatusChange> changes = new ArrayList<>();
		remoteResources.forEach(resource -> {
			changes.add(new ResourceSyncClient.ResourceStatusChange(resource, newStatus, oldStatus));
		});
		if (!changes.isEmpty()) {
			ResourceSetSync.getOrInstallResourceSetSync(collaborativeSession.getTransactionalEditingDomain())
					.statusesChanged(changes);
		}
	}

	private void handleCommitException(CDOTransaction transaction, Collection<CDOResource> resourcesToCommit,
			CommitException ce) {
		CDOSiriusActivator.getDefault()
				.log(IStatus.ERROR, MessageFormat.format(
						Messages.CollabSavingPolicyOperations_remoteSaveErrorPattern, resourcesToCommit), ce);
		// log the conflicts of the transaction
		Set<CDOObject> conflicts = transaction.getConflicts();
		if (!conflicts.isEmpty()) {
			CDOSiriusActivator.getDefault().log(IStatus.INFO, MessageFormat.format(
					Messages.CollabSavingPolicyOperations_conflictsSaveErrorPattern, conflicts.toString()));
		}
		// specific case of timeout
		boolean causeWasATimeOut = false;
		// The cause chain is walked down to its deepest throwable, so a TimeoutRuntimeException is
		// detected even when it is wrapped several times. A CommitException with no cause never
		// counts as a timeout.
		if (ce.getCause() != null) {
			Throwable rootCause = ce.getCause();
			while (rootCause.getCause() != null) {
				rootCause = rootCause.getCause();
			}
			causeWasATimeOut = rootCause instanceof TimeoutRuntimeException;
		}
		if (causeWasATimeOut) {
			UICallBack uiCallback = SiriusEditPlugin.getPlugin().getUiCallback();
			// In headless use there may be no UI callback. The timeout is then only logged, and no
			// exception is raised.
			if (uiCallback != null) {
				uiCallback.openError(Messages.CollabSavingPolicyOperations_saveFailedTimeoutTitle,
						Messages.CollabSavingPolicyOperations_saveFailedTimeoutMessage);
			}
		} else {
			throw new CommitFailedException(ce, transaction);
		}
	}

	private void checkForbiddenCharacters(CDOTransaction transaction) {
		CDOChangeSetData cdoChangeSetData = transaction.getChangeSetData();
		List<CDORevisionKey> changedObjects = cdoChangeSetData.getChangedObjects();
		checkForbiddenCharactersOnChangedObjects(changedObjects);

		List<CDOIDAndVersion> newObjects = cdoChangeSetData.getNewObjects();
		checkForbiddenCharactersOnNewObjects(newObjects);
	}

	private void checkForbiddenCharactersOnNewObjects(List<CDOIDAndVersion> newObjects) {
		for (CDOIDAndVersion cdoRevision : newObjects) {
			// Only revisions exposing their class info can be scanned. Every persistent feature is
			// checked, and checkForbiddentCharacter ignores values that are not strings.
			if (cdoRevision instanceof InternalCDORevision) {
				InternalCDORevision internalCDORevision = (InternalCDORevision) cdoRevision;
				CDOClassInfo classInfo = internalCDORevision.getClassInfo();
				if (classInfo != null) {
					for (EStructuralFeature attribute : classInfo.getAllPersistentFeatures()) {
						Object value = internalCDORevision.getValue(attribute);
						checkForbiddentCharacter(internalCDORevision.getID(), attribute, value);
					}
				}
			}
		}
	}

	private void checkForbiddentCharacter(CDOID objectID, EStructuralFeature feature, Object value) {
		if (value instanceof String) {
			char c = containsForbiddenCharacter((String) value);
			// 0 is the "nothing found" result of containsForbiddenCharacter, not a character that
			// was found.
			if (c != 0) {
				throw new ForbiddenCharacterException(objectID, feature, c);
			}
		}
	}

	private void checkForbiddenCharactersOnChangedObjects(List<CDORevisionKey> changedObjects) {
		for (CDORevisionKey revisionKey : changedObjects) {
			// Only revision deltas carry feature deltas. Through the visitor, only set deltas are
			// checked, so values reached through other delta kinds are not inspected here.
			if (revisionKey instanceof CDORevisionDelta) {
				CDORevisionDelta revisionDelta = (CDORevisionDelta) revisionKey;
				final CDOFeatureDeltaVisitor deltaVisitor = new ForbiddenCharacterFeatureDeltaVisitor(revisionDelta.getID());
				for (CDOFeatureDelta cdoFeatureDelta : revisionDelta.getFeatureDeltas()) {
					cdoFeatureDelta.accept(deltaVisitor);
				}
			}
		}
	}

	/**
	 * Returns the first control character in the string, or 0 when there is none. 0 itself is not
	 * in the list, so a string containing NUL is never reported here. TAB (9), LF (10) and CR (13)
	 * are deliberately left out of the switch, so tabs and line breaks are accepted.
	 */
	private char containsForbiddenCharacter(String value) {
		for (char c : value.toCharArray()) {
			switch (c) {
			case 1: // 000 0001 - SOH unicode character
			case 2: // 000 0010 - STX unicode character
			case 3: // 000 0011 - ETX unicode character
			case 4: // 000 0100 - EOT unicode character
			case 5: // 000 0101 - ENQ unicode character
			case 6: // 000 0110 - ACK unicode character
			case 7: // 000 0111 - BEL unicode character
			case 8: // 000 1000 - BS unicode character
			case 11: // 000 1011 - VT unicode character
			case 12: // 000 1100 - FF unicode character
			case 14: // 000 1110 - SO unicode character
			case 15: // 000 1111 - SI unicode character
			case 16: // 001 0000 - DLE unicode character
			case 17: // 001 0001 - DC1 unicode character
			case 18: // 001 0010 - DC2 unicode character
			case 19: // 001 0011 - DC3 unicode character
			case 20: // 001 0100 - DC4 unicode character
			case 21: // 001 0101 - NAK unicode character
			case 22: // 001 0110 - SYN unicode character
			case 23: // 001 0111 - ETB unicode character
			case 24: // 001 1000 - CAN unicode character
			case 25: // 001 1001 - EM unicode character
			case 26: // 001 1010 - SUB unicode character
			case 27: // 001 1011 - ESC unicode character
			case 28: // 001 1100 - FS unicode character
			case 29: // 001 1101 - GS unicode character
			case 30: // 001 1110 - RS unicode character
			case 31: // 001 1111 - US unicode character
				return c;
			default:
				break;
			}
		}
		return 0;
	}

	private void checkForbiddenStaleReferences(final CDORepositoryManager cdoRepositoryManager,
			CDOTransaction transaction) {
		ForbiddenStaleReferenceCleaner forbiddenStaleReferenceCleaner = cdoRepositoryManager
				.getForbiddenStaleReferenceCleaner(transaction);
		Collection<Pair<EStructuralFeature.Setting, EObject>> staleReferencesToClean = forbiddenStaleReferenceCleaner
				.getStaleReferencesToClean();
		// The pending references are copied before the cleaner's collection is cleared, so the
		// command gets its own list. The collection is read a second time after the command has
		// run, and anything left over, or added while it ran, blocks the commit with
		// ForbiddenStaleReferenceException.
		if (!staleReferencesToClean.isEmpty()) {
			Command removeInvalidCrossReferencesCommand = new RemoveInvalidCrossReferencesCommand(
					collaborativeSession.getTransactionalEditingDomain(), new ArrayList<>(
							staleReferencesToClean), forbiddenStaleReferenceCleaner);
			staleReferencesToClean.clear();
			collaborativeSession.getTransactionalEditingDomain().getCommandStack()
					.execute(removeInvalidCrossReferencesCommand);
		}
		staleReferencesToClean = forbiddenStaleReferenceCleaner.getStaleReferencesToClean();
		if (!staleReferencesToClean.isEmpty()) {
			throw new ForbiddenStaleReferenceException(staleReferencesToClean);
		}
	}

	public void setCommitOnSave(boolean shouldCommitOnSave) {
		commitOnSaveHasBeenSet = true;
		nextSaveShouldCommit = shouldCommitOnSave;
	}

	/**
	 * Refresh new DRepresentations and the flagged ones which are locked by me or frozen, before the dirty
	 * transactions are committed. The refresh is done in a single command unless the system property
	 * {@link #REFRESH_REPRESENTATIONS_BEFORE_COMMIT_IN_SINGLE_TRANSACTION} is set to false.
	 * 
	 * @param dirtyTransactions
	 *            Dirty transactions that will be committed.
	 */
	private void refreshDRepresentationsIfNeeded(Map<CDOTransaction, Collection<CDOResource>> dirtyTransactions) {
		if (!dirtyTransactions.isEmpty()) {
			Set<DRepresentation> dRepresentationsToRefresh = getDRepresentationsToRefresh(dirtyTransactions);
			if (!dRepresentationsToRefresh.isEmpty()) {
				final TransactionalEditingDomain transactionalEditingDomain = collaborativeSession
						.getTransactionalEditingDomain();
				// The single compound command is the default. Only an explicit system property
				// value other than "true" (case-insensitive) selects the per-representation
				// behavior.
				boolean newBehavior = true;
				String property = System
						.getProperty(REFRESH_REPRESENTATIONS_BEFORE_COMMIT_IN_SINGLE_TRANSACTION);
				if (property != null) {
					newBehavior = Boolean.parseBoolean(property);
				}
				if (newBehavior) {
					doBeforeCommitRefreshInOneTransaction(transactionalEditingDomain, dRepresentationsToRefresh);
				} else {
					doBeforeCommitRefreshWithOldBehavior(transactionalEditingDomain, dRepresentationsToRefresh);
				}
			}
		}
	}

	@Deprecated
	private void doBeforeCommitRefreshWithOldBehavior(
			final TransactionalEditingDomain transactionalEditingDomain,
			Set<DRepresentation> dRepresentationsToRefresh) {
		// refresh
		for (final DRepresentation dRepresentation : dRepresentationsToRefresh) {
			// the different call to error loggers are intended, because
			// there are not same goal (members are in any case
			// logged by refresh operation)
			if (!new DRepresentationQuery(dRepresentation).isAutoRefresh()) {
				try {
					RefreshActionListenerRegistry.INSTANCE.notifyRepresentationIsAboutToBeRefreshed(dRepresentation);
					transactionalEditingDomain.getCommandStack().execute(
							new RefreshRepresentationsCommand(transactionalEditingDomain,
									new NullProgressMonitor(), new DRepresentation[] { dRepresentation }));
				} catch (Exception e) {
					// needed in error case for logging
					logError(Messages.CollabSavingPolicyOperations_beforeCommitRepresentationRefreshError,
							dRepresentation, e);
				}
			}
			// clean
			try {
				// In this behavior each representation is refreshed and cleaned in its own
				// command. A failure is logged against that representation, and the loop goes on
				// with the next one.
				transactionalEditingDomain.getCommandStack()
						.execute(new RecordingCommand(transactionalEditingDomain) {
							@Override
							protected void doExecute() {
								cleanBrokenRepresentationLinks(dRepresentation);
							}
						});
			} catch (Exception e) {
				// needed in error case for logging
				logError(Messages.CollabSavingPolicyOperations_beforeCommitRepresentationRepresentationLinkError,
						dRepresentation, e);
			}
		}
	}

	/**
	 * Refreshes the given representations and cleans their broken representation links in a single
	 * compound command.
	 * 
	 * @param transactionalEditingDomain
	 *            the editing domain on which the command is executed
	 * @param dRepresentationsToRefresh
	 *            the representations to refresh
	 */
	private void doBeforeCommitRefreshInOneTransaction(
			final TransactionalEditingDomain transactionalEditingDomain,
			Set<DRepresentation> dRepresentationsToRefresh) {
		// Refreshes and link cleanups go into one compound command, so they run as one transaction
		// and one undo step. If it fails, one error is logged with the unknown representation
		// name.
		CompoundCommand compoundCommand = new CompoundCommand(
				Messages.CollabSavingPolicyOperations_beforeCommitRepresentationRefreshAndCleanupCommandName);
		for (final DRepresentation dRepresentation : dRepresentationsToRefresh) {
			// the different call to error loggers are intended, because
			// there are not same goal (members are in any case
			// logged by refresh operation)
			if (!new DRepresentationQuery(dRepresentation).isAutoRefresh()) {
				try {
					RefreshActionListenerRegistry.INSTANCE.notifyRepresentationIsAboutToBeRefreshed(dRepresentation);
					RefreshRepresentationsCommand command = new RefreshRepresentationsCommand(transactionalEditingDomain,
							new NullProgressMonitor(), new DRepresentation[] { dRepresentation });
					compoundCommand.append(command);
				} catch (Exception e) {
					// needed in error case for logging
					logError(Messages.CollabSavingPolicyOperations_beforeCommitRepresentationRefreshError,
							dRepresentation, e);
				}
			}

			RecordingCommand command = new RecordingCommand(transactionalEditingDomain) {
				@Override
				protected void doExecute() {
					cleanBrokenRepresentationLinks(dRepresentation);
				}
			};
			compoundCommand.append(command);
		}
		try {
			transactionalEditingDomain.getCommandStack().execute(compoundCommand);
		} catch (Exception e) {
			// needed in error case for logging
			logError(Messages.CollabSavingPolicyOperations_beforeCommitRepresentationRefreshError, null, e);
		}
	}

	/**
	 * Logs the given error.
	 * 
	 * @param message
	 *            Log message
	 * @param dRepresentation
	 *            Representation whose name is used in the message, may be null
	 * @param e
	 *            the exception to log
	 */
	private void logError(final String message, final DRepresentation dRepresentation, Exception e) {
		// A null representation falls back to the unknown-name message, as when the compound
		// command fails as a whole.
		String repName = Messages.CollabSavingPolicyOperations_unknownRepresentationName;
		if (dRepresentation != null) {
			repName = dRepresentation.getName();
		}
		String errorMessage = MessageFormat.format(message, repName);
		CDOSiriusActivator.getDefault().log(IStatus.ERROR, errorMessage, e);
	}

	@SuppressWarnings("unchecked")
	private void cleanBrokenRepresentationLinks(DRepresentation dRepresentation) {
		if (dRepresentation instanceof DDiagram) {
			DiagramCreationUtil diagramCreationUtil = new DiagramCreationUtil((DDiagram) dRepresentation);
			if (diagramCreationUtil.findAssociatedGMFDiagram()) {
				Diagram gmfDiagram = diagramCreationUtil.getAssociatedGMFDiagram();
				// Only persisted direct children of the GMF diagram are examined, so nested notes
				// are not cleaned.
				List<View> representationLinks = (List<View>) gmfDiagram
						.getPersistedChildren()
						.stream()
						.filter(View.class::isInstance)
						.filter(view -> isRepresentationLink((View) view))
						.filter(view -> isRepresentationLinkBroken((View) view))
						.collect(Collectors.toList());
				// clean-up
				representationLinks.forEach(this::cleanElement);
				// log
				if (!representationLinks.isEmpty()) {
					String repName = dRepresentation.getName();
					CDOSiriusActivator
							.getDefault()
							.log(IStatus.INFO,
									MessageFormat
											.format(Messages.CollabSavingPolicyOperations_beforeCommitRepresentationRepresentationLinkInfo,
													repName));
				}
			}
		}
	}

	private void cleanElement(View view) {
		// The element is unset, which leaves an unlinked note. The view itself is not deleted.
		view.eUnset(NotationPackage.eINSTANCE.getView_Element());
	}

	private boolean isRepresentationLink(View view) {
		// A view counts as a representation link only if it is a Note whose "specificStyles"
		// annotation has a "representationlink" detail.
		EAnnotation specificStyles = view.getEAnnotation("specificStyles"); //$NON-NLS-1$
		if (specificStyles != null && specificStyles.getDetails().containsKey("representationlink")) { //$NON-NLS-1$
			if ("Note".equals(view.getType())) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

	private boolean isRepresentationLinkBroken(View view) {
		EObject element = view.getElement();
		// A link is broken when its element is missing, is not a descriptor, is an unresolved
		// proxy, or is no longer in a resource.
		if (element instanceof DRepresentationDescriptor && !element.eIsProxy()
				&& element.eResource() != null) {
			return false;
		}
		return true;
	}

	/**
	 * Gets the DRepresentations to refresh before commit:
	 * 
	 * <ul>
	 * <li>DRepresentations among new objects.</li>
	 * <li>DRepresentations added using {@link #addRepresentationToRefreshBeforeCommit(DRepresentation)} which
	 * are locked by me or frozen.</li>
	 * </ul>
	 * Representations removed using {@link #removeRepresentationToRefreshBeforeCommit(DRepresentation)} are
	 * dropped from the flagged ones afterwards.
	 * 
	 * @param dirtyTransactions
	 *            the dirty transactions whose new objects are inspected
	 * @return the DRepresentations to refresh
	 */
	private Set<DRepresentation> getDRepresentationsToRefresh(
			Map<CDOTransaction, Collection<CDOResource>> dirtyTransactions) {
		Set<DRepresentation> allRepresentationToRefresh = new LinkedHashSet<>();
		// only new objects
		for (CDOTransaction cdoTransaction : dirtyTransactions.keySet()) {
			// New representations are always refreshed, whatever their lock status. Flagged ones
			// are refreshed only when they are locked by me or frozen.
			for (CDOObject cdoObject : cdoTransaction.getNewObjects().values()) {
				final EObject eObject = CDOUtil.getEObject(cdoObject);
				Optional<DRepresentation> dRepresentationToRefresh = getDRepresentationToRefresh(eObject);
				if (dRepresentationToRefresh.isPresent()) {
					allRepresentationToRefresh.add(dRepresentationToRefresh.get());
					// The session event broker is fetched for each new representation found.
					SiriusDiagramSessionEventBroker.getInstance(collaborativeSession);
				}
			}
		}

		// some DRepresentation may be flagged to be refreshed.
		for (DRepresentation dRepresentation : representationsToRefresh) {
			if (isDRepresentationToRefreshBeforeCommit(dRepresentation)) {
				allRepresentationToRefresh.add(dRepresentation);
			}
		}
		// remove all representations to be removed at next commit
		representationsToRefresh.removeAll(representationsToRemoveAtNextCommit);
		representationsToRemoveAtNextCommit.clear();
		return allRepresentationToRefresh;
	}

	private Optional<DRepresentation> getDRepresentationToRefresh(final EObject eObject) {
		if (eObject instanceof DRepresentation) {
			final DRepresentation dRepresentation = (DRepresentation) eObject;
			boolean dSemanticDecoratorWithTarget = false;
			if (dRepresentation instanceof DSemanticDecorator) {
				DSemanticDecorator representation = (DSemanticDecorator) dRepresentation;
				EObject target = representation.getTarget();
				// A semantic decorator with a null or proxy target is not refreshed.
				// Representations that are not decorators are always kept.
				if (target != null && !target.eIsProxy()) {
					dSemanticDecoratorWithTarget = true;
				}
			}
			if (dSemanticDecoratorWithTarget || !(dRepresentation instanceof DSemanticDecorator)) {
				return Optional.of(dRepresentation);
			}
		}
		return Optional.empty();
	}

	private boolean isDRepresentationToRefreshBeforeCommit(DRepresentation dRepresentation) {
		boolean isDRepresentationToRefreshBeforeCommit = false;
		// only Frozen or locked by me Representation should be refreshed.
		final IPermissionAuthority permissionAuthority = PermissionAuthorityRegistry.getDefault()
				.getPermissionAuthority(dRepresentation);
		LockStatus lockStatus = permissionAuthority.getLockStatus(dRepresentation);
		if (lockStatus == LockStatus.LOCKED_BY_ME) {
			isDRepresentationToRefreshBeforeCommit = true;
		} else {
			isDRepresentationToRefreshBeforeCommit = permissionAuthority.isFrozen(dRepresentation);
		}
		return isDRepresentationToRefreshBeforeCommit;
	}

	/**
	 * Flags the given representation to be refreshed before commit.
	 * 
	 * @param representation
	 *            the representation to refresh
	 */
	public void addRepresentationToRefreshBeforeCommit(DRepresentation representation) {
		representationsToRefresh.add(representation);
		// Re-adding cancels a pending removal, so the representation stays flagged past the next
		// commit.
		representationsToRemoveAtNextCommit.remove(representation);

	}

	/**
	 * Removes the given representation from the representations to refresh, not immediately but at the next
	 * commit.
	 * 
	 * @param representation
	 *            the representation to no longer refresh
	 */
	public void removeRepresentationToRefreshBeforeCommit(DRepresentation representation) {
		representationsToRemoveAtNextCommit.add(representation);
	}

	/**
	 * Visitor checking the values set on changed objects for forbidden characters.
	 * 
	 */
	private final class ForbiddenCharacterFeatureDeltaVisitor extends CDOFeatureDeltaVisitorImpl {
		private final CDOID objectID;

		ForbiddenCharacterFeatureDeltaVisitor(CDOID objectID) {
			this.objectID = objectID;
		}

		@Override
		public void visit(CDOSetFeatureDelta delta) {
			Object value = delta.getValue();
			EStructuralFeature feature = delta.getFeature();
			checkForbiddentCharacter(objectID, feature, value);
			// The visitor runs after the check, so a forbidden value throws before the delta is
			// visited any further.
			super.visit(delta);
		}
	}

}
