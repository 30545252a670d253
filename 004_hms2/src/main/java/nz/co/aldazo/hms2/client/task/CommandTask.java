package nz.co.aldazo.hms2.client.task;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;

/**
 * Runs the operating system command set to run before or after the
 * connection, ending it once its timeout has passed.
 */
public class CommandTask extends AbstractTask {

    private String command;
    private long timeout;
    private String type;

    public void setCommand(String command) {
        this.command = command;
    }

    public void setTimeout(long millis) {
        this.timeout = millis;
    }

    /**
     * Sets the kind of command (before or after the connection), as shown to
     * the user.
     */
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public void perform() {
        setCancelled(false);
        setState(PERFORMING);
        long start = System.currentTimeMillis();
        // The user interface must be set before perform(); unattended it returns -1 here.
        int index = userInterface.showTask(type);

        Executor executor = new DefaultExecutor();
        // The timeout is in milliseconds.
        ExecuteWatchdog watchdog = new ExecuteWatchdog(timeout);
        executor.setWatchdog(watchdog);
        // the command's own exit value is reported, not treated as an error
        executor.setExitValues(null);
        try {
            // CommandLine.parse splits the one command string into the program and its arguments.
            int exitValue = executor.execute(CommandLine.parse(command));
            // A command ended by the watchdog still returns an exit value, so the watchdog is
            // asked first. The exception thrown here is caught below and reported as a failure.
            if (watchdog.killedProcess()) {
                throw new IllegalStateException("Command timed out after " + timeout + " ms: " + command);
            }
            userInterface.updateTask(index, exitValue == 0);
            setState(exitValue == 0 ? SUCCEEDED : FAILED);
            logEventStatus(start, command, type, "exit " + exitValue);
        } catch (Exception e) {
            userInterface.updateTask(index, false);
            setState(FAILED);
            getConfiguration().getErrorLog().log(type + ": " + command, e);
            // The failure goes to the error log with its stack trace, and its message goes to the
            // event log.
            logEventStatus(start, command, type, e.getMessage());
        }
    }
}
