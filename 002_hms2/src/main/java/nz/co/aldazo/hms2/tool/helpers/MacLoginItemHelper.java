package nz.co.aldazo.hms2.tool.helpers;

import java.io.File;
import java.io.IOException;

import nz.co.aldazo.hms2.Debug;

/**
 * Adds the system tray application to the login items of a Mac OS X user, and removes it again, through the System
 * Events of AppleScript. The items of another user than the one running this are changed as that user (sudo).
 */
public class MacLoginItemHelper {

    /**
     * Adds the application at the given path to the login items of the user.
     * 
     * @param username the user
     * @param applicationPath the path of the system tray application
     */
    public void addSystemTrayItemForUser(String username, String applicationPath) {
        String path = new File(applicationPath).getAbsolutePath();
        // hidden:true keeps the application's window hidden when it starts at login.
        runAppleScript(username, "tell application \"System Events\" to make login item at end with properties {path:\""
                + path + "\", hidden:true}");
    }

    /**
     * Removes the login items of the user that lie in the installation directory (the working directory).
     * 
     * @param username the user
     */
    public void removeSystemTrayItemForUser(String username) {
        String installationDirectory = new File("").getAbsolutePath();
        // Every login item whose path starts with this directory is removed, not only the system
        // tray application.
        runAppleScript(username, "tell application \"System Events\" to delete (every login item whose path starts with \""
                + installationDirectory + "\")");
    }

    private void runAppleScript(String username, String script) {
        // null or the current user runs the script directly; any other user goes through sudo -u,
        // which needs the rights to do so.
        String[] command = username == null || username.equals(System.getProperty("user.name"))
                ? new String[] { "osascript", "-e", script }
                : new String[] { "sudo", "-u", username, "osascript", "-e", script };
        try {
            // inheritIO sends the script's output and errors to this process's streams, and
            // waitFor blocks until osascript ends.
            int exitCode = new ProcessBuilder(command).inheritIO().start().waitFor();
            if (exitCode != 0) {
                // A non-zero exit is only logged; the caller is not told.
                Debug.debug("Changing the login items of " + username + " failed with exit code " + exitCode);
            }
        } catch (IOException e) {
            Debug.debug("Changing the login items of " + username + " failed", e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller, and the wait for the script is given
            // up.
            Thread.currentThread().interrupt();
        }
    }
}
