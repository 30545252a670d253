package nz.co.aldazo.hms2.exception;

/**
 * Thrown when an exception occurs when using methods in the MessageStore. 
 * 
 */
public class MessageStoreException extends HMSException {
    private static final long serialVersionUID = 8579559267078391783L;

    public MessageStoreException(final String message) {
        super(message);
    }
    
    public MessageStoreException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
