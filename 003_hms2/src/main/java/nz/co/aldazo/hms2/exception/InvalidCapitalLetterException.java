/*
 * HMSException subtype carrying no extra state, built from a message or from a message and a
 * cause.
 */
package nz.co.aldazo.hms2.exception;

public class InvalidCapitalLetterException extends HMSException {

	private static final long serialVersionUID = 7023193868443498450L;

	public InvalidCapitalLetterException(String msg) {
		super(msg);
	}
	
	public InvalidCapitalLetterException(String message, Throwable cause) {
    super(message, cause);
  }
}
