package nz.co.aldazo.hms2.exception;

/**
 * Thrown when the destination of a received message is not recognised as a 
 * managed mailbox.
 *  
 */
public class UnknownMailboxException extends MessagingException {
    private static final long serialVersionUID = 9155827760766266348L;
    private String ediAccount;
    
    public UnknownMailboxException(final String message) {
        this(message, null);
    }
    
    public UnknownMailboxException(final String message, final Throwable cause) {
        super(message, cause);
    }
    
    public void setEdiAccount(String ediAccount) {
        this.ediAccount = ediAccount;
    }
    
    public String getEdiAccount() {
        return ediAccount;
    }
}
