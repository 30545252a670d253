/*
 * Signals a validation failure while processing a message, and can carry the collected validation
 * errors so a caller can report them after catching it.
 */
package nz.co.aldazo.hms2.exception;

import com.orion.symphonia3.ValidationErrorCollection;

/**
 * thrown when there's an exception in validating messages; optionally carries the 
 * validation errors that were collected.
 * 
 */
public class MessageValidationException extends ProcessingException {
    /**
     * Only the constructor that takes a ValidationErrorCollection sets this field; the other two
     * leave it null, so callers must check before reading errors.
     */
    private final ValidationErrorCollection symphonia3ValidationError;
    private static final long serialVersionUID = -2913611164764753394L;
    
    // getter
    public ValidationErrorCollection getSymphonia3ValidationError() {
        return symphonia3ValidationError;
    }

    public MessageValidationException(final String message, final ValidationErrorCollection symphonia3Error) {
        super(message);
        this.symphonia3ValidationError = symphonia3Error;
    }
    
    public MessageValidationException(final String message) {
        super(message);
        this.symphonia3ValidationError = null;
    }
    
    public MessageValidationException(final String message, final Throwable cause) {
        super(message, cause);
        this.symphonia3ValidationError = null;
    }
}
