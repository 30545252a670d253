/*
 * ConstructionException subtype with message-only and message-plus-cause constructors that
 * delegate to the superclass.
 */
package nz.co.aldazo.hms2.exception;

public class InvalidConfigurationException extends ConstructionException {

	private static final long serialVersionUID = -7845983083805708765L;

	public InvalidConfigurationException(String msg) {
		super(msg);
	}
	
	public InvalidConfigurationException(String message, Throwable cause) {
    super(message, cause);
  }
	
}
