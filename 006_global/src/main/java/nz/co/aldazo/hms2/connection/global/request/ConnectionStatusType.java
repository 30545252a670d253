package nz.co.aldazo.hms2.connection.global.request;

/**
 * Reason for ending a connection, sent with the disconnected notification as its text.
 */
public final class ConnectionStatusType {

    private final String text;

    private ConnectionStatusType(String text) {
        this.text = text;
    }

    /**
     * The text is what the server receives, because RequestBeanUtils sends this type through
     * toString.
     */
    public static final ConnectionStatusType CONVERSATION_COMPLETE = new ConnectionStatusType("CONVERSATION_COMPLETE");

    public static final ConnectionStatusType CERTIFICATES_NOT_ACTIVATED = new ConnectionStatusType("CERTIFICATES_NOT_ACTIVATED");

    public String toString() {
        return this.text;
    }
}
