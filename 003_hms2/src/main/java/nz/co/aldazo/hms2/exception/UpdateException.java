package nz.co.aldazo.hms2.exception;

/**
 * Thrown when there's an exception that occurs during an update operation.
 * 
 */
public class UpdateException extends RuntimeException {
    private static final long serialVersionUID = -4485136105535972604L;

    public UpdateException(final String message) {
        super(message);
    }
    
    public UpdateException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
