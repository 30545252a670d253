package nz.co.aldazo.hms2.exception;

/**
 * Thrown when an update command fails to be executed.
 * 
 */
public class CommandException extends HMSException {

	/**
	 * Serial version number.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Create a new CommandException.
	 * 
	 * @param message
	 *            The error message.
	 */
	public CommandException(String message) {
		super(message);
	}

	/**
	 * Create a new CommandException.
	 * 
	 * @param message
	 *            The error message.
	 * @param cause
	 *            The cause of the error.
	 */
	public CommandException(String message, Throwable cause) {
		// Keeps the cause for the stack trace; use this form when wrapping a lower-level failure.
		super(message, cause);
	}
}
