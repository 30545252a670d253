package nz.co.aldazo.hms2.exception;

/**
 * Thrown when a task creation has not been completed successfully.
 * 
 */
public class TaskCreationException extends HMSException {
    private static final long serialVersionUID = -5400669022444306722L;

    public TaskCreationException(final String message) {
        super(message);
    }
    
    public TaskCreationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
