/*
 * HMSException subtype with two constructors, message only or message with cause, passed straight
 * up.
 */
package nz.co.aldazo.hms2.exception;

public class InterProcessException extends HMSException {

	private static final long serialVersionUID = -4052150184108329968L;

	public InterProcessException(String msg) {
		super(msg);
	}
	
	public InterProcessException(String message, Throwable cause) {
    super(message, cause);
  }
	
}
