/*
 * HMSException subtype whose message and message-plus-cause constructors simply delegate to the
 * superclass.
 */
package nz.co.aldazo.hms2.exception;

public class HelperException extends HMSException {

	private static final long serialVersionUID = 818877379119811902L;

	public HelperException(String msg) {
		super(msg);
	}

  public HelperException(String message, Throwable cause) {
    super(message, cause);
  }

}
