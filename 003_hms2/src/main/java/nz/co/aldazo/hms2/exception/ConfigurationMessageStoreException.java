package nz.co.aldazo.hms2.exception;

/**
 * Exception thrown if a configuration message is not found in the message store.
 * 
 */
public class ConfigurationMessageStoreException extends InterconnectMessageStoreException {

	/**
	 * Serial version number.
	 */
	private static final long serialVersionUID = 4862785720149950716L;

	/**
	 * Create a new ConfigurationMessageStoreException.
	 * 
	 * @param message The error message.
	 */
	public ConfigurationMessageStoreException(String message) {
		super(message);
	}

	/**
	 * Create a new ConfigurationMessageStoreException.
	 * 
	 * @param message The error message.
	 * @param cause The cause of the error.
	 */
	public ConfigurationMessageStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
