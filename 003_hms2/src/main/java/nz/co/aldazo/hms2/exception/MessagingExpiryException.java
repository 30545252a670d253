package nz.co.aldazo.hms2.exception;

/**
 * Thrown when the given message timeout period has been expired.
 * 
 */
public class MessagingExpiryException extends MessagingException {
    private static final long serialVersionUID = 0L;

    public MessagingExpiryException(final String message) {
        super(message);
    }
    
    public MessagingExpiryException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
