package nz.co.aldazo.hms2.exception;

/**
 * Thrown when a record that has been expected to be present in the database wasn't present. 
 * 
 */
public class RecordNotFoundException extends DatabaseLoggingFailedException {
    private static final long serialVersionUID = 5267676086804935510L;

    public RecordNotFoundException(final String message) {
        super(message);
    }
    
    public RecordNotFoundException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
