/*
 * SecurityException subtype built either from a message alone or from a message and a cause, both
 * handed to the superclass.
 */
package nz.co.aldazo.hms2.exception;

public class HSMClassInstanticationException extends SecurityException {

	private static final long serialVersionUID = -5014647963631375016L;

	public HSMClassInstanticationException(String message) {
		super(message);
	}
	
	public HSMClassInstanticationException(String message, Throwable cause) {
    super(message, cause);
  }

}
