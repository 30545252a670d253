package nz.co.aldazo.hms2.exception;

/**
 * Thrown when there has been a problem in loading or parsing profile information. 
 * 
 */
public class ProfileException extends RuntimeException {
    private static final long serialVersionUID = 8917679858111041300L;

    public ProfileException(final String message) {
        super(message);
    }
    
    public ProfileException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
