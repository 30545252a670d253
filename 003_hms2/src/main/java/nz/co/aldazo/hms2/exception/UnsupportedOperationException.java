package nz.co.aldazo.hms2.exception;

/**
 * an exception for operations that are not supported by the application.
 *
 */
public class UnsupportedOperationException extends HMSException {
    private static final long serialVersionUID = 8653388558351113697L;

    public UnsupportedOperationException(final String message) {
        super(message);
    }

    public UnsupportedOperationException(final Throwable cause) {
        super(cause);
    }

    public UnsupportedOperationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
