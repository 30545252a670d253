package nz.co.aldazo.hms2.exception;

/**
 * Thrown when an exception has occurred in parsing a message body; subclasses may provide more 
 * detail of source of exception.
 * 
 */
public class MessageParsingException extends ProcessingException {

    private static final long serialVersionUID = 1236946932471614921L;
    
    public MessageParsingException(final String message) {
        super(message);
    }
    
    public MessageParsingException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
