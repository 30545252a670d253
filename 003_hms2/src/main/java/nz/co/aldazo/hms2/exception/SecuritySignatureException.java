package nz.co.aldazo.hms2.exception;

/**
 * Thrown for Exceptions that occur in relation to message signature verification. 
 * 
 */
public class SecuritySignatureException extends SecurityException {
    private static final long serialVersionUID = 5655934651724661174L;

    public SecuritySignatureException(final String message) {
        super(message);
    }
    
    public SecuritySignatureException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
