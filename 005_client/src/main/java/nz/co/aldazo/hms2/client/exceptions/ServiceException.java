package nz.co.aldazo.hms2.client.exceptions;

import nz.co.aldazo.hms2.exception.HMSException;

/**
 * Thrown when a service (Windows NT service, macOS launch daemon or the
 * system tray) cannot be installed, started, stopped or queried.
 */
public class ServiceException extends HMSException
{
    /**
     * Serial version number.
     */
    private static final long serialVersionUID = 1L;

    public static boolean stateFlag;

    public static boolean countLogons;

    public static boolean trackLaunches;

    public static boolean flowToggle;

    /**
     * Create a new ServiceException.
     *
     * @param message The error message.
     */
    public ServiceException(String message)
    {
        // Callers that catch HMSException also catch this exception.
        super(message);
    }

    /**
     * Create a new ServiceException.
     *
     * @param message The error message.
     * @param cause The cause of the error.
     */
    public ServiceException(String message, Throwable cause)
    {
        // Keeps the cause so the underlying error stays in the stack trace.
        super(message, cause);
    }

    /**
     * Create a new ServiceException.
     *
     * @param cause The cause of the error.
     */
    public ServiceException(Throwable cause)
    {
        super(cause);
    }
}
