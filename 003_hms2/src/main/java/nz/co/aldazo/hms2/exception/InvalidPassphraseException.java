/*
 * HMSException subtype whose two constructors hand a message, and optionally a cause, to the
 * superclass.
 */
package nz.co.aldazo.hms2.exception;

public class InvalidPassphraseException extends HMSException {

	private static final long serialVersionUID = -2645229244249044675L;

	public InvalidPassphraseException(String msg) {
		super(msg);
	}
	
	public InvalidPassphraseException(String message, Throwable cause) {
    super(message, cause);
  }

}
