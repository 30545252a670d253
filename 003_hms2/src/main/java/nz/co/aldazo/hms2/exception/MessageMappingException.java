package nz.co.aldazo.hms2.exception;

/**
 * Thrown when an exception has occurred in mapping a message.
 * 
 */
public class MessageMappingException extends HMSException {
    private static final long serialVersionUID = -4786805200745604811L;

    public MessageMappingException(final String message) {
        super(message);
    }
    
    public MessageMappingException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
