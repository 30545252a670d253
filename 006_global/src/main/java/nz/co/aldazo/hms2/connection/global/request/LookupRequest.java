package nz.co.aldazo.hms2.connection.global.request;

/**
 * Looks a name up on the connection server: an alias, a mailbox or whether a mailbox takes
 * large files, depending on where it is sent.
 */
public class LookupRequest extends ConnectionServiceRequestImpl {

    /**
     * Left out when null, in which case only the IP address, if set, is sent.
     */
    private RequestProperty lookupName;

    public RequestProperty getLookupName() {
        return lookupName;
    }

    public void setLookupName(RequestProperty lookupName) {
        this.lookupName = lookupName;
    }
}
