package nz.co.aldazo.hms2.exception;

/**
 * An exception thrown if a command line fails to be executed.
 * 
 */
public class CommandLineException extends RuntimeException {

	/**
	 * Serial version number.
	 */
	private static final long serialVersionUID = 1490335644023187486L;

	/**
	 * Create a new CommandLineException.
	 * 
	 * @param message
	 *            The error message.
	 */
	public CommandLineException(String message) {
		super(message);
	}

	/**
	 * Create a new CommandLineException.
	 * 
	 * @param message
	 *            The error message.
	 * @param cause
	 *            The cause of the error.
	 */
	public CommandLineException(String message, Throwable cause) {
		super(message, cause);
	}
}
