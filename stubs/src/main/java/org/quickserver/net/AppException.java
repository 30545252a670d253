// Stand-in for QuickServer (org.quickserver:quickserver): not served by any registry in the version used; only the members this project calls.
package org.quickserver.net;

/**
 * Raised when a server cannot be started or stopped.
 */
public class AppException extends Exception {

    private static final long serialVersionUID = 1L;

    public AppException(String message, Throwable cause) {
        super(message, cause);
    }
}
