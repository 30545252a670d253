package nz.co.aldazo.hms2.exception;

/**
 * Exception thrown if a conversion message is not successfully stored in the message store.
 * 
 */
public class ConversionMessageStoreException extends InterconnectMessageStoreException {

	/**
	 * Serial version number.
	 */
	private static final long serialVersionUID = -5280880208519644450L;

	/**
	 * Create a new ConversionMessageStoreException.
	 * 
	 * @param message
	 *            The error message.
	 */
	public ConversionMessageStoreException(String message) {
		super(message);
	}

	/**
	 * Create a new ConversionMessageStoreException.
	 * 
	 * @param message
	 *            The error message.
	 * @param cause
	 *            The cause of the error.
	 */
	public ConversionMessageStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
