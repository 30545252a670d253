/*
 * Handles the Windows side of stopping the application for the inherited killer: it supplies the
 * executable extension, and stops the named executable only when that executable is found running.
 */
package nz.co.aldazo.hms2.install4j.handlers;

import com.install4j.api.context.Context;

/**
 * Terminates a running Windows instance of the application.
 */
public class WindowsApplicationKiller extends AbstractApplicationKiller {

    private static final String EXECUTABLE_EXTENSION = ".exe";

    public WindowsApplicationKiller(Context context) {
        super(context);
    }

    @Override
    protected String getExecutableExtension() {
        return EXECUTABLE_EXTENSION;
    }

    @Override
    protected void terminateRunningApplication(String executable) {
        Install4jProcessUtils install4jProcessUtils = new Install4jProcessUtils();
        // The stop is only requested for an executable that is running; nothing is attempted when
        // it is not.
        if (install4jProcessUtils.isWinApplicationRunning(executable)) {
            install4jProcessUtils.stopWinApplication(executable);
        }
    }
}
