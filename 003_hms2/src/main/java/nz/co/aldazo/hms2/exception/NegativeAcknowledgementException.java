/*
 * Raised when a message gets a negative acknowledgement; it adds nothing to HMSException beyond
 * its type, so handlers can catch this case separately.
 */
package nz.co.aldazo.hms2.exception;

/**
 * Thrown when a message receives a negative acknowledgment.
 * 
 */
public class NegativeAcknowledgementException extends HMSException {
    private static final long serialVersionUID = 1273362293402303971L;

    public NegativeAcknowledgementException(final String message) {
        super(message);
    }
    
    public NegativeAcknowledgementException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
