package nz.co.aldazo.hms2.connection.global.request;

/**
 * Tells the connection server that a client session has ended, why, and what it did.
 */
public class DisconnectedNotificationRequest extends ConnectionServiceRequestImpl {

    /**
     * status is sent as its text; resultDetail becomes resultDetail.* parameters, or is left out
     * entirely when null.
     */
    private ConnectionStatusType status;
    private ConnectionResultDetailData resultDetail;

    public ConnectionStatusType getStatus() {
        return status;
    }

    public void setStatus(ConnectionStatusType status) {
        this.status = status;
    }

    public ConnectionResultDetailData getResultDetail() {
        return resultDetail;
    }

    public void setResultDetail(ConnectionResultDetailData resultDetail) {
        this.resultDetail = resultDetail;
    }
}
