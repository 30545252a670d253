package nz.co.aldazo.hms2.connection.global.request;

/**
 * Value-style reason for ending a connection, sent with the disconnected notification; equality
 * is by text alone.
 */
public final class ConnectionStatusType {

    private String text;

    public ConnectionStatusType(String text) {
        this.text = text;
    }

    public ConnectionStatusType() {

    }

    public static final ConnectionStatusType CONVERSATION_COMPLETE = new ConnectionStatusType("CONVERSATION_COMPLETE");

    public static final ConnectionStatusType CERTIFICATES_NOT_ACTIVATED = new ConnectionStatusType("CERTIFICATES_NOT_ACTIVATED");

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String toString() {
        return this.text;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ConnectionStatusType)) {
            return false;
        }
        ConnectionStatusType other = (ConnectionStatusType) obj;
        return text != null ? text.equals(other.text) : other.text == null;
    }

    public int hashCode() {
        return (this.text != null ? this.text.hashCode() : 0);
    }
}
