package nz.co.aldazo.hms2.exception;

/**
 * Thrown when an unknown form or form label/format is received by processors.
 * 
 */
public class UnknownFormException extends HMSException {
    private static final long serialVersionUID = 5076442968831229888L;

    public UnknownFormException(final String message) {
        super(message);
    }
    
    public UnknownFormException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
