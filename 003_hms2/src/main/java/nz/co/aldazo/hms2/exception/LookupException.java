/*
 * HMSException subtype whose constructors pass a message, with or without a cause, straight up.
 */
package nz.co.aldazo.hms2.exception;

public class LookupException extends HMSException {

	private static final long serialVersionUID = -1283970672715918583L;

	public LookupException(String msg) {
		super(msg);
	}
	
	public LookupException(String message, Throwable cause) {
    super(message, cause);
  }

}
