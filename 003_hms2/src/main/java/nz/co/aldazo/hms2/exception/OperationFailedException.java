/*
 * General failure of an operation; OperationCancelledException and OperationTimedOutException
 * extend it, so callers can catch all three together or each one alone.
 */
package nz.co.aldazo.hms2.exception;

/**
 * Generic exception for when an operation has failed.
 * 
 */
public class OperationFailedException extends HMSException {
    private static final long serialVersionUID = 5353228893171004253L;

    public OperationFailedException(final String message) {
        super(message);
    }
    
    public OperationFailedException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
