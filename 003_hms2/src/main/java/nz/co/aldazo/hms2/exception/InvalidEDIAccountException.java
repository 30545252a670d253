/*
 * HMSException subtype holding no fields of its own; both constructors pass their arguments up.
 */
package nz.co.aldazo.hms2.exception;

public class InvalidEDIAccountException extends HMSException {

	private static final long serialVersionUID = -3948880038690374532L;

	public InvalidEDIAccountException(String msg) {
		super(msg);
	}
	
	public InvalidEDIAccountException(String message, Throwable cause) {
    super(message, cause);
  }
}
