// Stand-in for the maker's web-service error codes: not served by any registry; only the members this project calls.
package net.zalnoren.hms.endpoint.ws;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Error codes reported by the interconnect web services.
 */
public final class WSError {

    /** A code leads the fault text, e.g. "WS-1203: mailbox unknown". */
    private static final Pattern CODE = Pattern.compile("^\\s*([A-Za-z]+-?\\d+)\\s*:");

    private WSError() {
    }

    /**
     * Gets the client error code carried by the exception or one of its causes.
     *
     * @return the first code found, or an empty string if none of the messages carries one
     */
    public static String getClientErrorCode(Exception e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t.getMessage() != null) {
                Matcher matcher = CODE.matcher(t.getMessage());
                if (matcher.find()) {
                    return matcher.group(1);
                }
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return "";
    }
}
