package nz.co.aldazo.hms2.exception;

/**
 * Thrown when a configuration (such as a message specification) is invalid.
 * 
 */
public class ConfigurationException extends HMSException {

	/**
	 * Serial version number.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Create a new ConfigurationException.
	 * 
	 * @param message
	 *            The error message.
	 */
	public ConfigurationException(String message) {
		super(message);
	}

	/**
	 * Create a new ConfigurationException.
	 * 
	 * @param message
	 *            The error message.
	 * @param cause
	 *            The cause of the error.
	 */
	public ConfigurationException(String message, Throwable cause) {
		// Keeps the cause for the stack trace; use this form when a parse or lookup failure
		// underlies the error.
		super(message, cause);
	}
}
