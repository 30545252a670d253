package nz.co.aldazo.hms2.exception;

/**
 * Thrown when a vendor connector does not have a particular endpoint.
 * 
 */
public class NoSuchConnectionException extends HMSException {
    private static final long serialVersionUID = 523942744375202812L;

    public NoSuchConnectionException() {
        super();
    }
    
    public NoSuchConnectionException(final String message) {
        super(message);
    }
    
    public NoSuchConnectionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
