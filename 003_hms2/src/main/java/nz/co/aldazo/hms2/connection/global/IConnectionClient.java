/*
 * Defines the lifecycle that connection clients share: open, close, a connected check and a full
 * reset. It also holds default polling values and REST context paths as string constants.
 */
package nz.co.aldazo.hms2.connection.global;

import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.ConnectionException;

/**
 * In `HttpTransformationClient`, an open may be called several times, each `closeConnection`
 * undoes one open, and `clear` drops all of them at once.
 */
public interface IConnectionClient {

    void openConnection() throws CommunicationException, ConnectionException;

    void closeConnection();

    boolean isConnected();

    void clear();

    /**
     * Poll count and interval are kept as strings, so callers must parse them.
     */
    public static final String DEFAULT_GRA_MAXNUMBER_POLL = "3";

    public static final String DEFAULT_GRA_POLL_INTERVAL = "5000";

    public static final String DEFAULT_HLK_MESSAGING_SVC_WEB = "/hlk-messaging-service-web/rest/smdmsg";

    public static final String DEFAULT_HLK_TRANSFORMATION_SVC_WEB = "/hlk-transformation-service-web/rest/smdtrm";

    public static final String DEFAULT_TRANSFORMATION_SMDCDA2HL7MDM_KEY = "";

    public static final String DEFAULT_REST_CONTEXT = "rest";

    public static final String DEFAULT_MESSAGING_CONTEXT = DEFAULT_HLK_MESSAGING_SVC_WEB + "smdmsg";

    public static final String DEFAULT_TRANSFORMATION_CONTEXT = DEFAULT_HLK_TRANSFORMATION_SVC_WEB
            + "smdtrm";

}
