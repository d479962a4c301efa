package fr.brarivan.dsl.viewpoint.collab.api;

/**
 * Thrown when a transaction cannot be opened with the given durable locking ID (empty, or no such
 * lock area on the server).
 *
 */
public class InvalidDurableLockingIDException extends RepositoryConnectionException {

	/**
	 * Left at 1; change it only when the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception.
	 * 
	 * @param message
	 *            the message
	 */
	public InvalidDurableLockingIDException(String message) {
		// The message tells which case applies: empty ID or unknown lock area.
		super(message);
	}

}
