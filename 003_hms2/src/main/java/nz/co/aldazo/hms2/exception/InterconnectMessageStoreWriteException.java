/*
 * MessageStoreWriteException subtype with no extra state; its message and message-plus-cause
 * constructors only call the superclass.
 */
package nz.co.aldazo.hms2.exception;

public class InterconnectMessageStoreWriteException extends MessageStoreWriteException {

  private static final long serialVersionUID = -2915275710078081625L;

  public InterconnectMessageStoreWriteException(String msg) {
    super(msg);
  }

  public InterconnectMessageStoreWriteException(String message, Throwable cause) {
    super(message, cause);
  }

}
