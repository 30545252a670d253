package nz.co.aldazo.hms2.exception;

/**
 * Thrown when an exception occurs when doing a write to the message store.
 * 
 */
public class MessageStoreWriteException extends MessageStoreException {
    private static final long serialVersionUID = -1764021896446531166L;

    public MessageStoreWriteException(final String message) {
        this(message, null);
    }
    
    public MessageStoreWriteException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
