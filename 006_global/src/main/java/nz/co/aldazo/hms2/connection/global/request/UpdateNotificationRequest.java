/*
 * Carries optional update connection data; when set, RequestBeanUtils expands its readable
 * properties as updateConnectionData.name parameters, and a data class with no properties adds
 * nothing.
 */
package nz.co.aldazo.hms2.connection.global.request;

/**
 * Update client connected or still-connected notification.
 */
public class UpdateNotificationRequest extends ConnectionServiceRequestImpl {

    private UpdateConnectionData updateConnectionData;

    public UpdateConnectionData getUpdateConnectionData() {
        return updateConnectionData;
    }

    public void setUpdateConnectionData(UpdateConnectionData updateConnectionData) {
        this.updateConnectionData = updateConnectionData;
    }
}
