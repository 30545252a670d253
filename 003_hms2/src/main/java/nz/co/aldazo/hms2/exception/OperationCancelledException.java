/*
 * Signals that an operation was cancelled; as an OperationFailedException subtype, it is also
 * caught by handlers for general failure unless they check for this type first.
 */
package nz.co.aldazo.hms2.exception;

/**
 * Thrown when the operation has been cancelled.
 * 
 */
public class OperationCancelledException extends OperationFailedException {
    private static final long serialVersionUID = 7930052441800609737L;

    public OperationCancelledException(final String message) {
        super(message);
    }
    
    public OperationCancelledException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
