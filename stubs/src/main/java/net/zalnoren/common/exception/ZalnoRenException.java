// Stand-in for the maker's common library (net.zalnoren.common): not served by any registry; only the members this project calls.
package net.zalnoren.common.exception;

/**
 * The base of the library's checked exceptions.
 */
public class ZalnoRenException extends Exception {

    private static final long serialVersionUID = 1L;

    public ZalnoRenException(String message) {
        super(message);
    }

    public ZalnoRenException(String message, Throwable cause) {
        super(message, cause);
    }
}
