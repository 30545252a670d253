/*
 * Marks a message store write that failed temporarily; it shares the
 * InterconnectMessageStoreWriteException parent with the timeout and service-unavailable cases, so
 * callers can catch them together.
 */
package nz.co.aldazo.hms2.exception;

/**
 * Thrown when a message store write has failed temporarily.
 * 
 */
public class TemporaryMessageStoreWriteException extends InterconnectMessageStoreWriteException {
    private static final long serialVersionUID = -1719315783459901661L;

    public TemporaryMessageStoreWriteException(final String message) {
        super(message);
    }
    
    public TemporaryMessageStoreWriteException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
