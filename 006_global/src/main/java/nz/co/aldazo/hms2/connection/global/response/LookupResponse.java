/*
 * Adds the lookup's answer, as plain text, to the inherited outcome and error message.
 */
package nz.co.aldazo.hms2.connection.global.response;

/**
 * Result of a name lookup.
 */
public class LookupResponse extends ConnectionServiceResponseImpl {

    private String result;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
