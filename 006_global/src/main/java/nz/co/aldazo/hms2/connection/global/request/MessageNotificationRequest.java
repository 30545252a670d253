package nz.co.aldazo.hms2.connection.global.request;

/**
 * Tells the connection server that a message has been deprocessed.
 */
public class MessageNotificationRequest extends ConnectionServiceRequestImpl {

    /**
     * Sent as messageId, and left out when null.
     */
    private RequestProperty messageId;

    public RequestProperty getMessageId() {
        return messageId;
    }

    public void setMessageId(RequestProperty messageId) {
        this.messageId = messageId;
    }
}
