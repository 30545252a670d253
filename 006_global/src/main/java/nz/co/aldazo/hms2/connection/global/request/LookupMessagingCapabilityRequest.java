/*
 * Request holding five optional properties that describe a messaging-capability lookup: address,
 * address type, service category, LOINC code and messaging interface. Each is a RequestProperty
 * set and read through plain accessors, and two methods render the request as text for display or
 * logging.
 */
package nz.co.aldazo.hms2.connection.global.request;

public class LookupMessagingCapabilityRequest extends ConnectionServiceRequestImpl {

    private RequestProperty lookupAddress;
    private RequestProperty addressType;
    private RequestProperty serviceCategory;
    private RequestProperty loincCode;
    private RequestProperty messagingInterface;

    public RequestProperty getLookupAddress()
    {
        return lookupAddress;
    }

    public void setLookupAddress(RequestProperty lookupAddress)
    {
        this.lookupAddress = lookupAddress;
    }

    public RequestProperty getServiceCategory() {
        return serviceCategory;
    }

    public void setServiceCategory(RequestProperty serviceCategory) {
        this.serviceCategory = serviceCategory;
    }

    public RequestProperty getAddressType() {
        return addressType;
    }

    public void setAddressType(RequestProperty addressType) {
        this.addressType = addressType;
    }
    
    public void setMessagingInterface(RequestProperty messagingInterface) {
        this.messagingInterface = messagingInterface;
    }

    public RequestProperty getMessagingInterface() {
        return messagingInterface;
    }

    public RequestProperty getLoincCode() {
        return loincCode;
    }

    public void setLoincCode(RequestProperty loincCode) {
        this.loincCode = loincCode;
    }

    /**
     * Lists all five properties one per line using the platform line separator; each property is
     * appended as an object, so its own toString is used and an unset one prints as null.
     */
    public String print() {

        final String newline = System.getProperty("line.separator");
        final StringBuffer buf = new StringBuffer();

        buf.append("LookupAddress: ").append(lookupAddress).append(newline);
        buf.append("AddressType: ").append(addressType).append(newline);
        buf.append("loincCode: ").append(loincCode).append(newline);
        buf.append("ServiceCategory: ").append(serviceCategory).append(newline);
        buf.append("MessagingInterface: ").append(messagingInterface).append(newline);

        return buf.toString();
    }

    /**
     * Builds a one-line bracketed summary from property values instead, using an empty string for
     * any unset property; the messaging interface is not included, and the IP address comes from
     * getIpAddress, which this class does not declare.
     */
    public String stringOut() {
        String ip = getIpAddress() == null ? "" : getIpAddress().getValue();
        String addr = getLookupAddress() == null ? "" : getLookupAddress().getValue();
        String loinc = getLoincCode() == null ? "" : getLoincCode().getValue();
        String svccategory = getServiceCategory() == null ? "" : getServiceCategory().getValue();
        String addrtype = getAddressType() == null ? "" : getAddressType().getValue();

        StringBuilder sb = new StringBuilder();
        // With only the address set to 123 the result is
        // ip-addr[],addr[123],loinc[],svc-category[],addr-type[].
        sb.append("ip-addr[").append(ip).append("],");
        sb.append("addr[").append(addr).append("],");
        sb.append("loinc[").append(loinc).append("],");
        sb.append("svc-category[").append(svccategory).append("],");
        sb.append("addr-type[").append(addrtype).append("]");
        return  sb.toString();
    }
}
