package nz.co.aldazo.hms2.exception;

/**
 * Exception thrown if the global server's response could not be understood. The global server pulls and pushes
 * configuration information.
 * 
 */
public class GlobalServerResponseErrorException extends HMSException {

	/** Serial version id. */
	private static final long serialVersionUID = -3666513409619538394L;

	/**
	 * Create a new GlobalServerResponseErrorException.
	 * 
	 * @param message The error message.
	 */
	public GlobalServerResponseErrorException(String message) {
		super(message);
	}

	/**
	 * Create a new GlobalServerResponseErrorException.
	 * 
	 * @param message The error message.
	 * @param cause The cause of the error.
	 */
	public GlobalServerResponseErrorException(String message, Throwable cause) {
		super(message, cause);
	}
}
