package nz.co.aldazo.hms2.tool;

/*********************************************************************
 * Methods for checking the progress of an application.
 *********************************************************************/
public interface GraApplication {

    /**
     * Determine if the application has completed.
     * 
     * @return true or false
     */
    public boolean hasTaskCompleted();

    /**
     * Determine if the application has failed.
     * 
     * @return true or false
     */
    public boolean hasTaskFailed();

    /**
     * Determine if the application has started.
     * 
     * @return true or false
     */
    public boolean hasStarted();
}
