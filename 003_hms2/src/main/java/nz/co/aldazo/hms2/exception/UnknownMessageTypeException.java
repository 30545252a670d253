package nz.co.aldazo.hms2.exception;

/**
 * Thrown when a message is received with an unrecognised message type.  
 * 
 */
public class UnknownMessageTypeException extends MessagingException {
    private static final long serialVersionUID = -4776254816679486585L;

    public UnknownMessageTypeException(final String message) {
        this(message, null);
    }
    
    public UnknownMessageTypeException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
