package nz.co.aldazo.hms2.connection.global.response;

/**
 * Base of the connection server's replies: the outcome, and the error message when it failed.
 */
public class ConnectionServiceResponseImpl {

    private ResponseType responseType;
    /**
     * Set apart from responseType, and nothing here checks that the two agree.
     */
    private String errorMessage;

    public ResponseType getResponseType() {
        return responseType;
    }

    public void setResponseType(ResponseType responseType) {
        this.responseType = responseType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
