package nz.co.aldazo.hms2.exception;

/**
 * Thrown when a file cannot be renamed at the given location.
 * 
 */
public class UnableToRenameException extends FileException {
    private static final long serialVersionUID = 8318859845774559400L;

    public UnableToRenameException(String message) {
        super(message);
    }
    
    public UnableToRenameException(String message, Throwable cause) {
        super(message, cause);
    }
}
