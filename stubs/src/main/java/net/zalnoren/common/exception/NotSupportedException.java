// Stand-in for the maker's common library (net.zalnoren.common): not served by any registry; only the members this project calls.
package net.zalnoren.common.exception;

/**
 * Thrown when an operation is not supported (on this platform, say).
 */
public class NotSupportedException extends ZalnoRenException {

    private static final long serialVersionUID = 1L;

    public NotSupportedException(String message) {
        super(message);
    }
}
