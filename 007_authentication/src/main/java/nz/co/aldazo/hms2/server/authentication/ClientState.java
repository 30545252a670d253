package nz.co.aldazo.hms2.server.authentication;

/**
 * Area of JAVA session attribute that records the state of an authenticated client.
 */
public class ClientState {

    /**
     * Session key for the client state.
     */
    public static final String CLIENT_STATE_SESSION_KEY = "clientState";

    /**
     * The ediCode of the client account.
     */
    private String username;

    /**
     * Whether the client has logged on.
     */
    private boolean authorised = false;

    /**
     * An exception raised by an earlier authentication.
     */
    private Exception exception = null;

    /**
     * Starts unauthorised with no username and no exception.
     */
    public ClientState() {
    }

    /**
     * Obtain the name of the current user.
     *
     * @return the name of the current user that has logged on, "none" if no
     * user has logged on.
     */
    public String getUsername() {
        // Callers never receive null; a session without a login reports "none".
        return (username != null ? username : "none");
    }

    /**
     * Set the user name corresponding to the logged on user.
     */
    public void setUsername(String user) {
        this.username = user;
    }

    /**
     * Whether the user has logged on.
     */
    public boolean isAuthorised() {
        return authorised;
    }

    /**
     * Set whether the user has logged on.
     * @param authenticated whether the client has logged on successfully.
     */
    public void setAuthorised(boolean authenticated) {
        // This flag alone decides whether the filter skips login on later requests in the session.
        this.authorised = authenticated;
    }

    /**
     * Get the exception raised recently by an ealier authentication.
     *
     * @return the exception raised recently by an ealier authentication, null
     * if the earlier authentication was successful, see {@link #isAuthorised()}.
     */
    public Exception getException() {
        // Only non-blocking mode records a failure here; a later successful login sets it back to
        // null.
        return exception;
    }

    /**
     * Record the exception raised by a previous authenticiation.
     *
     * @param exception exception raised by the earlier authentication.
     */
    public void setException(Exception exception) {
        this.exception = exception;
    }
}
