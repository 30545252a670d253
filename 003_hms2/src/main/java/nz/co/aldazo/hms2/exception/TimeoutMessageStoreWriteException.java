/*
 * Marks a message store write that timed out; it shares InterconnectMessageStoreWriteException as
 * parent with the temporary and service-unavailable cases, so callers can catch them together.
 */
package nz.co.aldazo.hms2.exception;

/**
 * Thrown when a message store write has timed out.
 * 
 */
public class TimeoutMessageStoreWriteException extends InterconnectMessageStoreWriteException {
    private static final long serialVersionUID = -7076340972765152550L;

    public TimeoutMessageStoreWriteException(final String message) {
        super(message);
    }
    
    public TimeoutMessageStoreWriteException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
