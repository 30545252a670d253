package nz.co.aldazo.hms2.exception;

/**
 * Thrown when a username can't be found in an application context.
 * 
 */
public class UnknownUsernameException extends HMSException {
    private static final long serialVersionUID = 5627978302897738306L;
    
    public UnknownUsernameException(final String message) {
        super(message);
    }
    
    public UnknownUsernameException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
