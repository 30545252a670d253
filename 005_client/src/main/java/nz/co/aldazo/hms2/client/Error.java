package nz.co.aldazo.hms2.client;

/**
 * Container class that can be used to encapsulate errors for retrieval.
 */
public class Error implements IError {
	private String errorCode;
	
	private String message;
	
	private Exception exception;

	/**
	 * 
	 * @param message
	 *            The error message.
	 * @param ex
	 *            The exception that is causing the error.
	 */
	public Error(String message, Exception ex) {
		this("", message, ex);
	}

	/**
	 * 
	 * @param errorCode
	 *            The error code of the error.
	 * @param message
	 *            The error message.
	 * @param ex
	 *            The exception that is causing the error.
	 */
	public Error(String errorCode, String message, Exception ex) {
		this.errorCode = errorCode;
		this.message = message;
		this.exception = ex;
	}

	/**
	 * See interface for description.
	 */
	@Override
	public String getMessage() {
		return message;
	}

	/**
	 * See interface for description.
	 */
	@Override
	public Exception getException() {
		return exception;
	}

	/**
	 * See interface for description.
	 */
	@Override
	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * See interface for description.
	 */
	@Override
	public boolean isNull() {
		return false;
	}
}
