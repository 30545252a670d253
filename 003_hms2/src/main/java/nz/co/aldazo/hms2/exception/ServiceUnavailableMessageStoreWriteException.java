package nz.co.aldazo.hms2.exception;

/**
 * Thrown when a message store write fails because the service is unavailable.
 * 
 */
public class ServiceUnavailableMessageStoreWriteException extends InterconnectMessageStoreWriteException {
    private static final long serialVersionUID = 1123318985199641748L;

    public ServiceUnavailableMessageStoreWriteException(final String message) {
        super(message);
    }
    
    public ServiceUnavailableMessageStoreWriteException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
