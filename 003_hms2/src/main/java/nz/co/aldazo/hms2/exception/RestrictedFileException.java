package nz.co.aldazo.hms2.exception;

/**
 * Thrown when an operation on a restricted file is attempted.
 * 
 */
public class RestrictedFileException extends FileException {
    private static final long serialVersionUID = -4921637993441896537L;

    public RestrictedFileException(String message) {
        super(message);
    }
    
    public RestrictedFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
