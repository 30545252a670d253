package nz.co.aldazo.hms2.exception;

/**
 * Thrown when a third-party SDK throws an exception.
 * 
 */
public class ThirdPartyException extends SecurityException {
    private static final long serialVersionUID = 2706457967900777286L;

    public ThirdPartyException(final String message) {
        super(message);
    }
    
    public ThirdPartyException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
