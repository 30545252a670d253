package nz.co.aldazo.hms2.exception;

/**
 * Exception thrown if the CA failed to activate an account's certificates.
 * 
 */
public class CertActivationException extends SecurityException {

	/**
	 * Serial version number.
	 */
	private static final long serialVersionUID = 743247539557560107L;

	/**
	 * Create a new CertActivationException.
	 * 
	 * @param message
	 *            The error message.
	 */
	public CertActivationException(String message) {
		super(message);
	}

	/**
	 * Create a new CertActivationException.
	 * 
	 * @param message
	 *            The error message.
	 * @param cause
	 *            The cause of the error.
	 */
	public CertActivationException(String message, Throwable cause) {
		super(message, cause);
	}
}
