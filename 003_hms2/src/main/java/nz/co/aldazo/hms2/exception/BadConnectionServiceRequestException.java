package nz.co.aldazo.hms2.exception;

/**
 * An exception that is thrown when a client has requested a connection service based on an invalid account.
 * 
 */
public class BadConnectionServiceRequestException extends HMSException {

	/**
	 * Serial version number.
	 */
	private static final long serialVersionUID = -3665372157599381412L;

	/**
	 * Create a new BadConnectionServiceRequestException.
	 * 
	 * @param message
	 *            The error message.
	 */
	public BadConnectionServiceRequestException(String message) {
		super(message);
	}

	/**
	 * Create a new BadConnectionServiceRequestException.
	 * 
	 * @param message
	 *            The error message.
	 * @param cause
	 *            The cause of the error.
	 */
	public BadConnectionServiceRequestException(String message, Throwable cause) {
		super(message, cause);
	}

}
