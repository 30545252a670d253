// Stand-in for the maker's request exception: not served by any registry; only the members this project calls.
package net.zalnoren;

/**
 * Thrown when a request bean cannot be turned into a valid request.
 */
public class BadRequestException extends Exception {

    private static final long serialVersionUID = 1L;

    public BadRequestException(String message) {
        super(message);
    }

    public BadRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
