package nz.co.aldazo.hms2.client;

/**
 * Interface class that can be used to encapsulate errors for retrieval via the
 * interface.
 */	
public interface IError {
	/**
	 * @return The error message.
	 */
	public String getMessage();

	/**
	 * @return The exception that is causing the error.
	 */
	public Exception getException();

	/**
	 * @return The error code of the error.
	 */
	public String getErrorCode();

	/**
	 * @return True if the error is null and thus there was no error.  If the error is null it does not mean that the IError object is null but that the error aspects of the object are null.
	 */
	public boolean isNull();
}
