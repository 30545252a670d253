package nz.co.aldazo.hms2.exception;

/**
 * A exception used by the GlobalConnectivityProfile class.
 * 
 */
public class GlobalConnectivityProfileException extends HMSException {

	/**
	 * Version serial id.
	 */
	private static final long serialVersionUID = -7049286367708689243L;

	/**
	 * Create a new GlobalConnectivityProfileException.
	 * 
	 * @param message
	 *            The error message.
	 */
	public GlobalConnectivityProfileException(String message) {
		super(message);
	}

	/**
	 * Create a new GlobalConnectivityProfileException.
	 * 
	 * @param message
	 *            The error message.
	 * @param cause
	 *            The cause of the error.
	 */
	public GlobalConnectivityProfileException(String message, Throwable cause) {
		super(message, cause);
	}

}
