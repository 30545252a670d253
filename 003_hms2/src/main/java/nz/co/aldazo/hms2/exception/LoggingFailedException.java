/*
 * HMSException subtype that only forwards its message and optional cause to the superclass.
 */
package nz.co.aldazo.hms2.exception;

public class LoggingFailedException extends HMSException {
	
	private static final long serialVersionUID = 7883409314585578702L;
	
	public LoggingFailedException(String msg) {
		super(msg);
	}
	
	public LoggingFailedException(String message, Throwable cause) {
    super(message, cause);
  }

}
