/*
 * Named response status built around a text value, with shared constants for common outcomes and
 * equality based only on that text.
 */
package nz.co.aldazo.hms2.connection.global.response;

public final class ResponseType {

    private String text;

    public ResponseType(String text) {
        this.text = text;
    }

    /**
     * Leaves text null; two such instances are equal and both hash to 0.
     */
    public ResponseType() {

    }

    public static final ResponseType OKAY = new ResponseType("OK");

    public static final ResponseType FAIL = new ResponseType("FAIL");

    public static final ResponseType INVALID_ARGUMENT = new ResponseType("INVALID_ARGUMENT");

    public static final ResponseType AUTHENTICATION_FAILED = new ResponseType("AUTHENTICATION_FAILED");

    public static final ResponseType INTERNAL_SERVER_ERROR = new ResponseType("INTERNAL_SERVER_ERROR");
    public static final ResponseType FAIL_CONNECTION_NOT_ESTABLISHED = new ResponseType("FAIL_CONNECTION_NOT_ESTABLISHED");

    /**
     * Text is mutable and the constants are shared instances, so setText on one changes it for
     * every holder, along with its equals and hashCode.
     */
    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String toString() {
        return this.text;
    }

    /**
     * Compares text only, so new ResponseType("OK") equals OKAY even though it is a different
     * object.
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof ResponseType)) {
            return false;
        }

        ResponseType other = (ResponseType) obj;
        return text != null ? text.equals(other.text) : other.text == null;
    }

    public int hashCode() {
        return (this.text != null ? this.text.hashCode() : 0);
    }
}
