package nz.co.aldazo.hms2.exception;

/**
 * Exception thrown if a sender cannot be authenticated on one of the portals.
 * 
 */
public class AuthenticationException extends ConnectionException {

	/**
	 * Serial version number.
	 */
	private static final long serialVersionUID = -1919234867821091290L;

	/**
	 * Create a new AuthenticationException.
	 * 
	 * @param message
	 *            The error message.
	 */
	public AuthenticationException(String message) {
		super(message);
	}

	/**
	 * Create a new AuthenticationException.
	 * 
	 * @param message
	 *            The error message.
	 * @param cause
	 *            The cause of the error.
	 */
	public AuthenticationException(String message, Throwable cause) {
		super(message, cause);
	}

}
