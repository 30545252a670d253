package nz.co.aldazo.hms2.exception;

/**
 * Thrown when a server side operation fails.
 * 
 */
public class ServerException extends HMSException {

	/**
	 * Serial version number.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Create a new ServerException.
	 * 
	 * @param message
	 *            The error message.
	 */
	public ServerException(String message) {
		super(message);
	}

	/**
	 * Create a new ServerException.
	 * 
	 * @param message
	 *            The error message.
	 * @param cause
	 *            The cause of the error.
	 */
	public ServerException(String message, Throwable cause) {
		// Keeps the cause for the stack trace; use this form when wrapping a lower-level failure.
		super(message, cause);
	}
}
