/*
 * Supplies a default commit description by reusing the comment of the current session user's
 * latest non-technical commit, and reports warnings when that cannot work or when the reused text
 * matches a Mylyn template. getCommitDescription finds or registers a LastCurrentUserCommitHandler
 * on the session's commit info manager. That handler caches a weak reference to the newest
 * matching commit it is notified of, and scans the commit history when the reference is empty or
 * cleared. getWarningMessage calls getCommitDescription first, so it can also register the handler
 * and wait on history loading.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.commit.description;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.api.commit.description.CommitDescriptionParticipant;
import fr.brarivan.dsl.viewpoint.collab.api.commit.description.CommitDescriptor;
import fr.brarivan.dsl.viewpoint.collab.internal.mylyn.MylynHelper;

import java.lang.ref.WeakReference;
import java.util.Optional;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.cdo.common.commit.CDOCommitHistory;
import org.eclipse.emf.cdo.common.commit.CDOCommitInfo;
import org.eclipse.emf.cdo.common.commit.CDOCommitInfoHandler;
import org.eclipse.emf.cdo.common.commit.CDOCommitInfoManager;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.transaction.CDOTransaction;

/**
 * This {@link CommitDescriptionParticipant} is basically a wrapper for existing default commit message
 * retrieval mechanisms of CDO. Third party core features (such as Mylyn) may add specific commit template,
 * we try to reproduce as possible the behavior. The participant relies on the predefined
 * {@link CDOCommitInfoManager} ability to track commit messages.
 */
public class CdoCommitDescriptionParticipant implements CommitDescriptionParticipant {

	public static final String WARNING_PREVIOUS_MYLYN = Messages.CdoCommitDescriptionParticipant_inactivePreviousMylynTaskWarning;

	public CdoCommitDescriptionParticipant() {
		super();
	}

	/**
	 * Technical commits are recognised from the descriptor parsed out of the comment; they are
	 * skipped everywhere so their text is never offered as a description.
	 */
	private static boolean isTechnicalCommit(CDOCommitInfo commitInfo) {
		return CommitDescriptor.createFromCommitComment(commitInfo.getComment())
				.isTechnicalCommit();
	}

	@Override
	public boolean canProvide(CDOTransaction cdoTransaction) {
		// True only when a transaction is given, its session has a user ID and the commit info
		// manager exposes a history, the same conditions getNonActivationMessage turns into
		// warnings.
		boolean basicCondition = false;
		if (cdoTransaction != null) {
			CDOSession session = cdoTransaction.getSession();
			String userId = session.getUserID();
			if (userId != null) {
				CDOCommitInfoManager commitInfoManager = session.getCommitInfoManager();
				CDOCommitHistory history = commitInfoManager.getHistory();
				basicCondition = history != null;
			}
		}
		return basicCondition;
	}

	@Override
	public String getCommitDescription(CDOTransaction cdoTransaction) {
		
		// Unlike canProvide there is no null check, so the transaction must not be null here.
		CDOSession session = cdoTransaction.getSession();
		CDOCommitInfoManager commitInfoManager = session.getCommitInfoManager();
		
		// Reuses a handler already registered on this manager so repeated calls share one cache;
		// on the first call none is found and a new one is registered, which then receives later
		// commit notifications.
		LastCurrentUserCommitHandler lastUserHandler = Stream.of(commitInfoManager.getCommitInfoHandlers())
				.filter(handler -> handler instanceof LastCurrentUserCommitHandler)
				.map(handler -> (LastCurrentUserCommitHandler) handler)
				.findFirst()
				.orElseGet(() -> {
					LastCurrentUserCommitHandler newHandler = new LastCurrentUserCommitHandler(session);
					session.getCommitInfoManager().addCommitInfoHandler(newHandler);
					return newHandler;
				});

		CDOCommitInfo lastCommit = lastUserHandler.getPreviousCommitInfo();
		if (lastCommit != null) {
			String description = lastCommit.getComment();
			// Both a null comment and a missing matching commit yield an empty description rather
			// than null.
			return description != null ? description : ""; //$NON-NLS-1$
		} else {
			return ""; //$NON-NLS-1$
		}
	}



	/**
	 * The user ID is checked first and the history is only read when a user ID exists, so a
	 * missing user ID hides a missing history; null means neither is missing.
	 */
	private String getNonActivationMessage(final CDOTransaction cdoTransaction) {
		String message = null;
		CDOSession session = cdoTransaction.getSession();
		String userId = session.getUserID();
		if (userId != null) {
			CDOCommitInfoManager commitInfoManager = session.getCommitInfoManager();
			CDOCommitHistory history = commitInfoManager.getHistory();
			if (history == null) {
				message = Messages.CdoCommitDescriptionParticipant_noHistoryWarning;
			}
		} else {
			message = Messages.CdoCommitDescriptionParticipant_noUserIdWarning;
		}
		return message;
	}

