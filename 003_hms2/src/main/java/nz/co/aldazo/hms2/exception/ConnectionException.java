package nz.co.aldazo.hms2.exception;

/**
 * Exception thrown if the HMS connection daemon cannot connect or if a message cannot be sent or received.
 * 
 */
public class ConnectionException extends MessagingException {

	/**
	 * Serial version number.
	 */
	private static final long serialVersionUID = 5582826633792597373L;

	/**
	 * Create a new ConnectionException.
	 * 
	 * @param message The error message.
	 */
	public ConnectionException(String message) {
		super(message);
	}

	/**
	 * Create a new ConnectionException.
	 * 
	 * @param message The error message.
	 * @param cause The cause of the error.
	 */
	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
