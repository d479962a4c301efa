package fr.brarivan.dsl.viewpoint.collab.api.exception;

import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;

import java.util.Optional;

import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.common.util.URI;

/**
 * Description of an object to be triggered when handling {@link CDOException} raised during a {@link CDOSession}.
 */
public interface ISiriusRemoteExceptionHandler extends CDOSession.ExceptionHandler {

	/**
	 * Interface fields are implicitly public static final. This message is read from Messages
	 * once, when the interface is initialised.
	 */
	final String SERVER_NOT_REACHABLE_ERROR_MESSAGE = Messages.ISiriusRemoteExceptionHandler_unreachableServerError;

	/**
	 * At CONNECTION of the user on Modeling Project
	 */
	final String AUTHENTICATION_ERROR_MESSAGE = Messages.ISiriusRemoteExceptionHandler_loginPasswordAuthenticationError;

	/**
	 * At RESTART
	 */
	final String AUTHENTICATION_ERROR_ON_RESTART_MESSAGE = Messages.ISiriusRemoteExceptionHandler_genericAuthenticationError;

	/**
	 * Indicates whether this handler handles the given repository.
	 * 
	 * @param cdoRepositoryManager
	 * @return true if the instance of this handler is properly registered and handles the managed repository, false
	 *         otherwise.
	 */
	boolean canHandle(CDORepositoryManager cdoRepositoryManager);

	/**
	 * Indicates whether a connection error is already pending for the given repository.
	 * 
	 * @param cdoRepositoryManager
	 * @return true if the connection error for this session's repository has been identified in the handled session
	 *         scope, false otherwise
	 */
	boolean isConnectionErrorPending(CDORepositoryManager cdoRepositoryManager);

	/**
	 * Called when the remote server is deactivated. The default handler does nothing here, while
	 * network breakdowns get the once-per-repository handling instead.
	 */
	void handleRemoteServerDeactivation(CDORepositoryManager cdoRepositoryManager);

	/**
	 * Default handling of a lost connection.
	 * 
	 * @param cdoRepositoryManager
	 */
	void handleNetworkBreakdown(CDORepositoryManager cdoRepositoryManager);

	/**
	 * Extended handling of a lost connection.
	 * 
	 * @param cdoRepositoryManager
	 * @param errorMessage
	 * @param sessionResourceURIOnError
	 *            resource to check for outcome of this detection
	 */
	void handleNetworkBreakdown(CDORepositoryManager cdoRepositoryManager, String errorMessage,
			Optional<URI> sessionResourceURIOnError);

	/**
	 * @param message
	 *            message indicating there was a problem on Eclipse restart
	 */
	void handleAuthenticationOnEclipseRestart(String message);

	/**
	 * Handling of eventual obsolete locks
	 * 
	 * @param cdoRepositoryManager
	 */
	void handleInvalidDurableLockingID(CDORepositoryManager cdoRepositoryManager);

}