	@Override
	public String getWarningMessage(CDOTransaction cdoTransaction, boolean isParticipantExplicitlyTargeted) {
		String warning = null;
		// Computed before branching even though only the Mylyn branch reads it.
		String commitDescription = getCommitDescription(cdoTransaction);
		
		// An explicitly targeted participant warns about missing prerequisites; otherwise a
		// warning is given only when a Mylyn helper exists and the reused description fits its
		// template.
		if (isParticipantExplicitlyTargeted) {
			warning = getNonActivationMessage(cdoTransaction);
		} else {
			MylynHelper mylynHelper = CDOSiriusActivator.getDefault().getMylynHelper();
			if (mylynHelper != null && mylynHelper.isMessageCompliantWithMylynTemplate(commitDescription)) {
				warning = WARNING_PREVIOUS_MYLYN;
			}
		}

		return warning;
	}



	private static final class LastCurrentUserCommitHandler implements CDOCommitInfoHandler {

		/**
		 * Bound passed to waitWhileLoading; if the history is still loading afterwards, the lookup
		 * logs an error and yields null.
		 */
		private final static long WAITING_TIME_LOADING_HISTORY = 2000;

		private final CDOSession session;

		/**
		 * Null until the first matching notification or successful history lookup; weak so the
		 * cached commit info can be collected.
		 */
		private WeakReference<CDOCommitInfo> lastCommitInfoRef;

		private LastCurrentUserCommitHandler(CDOSession session) {
			this.session = session;
		}

		private Optional<String> getCurrentId() {
			return Optional.ofNullable(session.getUserID());
		}

		@Override
		public void handleCommitInfo(CDOCommitInfo commitInfo) {
			if (getCurrentId().filter(id -> id.equals(commitInfo.getUserID())).isPresent() && !CdoCommitDescriptionParticipant.isTechnicalCommit(commitInfo)) {
				// Keeps the newer commit by timestamp: with 100 cached, an incoming 90 is ignored
				// and 120 replaces it; equal timestamps keep the cached one.
				if (lastCommitInfoRef == null || lastCommitInfoRef.get() == null) {
					lastCommitInfoRef = new WeakReference<>(commitInfo);
				} else {
					CDOCommitInfo lastCommitInfo = lastCommitInfoRef.get();
					if (lastCommitInfo.getTimeStamp() < commitInfo.getTimeStamp()) {
						lastCommitInfoRef = new WeakReference<>(commitInfo);
					}
				}
			}
		}

		public CDOCommitInfo getPreviousCommitInfo() {
			if (lastCommitInfoRef != null) {
				CDOCommitInfo lastCommitInfo = lastCommitInfoRef.get();
				if (lastCommitInfo != null) {
					return lastCommitInfoRef.get(); // this value could be null if already disposed (the value is thus re-loaded from the history)
				}
			}
			
			// Reached when nothing is cached or the reference was cleared; a null result is not
			// cached, so the next call scans the history again.
			CDOCommitInfo lastCommitInfo = computePreviousCommitFromHistory();
			if (lastCommitInfo != null) {
				lastCommitInfoRef = new WeakReference<CDOCommitInfo>(lastCommitInfo);
			}
			return lastCommitInfo;
		}

		private CDOCommitInfo computePreviousCommitFromHistory() {
			CDOCommitInfo result = null;
			CDOCommitInfoManager commitInfoManager = this.session.getCommitInfoManager();
			CDOCommitHistory history = commitInfoManager.getHistory();
			// Without history there is no previous commit.
			if (history == null) {
				return null;
			}
			if (history.isLoading()) {
				history.waitWhileLoading(WAITING_TIME_LOADING_HISTORY);
			}
			// Rechecked after waiting because the wait may end while loading continues.
			if (!history.isLoading()) {
				CDOCommitInfo[] elements = history.getElements();
				// Takes the first element in the history array's order whose user ID equals the
				// session's user ID and that is not technical.
				for (int i = 0; i < elements.length; i++) {
					CDOCommitInfo e = elements[i];
					if (getCurrentId().filter(id -> id.equals(e.getUserID())).isPresent()
							&& !isTechnicalCommit(e)) {
						result = e;
						break;
					}
				}
			} else {
				CDOSiriusActivator.getDefault().log(IStatus.ERROR,
						Messages.CdoCommitDescriptionParticipant_tooLongHistoryLoadingError);
			}
			return result;
		}
	}

}
