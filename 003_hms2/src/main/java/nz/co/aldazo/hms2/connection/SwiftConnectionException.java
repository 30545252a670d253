package nz.co.aldazo.hms2.connection;

/**
 * SwiftConnectionException Class
 * This class derives directly from the Exception Class
 */
public class SwiftConnectionException extends Exception{
	
	/**
	 * Constructor for the SwiftConnectionException
	 * 
	 * @param msg The message for the Exception
	 * @param ex This is the parent exception
	 */
	public SwiftConnectionException(String msg, Exception ex) {
		super(msg, ex); //Calls to the parent class Exception	
	} 
}
