package nz.co.aldazo.hms2.exception;

/**
 * Exception thrown if the global server is not available. The global server pulls and pushes configuration information.
 * 
 */
public class GlobalServerException extends HMSException {

	/**
	 * Serial version number.
	 */
	private static final long serialVersionUID = -9179788472676318087L;

	/**
	 * Create a new GlobalServerException.
	 * 
	 * @param message The error message.
	 */
	public GlobalServerException(String message) {
		super(message);
	}

	/**
	 * Create a new GlobalServerException.
	 * 
	 * @param message The error message.
	 * @param cause The cause of the error.
	 */
	public GlobalServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
