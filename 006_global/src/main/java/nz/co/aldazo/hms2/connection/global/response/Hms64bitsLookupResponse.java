/*
 * Response holding a single boolean flag for a 64-bit version lookup, along with the inherited
 * response type and error message.
 */
package nz.co.aldazo.hms2.connection.global.response;

public class Hms64bitsLookupResponse extends ConnectionServiceResponseImpl {

    private boolean on64bitsVersion;

    public boolean isOn64bitsVersion() {
        return on64bitsVersion;
    }

    public void setOn64bitsVersion(boolean on64bitsVersion) {
        this.on64bitsVersion = on64bitsVersion;
    }

    /**
     * The flag is shown only when the response type text matches OK, ignoring case; any other type
     * prints its text and the error message instead.
     */
    public String toString() {
        return ResponseType.OKAY.getText().equalsIgnoreCase(this.getResponseType().getText()) ?
                "on64bitsVersion='" + this.on64bitsVersion + "'" :
                "responseType='" + this.getResponseType().getText() + "';errorMsg='" + this.getErrorMessage() + "'";
    }
}
