/*
 * MessageStoreException subtype adding nothing of its own; both constructors forward the message
 * and optional cause.
 */
package nz.co.aldazo.hms2.exception;

public class InterconnectMessageStoreException extends MessageStoreException {

  private static final long serialVersionUID = -8452997777228341377L;

  public InterconnectMessageStoreException(String msg) {
    super(msg);
  }

  public InterconnectMessageStoreException(String message, Throwable cause) {
    super(message, cause);
  }

}
