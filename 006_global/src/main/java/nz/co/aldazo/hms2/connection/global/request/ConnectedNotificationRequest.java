/*
 * Carries the mailbox, session id and client version of a newly started session, plus the
 * inherited IP address, as request properties that become request parameters.
 */
package nz.co.aldazo.hms2.connection.global.request;

/**
 * Tells the connection server that a client session has started.
 */
public class ConnectedNotificationRequest extends ConnectionServiceRequestImpl {

    /**
     * Each field stays null until set; RequestBeanUtils leaves both null properties and
     * RequestProperty objects holding null out of the parameters.
     */
    private RequestProperty mailbox;
    private RequestProperty sessionId;
    private RequestProperty clientVersion;

    public RequestProperty getMailbox() {
        return mailbox;
    }

    public void setMailbox(RequestProperty mailbox) {
        this.mailbox = mailbox;
    }

    public RequestProperty getSessionId() {
        return sessionId;
    }

    public void setSessionId(RequestProperty sessionId) {
        this.sessionId = sessionId;
    }

    public RequestProperty getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(RequestProperty clientVersion) {
        this.clientVersion = clientVersion;
    }
}
