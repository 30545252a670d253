package nz.co.aldazo.hms2.exception;

/**
 * Thrown when a file cannot be written/created at the given location.
 * 
 */
public class UnableToCreateException extends FileException {
    private static final long serialVersionUID = -3238758431535875953L;

    public UnableToCreateException(String message) {
        super(message);
    }
    
    public UnableToCreateException(String message, Throwable cause) {
        super(message, cause);
    }
}
