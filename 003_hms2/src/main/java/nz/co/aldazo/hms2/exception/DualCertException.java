package nz.co.aldazo.hms2.exception;

/**
 * Exception thrown if the dual certificates cannot be provided.
 * 
 */
public class DualCertException extends SecurityException {

	/**
	 * Serial version number.
	 */
	private static final long serialVersionUID = 8929352748029047188L;

	/**
	 * Create a new DualCertException.
	 * 
	 * @param message
	 *            The error message.
	 */
	public DualCertException(String message) {
		super(message);
	}

	/**
	 * Create a new DualCertException.
	 * 
	 * @param message
	 *            The error message.
	 * @param cause
	 *            The cause of the error.
	 */
	public DualCertException(String message, Throwable cause) {
		super(message, cause);
	}
}
