package nz.co.aldazo.hms2.exception;

/**
 * Exception thrown if objects are incorrectly created or constructed.
 * 
 */
public class ConstructionException extends RuntimeException {

	/**
	 * Serial version number.
	 */
	private static final long serialVersionUID = 1371476917302875383L;

	/**
	 * Create a new ConstructionException.
	 * 
	 * @param message
	 *            The error message.
	 */
	public ConstructionException(String message) {
		super(message);
	}

	/**
	 * Create a new ConstructionException.
	 * 
	 * @param message
	 *            The error message.
	 * @param cause
	 *            The cause of the error.
	 */
	public ConstructionException(String message, Throwable cause) {
		super(message, cause);
	}
}
