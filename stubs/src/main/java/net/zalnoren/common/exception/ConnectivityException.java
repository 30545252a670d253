// Stand-in for the maker's common library (net.zalnoren.common): not served by any registry; only the members this project calls.
package net.zalnoren.common.exception;

import java.net.URI;

/**
 * Thrown when a server can't be reached.
 */
public class ConnectivityException extends ZalnoRenException {

    private static final long serialVersionUID = 1L;

    private final URI uri;

    public ConnectivityException(String message, URI uri) {
        super(message);
        this.uri = uri;
    }

    public ConnectivityException(String message, URI uri, Throwable cause) {
        super(message, cause);
        this.uri = uri;
    }
}
