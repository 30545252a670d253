/*
 * SecurityException subtype offering only a constructor that takes a message.
 */
package nz.co.aldazo.hms2.exception;

public class KeyEntryCertificateChainNotFoundException extends SecurityException {

	private static final long serialVersionUID = 2273394770730531893L;

	public KeyEntryCertificateChainNotFoundException(String msg) {
		super(msg);
	}
}
