package nz.co.aldazo.hms2.exception;

/**
 * Thrown when there's an exception being raised in transmission. 
 * 
 */
public class TransmissionException extends MessagingException {
    private static final long serialVersionUID = 5745335984672848241L;

    public TransmissionException(final String message) {
        super(message);
    }
    
    public TransmissionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
