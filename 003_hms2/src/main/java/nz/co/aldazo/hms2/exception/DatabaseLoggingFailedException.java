package nz.co.aldazo.hms2.exception;

/**
 * An exception that is thrown should logging to the database fail.
 * 
 */
public class DatabaseLoggingFailedException extends HMSException {

	/**
	 * Serial version number.
	 */
	private static final long serialVersionUID = -7005466389061894919L;

	/**
	 * Create a new DatabaseLoggingFailedException.
	 * 
	 * @param message
	 *            The error message.
	 */
	public DatabaseLoggingFailedException(String message) {
		super(message);
	}

	/**
	 * Create a new DatabaseLoggingFailedException.
	 * 
	 * @param message
	 *            The error message.
	 * @param cause
	 *            The cause of the error.
	 */
	public DatabaseLoggingFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
