// Stand-in for the maker's GRA client library: not served by any registry; only the members this project calls.
package net.zalnoren.gra.response;

import java.util.Properties;

import net.zalnoren.IResponse;

/**
 * A reply of the GRA registration authority, read from the properties the
 * server answers with.
 */
public class GraResponse implements IResponse {

    /** Reply key of the result code. */
    public static final String CODE = "code";

    /** Reply key of the result message. */
    public static final String MESSAGE = "message";

    private final int code;

    private final String message;

    public GraResponse(Properties reply) {
        this.code = Integer.parseInt(reply.getProperty(CODE));
        this.message = reply.getProperty(MESSAGE);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
