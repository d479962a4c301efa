package fr.brarivan.dsl.viewpoint.collab.api;

/**
 * Any exception occuring when we try to connect to a collab repository.
 * <p>
 * A RepositoryConnectionException may carry both a message that will be used as an user readable
 * message, and a cause message that will be used as is.
 * </p>
 * 
 */
public class RepositoryConnectionException extends RuntimeException {

	/**
	 * Default serial version UID.
	 */
	private static final long serialVersionUID = 2812616655492780739L;

	
	private final String userMessage;
	
	/**
	 * Creates a new instance of RepositoryConnectionException with its readable message as the cause message.
	 * 
	 * @param readableMessage
	 *            A readable message that will used as user readable only.
	 */
	public RepositoryConnectionException(String readableMessage) {
		super(readableMessage);
		// With this constructor getMessage() starts with the empty user message, giving " "
		// followed by the readable message.
		this.userMessage = "";
	}
	
	/**
	 * Creates a new instance of RepositoryConnectionException with distinct message than cause message.
	 * 
	 * @param readableMessage
	 *            A readable message that can be used as user readable only.
	 * @param message
	 *            the detail message (which is saved for later retrieval by the {@link #getMessage()} method)
	 */
	public RepositoryConnectionException(String readableMessage, String message) {
		super(message);
		this.userMessage = readableMessage;
	}

	/**
	 * Get the user message of this exception.
	 * 
	 * @return
	 * 			the user message set at exception creation.
	 */
	public String getUserMessage() {
		return userMessage;
	}

	/**
	 * Returns the detail message string of this throwable.
	 * 
	 * @return the user message followed by the detail message string of this <tt>Throwable</tt> instance.
	 */
	@Override
	public String getMessage() {
		// Combines the user message and the detail message with one space, for example "Login
		// failed" and "timeout" give "Login failed timeout".
		return userMessage + ' ' + super.getMessage();
	}
}
