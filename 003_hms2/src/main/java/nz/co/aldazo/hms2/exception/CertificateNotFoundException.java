package nz.co.aldazo.hms2.exception;

/**
 * An exception that is thrown by the traverser when it cannot locate a HMS Certificate
 * 
 * 
 */
public class CertificateNotFoundException extends HMSException {

	private static final long serialVersionUID = 2337780087966555012L;

	/**
	 * Create a new CertificateNotFoundException.
	 * 
	 * @param message
	 *            The error message.
	 */
	public CertificateNotFoundException(String message) {
		super(message);
	}

	/**
	 * Create a new CertificateNotFoundException.
	 * 
	 * @param message
	 *            The error message.
	 * @param cause
	 *            The cause of the error.
	 */
	public CertificateNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
