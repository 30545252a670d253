/*
 * SecurityException subtype with a single message-only constructor.
 */
package nz.co.aldazo.hms2.exception;

public class InvalidHSMSlotNumberException extends SecurityException {

	private static final long serialVersionUID = 2273394770730531893L;

	public InvalidHSMSlotNumberException(String msg) {
		super(msg);
	}
}
