/*
 * Request carrying one EDI account property for a lookup, on top of the inherited connection
 * request fields.
 */
package nz.co.aldazo.hms2.connection.global.request;

public class Hms64bitsLookupRequest extends ConnectionServiceRequestImpl {

    private RequestProperty ediAccount;

    public RequestProperty getEdiAccount() {
        return ediAccount;
    }

    public void setEdiAccount(RequestProperty ediAccount) {
        this.ediAccount = ediAccount;
    }
}
