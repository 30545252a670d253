package nz.co.aldazo.hms2.exception;

/**
 * Thrown when there is an unknown XML tag encountered in parsing a message.
 * 
 */
public class UnknownXMLTagException extends ProcessingException {
    private static final long serialVersionUID = -4047122198950990998L;

    public UnknownXMLTagException(final String message) {
        this(message, null);
    }
    
    public UnknownXMLTagException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
