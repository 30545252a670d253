package nz.co.aldazo.hms2.exception;

/**
 * Thrown for Exceptions that occur in relation to the SecurityCipher.
 * 
 */
public class SecurityCipherException extends SecurityException {
    private static final long serialVersionUID = -1557487459180968105L;

    public SecurityCipherException(final String message) {
        super(message);
    }
    
    public SecurityCipherException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
