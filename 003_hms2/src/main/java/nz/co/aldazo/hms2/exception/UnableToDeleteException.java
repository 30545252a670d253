package nz.co.aldazo.hms2.exception;

/**
 * Thrown when a file cannot be deleted from the given location.
 * 
 */
public class UnableToDeleteException extends FileException {
    private static final long serialVersionUID = -6616777778636339893L;

    public UnableToDeleteException(String message) {
        super(message);
    }
    
    public UnableToDeleteException(String message, Throwable cause) {
        super(message, cause);
    }
}
