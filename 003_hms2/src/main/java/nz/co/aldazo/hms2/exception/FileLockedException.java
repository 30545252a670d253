package nz.co.aldazo.hms2.exception;

/**
 * A new FileLockedException occurs if the file is being locked on the system that it normally operates on.
 * 
 */
public class FileLockedException extends FileException{
	
	
	private static final long serialVersionUID = 3882417135894015294L;
	
	/**
	 * Creates a new <code>FileLockedException</code>.
	 * 
	 * @param message
	 */
	public FileLockedException(String message)
	{
		super(message);
	}
	
	/**
	 * Creates a new <code>FileLockedException</code>.
	 * 
	 * @param message
	 * @param cause
	 */
	public FileLockedException(String message, final Throwable cause)
	{
		super(message,cause);
	}

}
