/*
 * Base for messaging failures that also keeps one static string shared across all instances and
 * subclasses; class loading sets it to empty when it is still null.
 */
package nz.co.aldazo.hms2.exception;

/**
 * Base Exception class for any messaging-related exceptions.
 * 
 */
public class MessagingException extends HMSException {
    private static final long serialVersionUID = 8919699796440642850L;
    /**
     * Read by NestedProfileException, whose methods stop after the first nested exception when
     * this is null.
     */
    private static String sharedMessage;

    static {
        if (MessagingException.getSharedMessage() == null) {
            MessagingException.setSharedMessage("");
        }
    }
    
    public MessagingException(final String message) {
        super(message);
    }
    
    public MessagingException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public static void setSharedMessage(String sharedMessage) {
        MessagingException.sharedMessage = sharedMessage;
    }

    public static String getSharedMessage() {
        return MessagingException.sharedMessage;
    }
}
