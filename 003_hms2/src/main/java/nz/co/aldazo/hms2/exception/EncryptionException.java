package nz.co.aldazo.hms2.exception;

/**
 * Exception thrown if a secure email could not be encrypted.
 * 
 */
public class EncryptionException extends SecurityException {

	/**
	 * Serial version number.
	 */
	private static final long serialVersionUID = -4644073277299516015L;

	/**
	 * Create a new EncryptionException.
	 * 
	 * @param message The error message.
	 */
	public EncryptionException(String message) {
		super(message);
	}

	/**
	 * Create a new EncryptionException.
	 * 
	 * @param message The error message.
	 * @param cause The cause of the error.
	 */
	public EncryptionException(String message, Throwable cause) {
		super(message, cause);
	}
}
