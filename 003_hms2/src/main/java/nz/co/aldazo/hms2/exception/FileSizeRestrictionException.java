package nz.co.aldazo.hms2.exception;

/**
 * A FileSizeRestrictionException is thrown if the file exceeds the size limit restriction.
 * 
 */
public class FileSizeRestrictionException extends HMSException {

	private static final long serialVersionUID = 5793570263876450626L;

	public FileSizeRestrictionException(String message)
	{
		super(message);
	}
	
	public FileSizeRestrictionException(String message,Throwable cause)
	{
		super(message,cause);
	}
	
	

}
