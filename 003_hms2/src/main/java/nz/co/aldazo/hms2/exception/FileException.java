package nz.co.aldazo.hms2.exception;

/**
 * A checked exception thrown if there is a problem with a file
 * 
 */
public class FileException extends HMSException {

	private static final long serialVersionUID = -100724919879205724L;

	/**
	 * Create a new FileException.
	 * 
	 * @param message
	 *            The error message.
	 */
	public FileException(String message) {
		super(message);
	}

	/**
	 * Create a new FileException.
	 * 
	 * @param message
	 *            The error message.
	 * @param cause
	 *            The cause of the error.
	 */
	public FileException(String message, Throwable cause) {
		super(message, cause);
	}

}
