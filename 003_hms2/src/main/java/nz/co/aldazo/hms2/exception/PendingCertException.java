package nz.co.aldazo.hms2.exception;

/**
 * Thrown when the sender has not been registered on the server yet when sending a message.
 * 
 */
public class PendingCertException extends SecurityException {
    private static final long serialVersionUID = 7885232309445718737L;

    public PendingCertException(final String message) {
        super(message);
    }
    
    public PendingCertException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
