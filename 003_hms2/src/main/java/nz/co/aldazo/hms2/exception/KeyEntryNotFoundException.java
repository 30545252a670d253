/*
 * SecurityException subtype with one constructor taking just a message.
 */
package nz.co.aldazo.hms2.exception;

public class KeyEntryNotFoundException extends SecurityException {

	private static final long serialVersionUID = 2273394770730531893L;

	public KeyEntryNotFoundException(String msg) {
		super(msg);
	}
}
