package nz.co.aldazo.hms2.exception;

/**
 * Thrown when there is no available Wrapper to fulfill the request.
 * 
 */
public class WrapperNotFoundException extends HMSException {
    private static final long serialVersionUID = -5747659653494080417L;

    public WrapperNotFoundException(final String message) {
        super(message);
    }
    
    public WrapperNotFoundException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
