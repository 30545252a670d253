package nz.co.aldazo.hms2.exception;

/**
 * Thrown when an exception has occurred relating to a provider load in GlobalProfile; 
 * used for detailing the GPS url that caused the exception.
 * 
 */
public class SingleProfileException extends GlobalProfileException {
    private static final long serialVersionUID = 5186751538659619892L;
    private String gpsUrl;
    
    /**
     * Constructor for SingleProfileException, with all arguments.
     * 
     * @param gpsUrl GPS url that caused the exception
     * @param title message title, as usually reported to a client
     * @param message message body of exception, as usually reported to client
     * @param detail exception detail; may be logged and reported to client, depending on Logging
     * settings for the application at the point of exception reporting. 
     * @param cause cause of Exception if available
     */
    public SingleProfileException(final String gpsUrl, final String title, final String message, 
            final String detail, final Throwable cause) {
        super(title, message, detail, cause);
        this.setGpsUrl(gpsUrl);
    }
    
    /**
     * Constructor for SingleProfileException, with title, message and detail as Strings.
     * 
     * @param gpsUrl GPS url that caused the exception
     * @param title message title, as usually reported to a client
     * @param message message body of exception, as usually reported to client
     * @param detail exception detail; may be logged and reported to client, depending on Logging
     * settings for the application at the point of exception reporting. 
     */
    public SingleProfileException(final String gpsUrl, final String title, final String message, 
            final String detail) {
        super(title, message, detail);
        this.setGpsUrl(gpsUrl);
    }
    
    /**
     * Constructor for SingleProfileException, with title and message Strings and cause throwable.
     * 
     * @param gpsUrl GPS url that caused the exception
     * @param title message title, as usually reported to a client
     * @param message message body of exception, as usually reported to client
     * @param cause cause of Exception if available
     */
    public SingleProfileException(final String gpsUrl, final String title, 
            final String message, final Throwable cause) {
        super(title, message, cause);
        this.setGpsUrl(gpsUrl);
    }
    
    /**
     * Constructor for SingleProfileException, with title and message Strings.
     * 
     * @param gpsUrl GPS url that caused the exception
     * @param title message title, as usually reported to a client
     * @param message message body of exception, as usually reported to client
     */
    public SingleProfileException(final String gpsUrl, final String title, 
            final String message) {
        super(title, message);
        this.setGpsUrl(gpsUrl);
    }
    
    /**
     * Returns the GPS URL causing the exception.
     * 
     * @return gpsUrl String where exception occurred
     */
    public String getGpsUrl() {
        return this.gpsUrl;
    }
    
    protected void setGpsUrl(String gpsUrl) {
        this.gpsUrl = gpsUrl;
    }
}
