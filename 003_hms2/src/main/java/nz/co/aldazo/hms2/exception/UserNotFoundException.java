package nz.co.aldazo.hms2.exception;

/**
 * Thrown when a user could not be found.
 * 
 */
public class UserNotFoundException extends HMSException {

	/**
	 * Serial version number.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Create a new UserNotFoundException.
	 * 
	 * @param message
	 *            The error message.
	 */
	public UserNotFoundException(String message) {
		// Message only: this exception has no constructor that takes a cause.
		super(message);
	}
}
