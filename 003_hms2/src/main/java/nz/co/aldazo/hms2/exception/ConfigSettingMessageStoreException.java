package nz.co.aldazo.hms2.exception;

/**
 * Exception thrown if a configuration setting message is not successfully stored in the message store.
 * 
 */
public class ConfigSettingMessageStoreException extends InterconnectMessageStoreException {

	/**
	 * Serial version number.
	 */
	private static final long serialVersionUID = 307520807046012455L;

	/**
	 * Create a new ConfigSettingMessageStoreException.
	 * 
	 * @param message
	 *            The error message.
	 */
	public ConfigSettingMessageStoreException(String message) {
		super(message);
	}

	/**
	 * Create a new ConfigSettingMessageStoreException.
	 * 
	 * @param message
	 *            The error message.
	 * @param cause
	 *            The cause of the error.
	 */
	public ConfigSettingMessageStoreException(String message, Throwable cause) {
		super(message, cause);
	}

}
