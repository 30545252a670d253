package nz.co.aldazo.hms2.install4j.handlers;

import com.install4j.api.context.ProgressInterface;

/**
 * Stops one application of an installation before the installation is changed.
 */
public interface IApplicationStopper {

    /**
     * @return the name of the application shown to the user
     */
    String getApplicationName();

    /**
     * @param installationDirectory installation directory
     * @return true if the application of the installation runs
     */
    boolean isApplicationRunning(String installationDirectory);

    /**
     * Stops the application without asking.
     *
     * @return true if the application no longer runs
     */
    boolean forceStop();

    /**
     * Asks the user to close the application until it is closed or the user gives up.
     *
     * @param installationDirectory installation directory
     * @param progress progress interface of the running action
     * @return true if the application no longer runs
     */
    boolean askUserToStopApplication(String installationDirectory, ProgressInterface progress);
}
