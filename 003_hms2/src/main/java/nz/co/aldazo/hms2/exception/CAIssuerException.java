package nz.co.aldazo.hms2.exception;

/**
 * Exception thrown if the CA was unable to issue a certificate.
 * 
 */
public class CAIssuerException extends SecurityException {

	/**
	 * Serial version number.
	 */
	private static final long serialVersionUID = -7381978297004851042L;

	/**
	 * Create a new CAIssuerException.
	 * 
	 * @param message The error message.
	 */
	public CAIssuerException(String message) {
		super(message);
	}

	/**
	 * Create a new CAIssuerException.
	 * 
	 * @param message The error message.
	 * @param cause The cause of the error.
	 */
	public CAIssuerException(String message, Throwable cause) {
		super(message, cause);
	}
}
