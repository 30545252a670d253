/*
 * HMSException subtype adding no fields; both constructors simply delegate to the superclass.
 */
package nz.co.aldazo.hms2.exception;

public class MaximumNoExceedException extends HMSException {

	private static final long serialVersionUID = -5519413231985444083L;
	
	public MaximumNoExceedException(String msg) {
		super(msg);
	}
	
	public MaximumNoExceedException(String message, Throwable cause) {
    super(message, cause);
  }
	
}
