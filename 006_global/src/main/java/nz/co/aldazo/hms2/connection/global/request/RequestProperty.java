package nz.co.aldazo.hms2.connection.global.request;

import java.io.Serializable;

/**
 * One value of a connection service request; sent as a request parameter.
 */
public class RequestProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private String value;

    public RequestProperty() {
    }

    public RequestProperty(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String toString() {
        return value;
    }
}
