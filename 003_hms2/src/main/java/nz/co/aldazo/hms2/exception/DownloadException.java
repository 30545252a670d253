package nz.co.aldazo.hms2.exception;

/**
 * Thrown when a file could not be downloaded during an update.
 * 
 */
public class DownloadException extends UpdateException {

	/**
	 * Serial version number.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Create a new DownloadException.
	 * 
	 * @param message
	 *            The error message.
	 */
	public DownloadException(String message) {
		// Message only: this exception has no constructor that takes a cause.
		super(message);
	}
}
