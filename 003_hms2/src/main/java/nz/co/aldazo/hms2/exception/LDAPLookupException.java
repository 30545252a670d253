/*
 * HMSException subtype with no added state, built from a message or from a message plus a cause.
 */
package nz.co.aldazo.hms2.exception;

public class LDAPLookupException extends HMSException {

	private static final long serialVersionUID = -6656292232646494679L;

	public LDAPLookupException(String msg) {
		super(msg);
	}
	
	public LDAPLookupException(String message, Throwable cause) {
    super(message, cause);
  }
	
}
