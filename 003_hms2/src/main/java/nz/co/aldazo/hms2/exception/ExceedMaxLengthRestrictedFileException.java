package nz.co.aldazo.hms2.exception;

/**
 * A file size has exceeded the maximum length
 * 
 */
public class ExceedMaxLengthRestrictedFileException extends RestrictedFileException{

	private static final long serialVersionUID = 1008589202268729937L;

	/**
	 * Create a new ExceedMaxLengthRestrictedFileException.
	 * 
	 * @param message
	 *            The error message.
	 */
	public ExceedMaxLengthRestrictedFileException(String message) {
		super(message);
	}

}
