package nz.co.aldazo.hms2.exception;

/**
 * Thrown when an unexpected error has occurred in the message store; records whether 
 * a NACK was returned and stored.
 * 
 */
public class UnexpectedMessageStoreException extends InterconnectMessageStoreException {
    private static final long serialVersionUID = 5747272656437790359L;
    private boolean nackReturnedAndStored;
    
    // getter
    public boolean isNackReturnedAndStored() {
        return this.nackReturnedAndStored;
    }
    
    public UnexpectedMessageStoreException(final String message, final boolean isNackReturnedAndStored) {
        super(message);
        this.nackReturnedAndStored = isNackReturnedAndStored;
    }
    
    public UnexpectedMessageStoreException(final String message, final Throwable cause, 
            final boolean isNackReturnedAndStored) {
        super(message, cause);
        this.nackReturnedAndStored = isNackReturnedAndStored;
    }
}
