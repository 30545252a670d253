package nz.co.aldazo.hms2.server.authentication;

/**
 * Raised when a client certificate does not authenticate a user.
 */
public class AuthenticationException extends Exception {

    /**
     * An exception is Serializable, so a fixed id keeps serialized forms compatible.
     */
    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(Throwable cause) {
        super(cause);
    }
}
