package nz.co.aldazo.hms2.connection.global.request;

import net.zalnoren.IRequest;

/**
 * Base of the requests sent to the connection server; carries the client's IP address. Used as
 * it is for the requests that need nothing else, such as the still-connected notification.
 */
public class ConnectionServiceRequestImpl implements IRequest {

    /**
     * Every request inherits this, so ipAddress is sent with each of them whenever it is set.
     */
    private RequestProperty ipAddress;

    public RequestProperty getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(RequestProperty ipAddress) {
        this.ipAddress = ipAddress;
    }
}
