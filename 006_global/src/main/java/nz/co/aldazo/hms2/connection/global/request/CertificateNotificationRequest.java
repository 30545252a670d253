package nz.co.aldazo.hms2.connection.global.request;

/**
 * Names one certificate of the client, by type (signature or encryption), issuer and serial
 * number: sent as the client's current certificates and to have a certificate activated.
 */
public class CertificateNotificationRequest extends ConnectionServiceRequestImpl {

    /**
     * Each field is sent as its own parameter named after its property, so renaming a getter
     * renames the parameter; a null field is left out.
     */
    private RequestProperty certificateType;
    private RequestProperty issuerDN;
    private RequestProperty serialNumber;

    public RequestProperty getCertificateType() {
        return certificateType;
    }

    public void setCertificateType(RequestProperty certificateType) {
        this.certificateType = certificateType;
    }

    public RequestProperty getIssuerDN() {
        return issuerDN;
    }

    public void setIssuerDN(RequestProperty issuerDN) {
        this.issuerDN = issuerDN;
    }

    public RequestProperty getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(RequestProperty serialNumber) {
        this.serialNumber = serialNumber;
    }
}
