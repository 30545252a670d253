/*
 * Adds a disconnection reason to the update notification; RequestBeanUtils sends it as its
 * toString text, e.g. status=CONVERSATION_COMPLETE, rather than expanding it.
 */
package nz.co.aldazo.hms2.connection.global.request;

/**
 * Update client disconnected notification, with the reason.
 */
public class UpdateDisconnectedNotificationRequest extends UpdateNotificationRequest {

    private ConnectionStatusType status;

    public ConnectionStatusType getStatus() {
        return status;
    }

    public void setStatus(ConnectionStatusType status) {
        this.status = status;
    }
}
