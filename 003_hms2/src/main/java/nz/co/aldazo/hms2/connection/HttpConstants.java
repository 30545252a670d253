/*
 * Collects the integer codes and reason phrases shared by this package's HTTP classes: protocol
 * versions, request methods, the valid status code range, and status codes paired with their
 * phrases. The interface is package-private, so only classes in this package can implement it or
 * reach its constants by name.
 */
package nz.co.aldazo.hms2.connection;

/**
 * This interface exists to centralise the constants used by the various HTTP
 * classes in this package.
 * 
 */

 interface HttpConstants
{
    // Protocol versions.
    public static final int UNSUPPORTED              = -1;
    /**
     * Version values rise with the protocol version, so they can be compared as numbers;
     * UNSUPPORTED at -1 sits below all of them.
     */
    public static final int HTTP_ZERO_POINT_NINE     = 0;
    public static final int HTTP_ONE_POINT_ZERO      = 1;  // With nonpersistent connections.
    public static final int HTTP_ONE_POINT_ONE       = 2;  // With persistent connections.

    // Request methods.
    public static final int GET     = 10;
    /**
     * CONNECT is 9, below GET's 10, so the four method codes span 9 to 12 with no repeats but are
     * not declared in numeric order.
     */
    public static final int POST    = 11;
    public static final int CONNECT = 9;
    public static final int HEAD    = 12;

    // Status code range.
    public static final int MIN_STATUS_CODE        = 100;

    /**
     * Bounds are inclusive: a valid status code lies from 100 to 599, and every status code
     * declared below falls inside that range.
     */
    public static final int MAX_STATUS_CODE        = 599;

    // Request status codes.
    public static final int OK_CODE                         = 200;
    public static final String OK_PHRASE                    = ""; //$NON-NLS-1$
    public static final int ACCEPTED_CODE                   = 202;
    public static final String ACCEPTED_PHRASE              = "Accepted"; //$NON-NLS-1$
    public static final int NO_CONTENT_CODE                 = 204;
    public static final String NO_CONTENT_PHRASE            = "No content"; //$NON-NLS-1$
    public static final int BAD_REQUEST_CODE                = 400;
    public static final String BAD_REQUEST_PHRASE           = "Bad request"; //$NON-NLS-1$
    public static final int UNAUTHORIZED_CODE               = 401;
    public static final String UNAUTHORIZED_PHRASE          = "Unauthorized"; //$NON-NLS-1$
    public static final int NOT_FOUND_CODE                  = 404;
    public static final String NOT_FOUND_PHRASE             = "Not found"; //$NON-NLS-1$
    /**
     * Codes 450 to 455 sit in the 4xx client-error band; REQUIRED_PARAMETERS_MISSING_CODE (451) is
     * the only code without a matching phrase constant.
     */
    public static final int REQUEST_NOT_UNDERSTOOD_CODE     = 450;
    public static final String REQUEST_NOT_UNDERSTOOD_PHRASE  = "Request not understood"; //$NON-NLS-1$
    public static final int REQUIRED_PARAMETERS_MISSING_CODE  = 451;
    public static final int UNKNOWN_MESSAGE_TYPE_CODE       = 452;
    public static final String UNKNOWN_MESSAGE_TYPE_PHRASE  = "Unknown message type"; //$NON-NLS-1$
    public static final int NO_MESSAGE_DATA_CODE            = 453;
    public static final String NO_MESSAGE_DATA_PHRASE       = "No message data"; //$NON-NLS-1$
    public static final int UNKNOWN_USERNAME_CODE           = 454;
    public static final String UNKNOWN_USERNAME_PHRASE      = "Unknown username"; //$NON-NLS-1$
    public static final int INCORRECT_PASSPHRASE_CODE       = 455;
    public static final String INCORRECT_PASSPHRASE_PHRASE  = "Incorrect passphrase"; //$NON-NLS-1$
    /**
     * Both 500 and 550 lie in the 5xx server-error band.
     */
    public static final int INTERNAL_SERVER_ERROR_CODE      = 500;
    public static final String INTERNAL_SERVER_ERROR_PHRASE = "Internal server error"; //$NON-NLS-1$
    public static final int USER_IMPROPERLY_CONFIGURED_CODE    = 550;
    public static final String USER_IMPROPERLY_CONFIGURED_PHRASE = "User improperly configured"; //$NON-NLS-1$
}
