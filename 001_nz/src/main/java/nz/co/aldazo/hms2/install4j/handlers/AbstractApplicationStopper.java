/*
 * Asks the user through a Retry or Cancel dialog to close an application, rechecking after each
 * answer until the subclass's isApplicationRunning reports it stopped; subclasses give the name,
 * the running check and forceStop.
 */
package nz.co.aldazo.hms2.install4j.handlers;

import com.install4j.api.Util;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.UserCanceledException;

import javax.swing.JOptionPane;

/**
 * Asks the user to close an application, for the stoppers of the single applications.
 */
public abstract class AbstractApplicationStopper implements IApplicationStopper {

    /**
     * Retry must stay at index 0, since askUserToStopApplication treats every other dialog result
     * as the user giving up.
     */
    private static final String[] OPTIONS = {"Retry", "Cancel"};

    /** Whether the application is stopped for an installation or an uninstallation. */
    protected final String mode;

    protected AbstractApplicationStopper(String mode) {
        this.mode = mode;
    }

    @Override
    public boolean askUserToStopApplication(String installationDirectory, ProgressInterface progress) {
        progress.setStatusMessage("Waiting for " + getApplicationName() + " to close");
        String message = getApplicationName() + " is running. Please close it to continue the " + mode + ".";
        try {
            while (isApplicationRunning(installationDirectory)) {
                // The dialog blocks, so the loop only rechecks once the user answers.
                if (Util.showOptionDialog(message, OPTIONS, JOptionPane.WARNING_MESSAGE) != 0) {
                    InstallUtil.logUpdate(getApplicationName() + " was left running by the user");
                    return false;
                }
            }
        } catch (UserCanceledException e) {
            // A cancelled installer counts as the application left running.
            return false;
        }
        return true;
    }
}
