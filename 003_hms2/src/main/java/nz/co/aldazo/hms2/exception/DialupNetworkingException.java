package nz.co.aldazo.hms2.exception;

/**
 * Exception thrown if the HMS connection daemon cannot establish a dial-up networking connection.
 * 
 */
public class DialupNetworkingException extends ConnectionException {

	/**
	 * Serial version number.
	 */
	private static final long serialVersionUID = 8067445755835740493L;

	/**
	 * Create a new DialupNetworkingException.
	 * 
	 * @param message
	 *            The error message.
	 */
	public DialupNetworkingException(String message) {
		super(message);
	}

	/**
	 * Create a new DialupNetworkingException.
	 * 
	 * @param message
	 *            The error message.
	 * @param cause
	 *            The cause of the error.
	 */
	public DialupNetworkingException(String message, Throwable cause) {
		super(message, cause);
	}
}
