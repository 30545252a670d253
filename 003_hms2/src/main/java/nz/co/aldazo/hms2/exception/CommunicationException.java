package nz.co.aldazo.hms2.exception;

/**
 * Exception thrown if the stunnel cannot route a message to the remote portal.
 * 
 */
public class CommunicationException extends MessagingException {

	/**
	 * Serial version number.
	 */
	private static final long serialVersionUID = -6040538091551143724L;

	/**
	 * Create a new CommunicationException.
	 * 
	 * @param message The error message.
	 */
	public CommunicationException(String message) {
		super(message);
	}

	/**
	 * Create a new CommunicationException.
	 * 
	 * @param message The error message.
	 * @param cause The cause of the error.
	 */
	public CommunicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
