package nz.co.aldazo.hms2.connection.global.request;

/**
 * One value of a connection service request; sent as a request parameter.
 */
public class RequestProperty {

    private String value;

    /**
     * Null is kept as given, so getValue and toString may return null.
     */
    public RequestProperty(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String toString() {
        return value;
    }
}
