package nz.co.aldazo.hms2.exception;

/**
 * Thrown when a message could not be processed.
 * 
 */
public class ProcessingException extends HMSException {

	/**
	 * Serial version number.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Create a new ProcessingException.
	 * 
	 * @param message
	 *            The error message.
	 */
	public ProcessingException(String message) {
		super(message);
	}

	/**
	 * Create a new ProcessingException.
	 * 
	 * @param message
	 *            The error message.
	 * @param cause
	 *            The cause of the error.
	 */
	public ProcessingException(String message, Throwable cause) {
		// Keeps the cause for the stack trace; use this form when wrapping a lower-level failure.
		super(message, cause);
	}
}
