/*
 * HMSException subtype that just forwards a message, or a message and a cause, to its superclass.
 */
package nz.co.aldazo.hms2.exception;

public class InvalidCharacterException extends HMSException {

	private static final long serialVersionUID = -1032219644033199465L;

	public InvalidCharacterException(String msg) {
		super(msg);
	}
	
	public InvalidCharacterException(String message, Throwable cause) {
    super(message, cause);
  }
}
