package fr.brarivan.dsl.viewpoint.collab.api.exception;

import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManagerRegistry;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;

import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.common.util.URI;

/**
 * Default handler. It rethrows every session exception and handles a network breakdown at most
 * once per repository. Nothing in this class removes entries from the pending set.
 */
public class DefaultSiriusRemoteExceptionHandler implements ISiriusRemoteExceptionHandler {

	/**
	 * Contains the repositories for which we have identified, for one of the pending session, a handled
	 * <code>CDOException</code>. This will prevent handling it as often as the pending sessions to which that exception
	 * applies.
	 */
	protected Collection<CDORepositoryManager> repositoriesWithConnectionPending = new LinkedHashSet<>();

	/**
	 * Rethrows the exception unchanged. The method is final, so subclasses cannot change this.
	 */
	public final void handleException(CDOSession cdoSession, int occurencesNumber, Exception exception) throws Exception {
		throw exception;
	}

	public final boolean isConnectionErrorPending(CDORepositoryManager cdoRepositoryManager) {
		return this.repositoriesWithConnectionPending.contains(cdoRepositoryManager);
	}

	public boolean canHandle(CDORepositoryManager cdoRepositoryManager) {
		// DEFAULT: assuming we can always handle the remote project (this can be overriden in subclass)
		return true;
	}

	public void handleRemoteServerDeactivation(CDORepositoryManager cdoRepositoryManager) {
		// Nothing to do by default
	}

	public final void handleNetworkBreakdown(CDORepositoryManager cdoRepositoryManager) {
		this.handleNetworkBreakdown(cdoRepositoryManager, SERVER_NOT_REACHABLE_ERROR_MESSAGE, Optional.empty());
	}

	public final void handleNetworkBreakdown(CDORepositoryManager cdoRepositoryManager, String specificMessage,
			Optional<URI> sessionResourceURIOnError) {
		// The manager is recorded before the null checks. A null manager, or one without
		// configuration, is still marked pending, and later calls for it do nothing.
		if (!this.isConnectionErrorPending(cdoRepositoryManager)) {
			/*
			 * First exception instance for this repository in this scope. Its identification will prevent from handling
			 * other exceptions for this repository in this scope.
			 */
			this.repositoriesWithConnectionPending.add(cdoRepositoryManager);
			if (cdoRepositoryManager != null && cdoRepositoryManager.getRepositoryConfiguration() != null) {
				// The manager leaves the registry before the user is informed, so the hook runs
				// only when a configuration exists.
				CDORepositoryManagerRegistry.removeRepositoryManager(cdoRepositoryManager.getRepositoryConfiguration(),
						cdoRepositoryManager);

				this.informEndUserAboutNetworkBreakdown(cdoRepositoryManager, specificMessage,
						sessionResourceURIOnError);

			}
		}
	}

	public void handleAuthenticationOnEclipseRestart(final String authenticationImpossibleMessage) {
		// Nothing to do by default
	}

	/**
	 * Informs the end user about a network breakdown. Does nothing by default.
	 * 
	 * @param cdoRepositoryManager
	 * @param specificMessage
	 * @param sessionResourceURIOnError
	 */
	protected void informEndUserAboutNetworkBreakdown(CDORepositoryManager cdoRepositoryManager, String specificMessage,
			Optional<URI> sessionResourceURIOnError) {
	}

	public void handleInvalidDurableLockingID(CDORepositoryManager cdoRepositoryManager) {
		// Nothing to do by default
	}

}
