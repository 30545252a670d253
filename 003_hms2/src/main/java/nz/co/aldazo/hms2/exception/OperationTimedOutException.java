/*
 * Signals that an operation ran past its time limit; catching OperationFailedException also
 * catches this, so catch this type first to handle timeouts apart.
 */
package nz.co.aldazo.hms2.exception;

/**
 * Thrown when an operation has timed out. 
 * 
 */
public class OperationTimedOutException extends OperationFailedException {
    private static final long serialVersionUID = -5618351853963808752L;

    public OperationTimedOutException(final String message) {
        super(message);
    }
    
    public OperationTimedOutException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
