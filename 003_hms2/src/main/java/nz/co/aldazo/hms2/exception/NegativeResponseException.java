/*
 * Raised when a message gets a negative response; kept as its own HMSException subtype so handlers
 * can tell it apart from other failures.
 */
package nz.co.aldazo.hms2.exception;

/**
 * Thrown when a message receives a negative response.
 * 
 */
public class NegativeResponseException extends HMSException {
    private static final long serialVersionUID = 8701918527151261786L;

    public NegativeResponseException(final String message) {
        super(message);
    }
    
    public NegativeResponseException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
