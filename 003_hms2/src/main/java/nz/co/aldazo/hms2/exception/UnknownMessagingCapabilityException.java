/*
 * Raised for a messaging capability that is not recognised; the one-argument constructor passes a
 * null cause on, so both paths run the same constructor.
 */
package nz.co.aldazo.hms2.exception;

/**
 * Thrown when there is an unknown messaging capability.
 * 
 */
public class UnknownMessagingCapabilityException extends MessagingException {
    private static final long serialVersionUID = 2662635864400532396L;

    public UnknownMessagingCapabilityException(final String message) {
        this(message, null);
    }
    
    public UnknownMessagingCapabilityException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
