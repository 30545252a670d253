/*
 * Stops the Advanced Options tool by its process: on macOS by the executable's base name,
 * elsewhere by the full executable name, and the installation directory is not used either way.
 */
package nz.co.aldazo.hms2.install4j.handlers;

import com.install4j.api.Util;
import com.install4j.api.context.Context;

import nz.co.aldazo.hms2.ApplicationDefaults;

import org.apache.commons.io.FilenameUtils;

/**
 * Stops the Advanced Options tool of an installation.
 */
public class AdvancedOptionsStopper extends AbstractApplicationStopper {

    /**
     * The base name drops directory and extension, so the Mac lookup compares process file names
     * against the name without its extension.
     */
    private static final String APPLICATION_NAME = FilenameUtils.getBaseName(ApplicationDefaults.DEFAULT_HMS_ADVANCE_OPTIONS_EXE);

    private final Install4jProcessUtils processUtils = new Install4jProcessUtils();

    public AdvancedOptionsStopper(String mode, Context context) {
        super(mode);
    }

    @Override
    public String getApplicationName() {
        return APPLICATION_NAME;
    }

    @Override
    public boolean isApplicationRunning(String installationDirectory) {
        if (Util.isMacOS()) {
            return processUtils.isMacApplicationRunning(APPLICATION_NAME);
        }
        return processUtils.isWinApplicationRunning(ApplicationDefaults.DEFAULT_HMS_ADVANCE_OPTIONS_EXE);
    }

    @Override
    public boolean forceStop() {
        if (Util.isMacOS()) {
            processUtils.stopMacApplication(APPLICATION_NAME);
        } else {
            processUtils.stopWinApplication(ApplicationDefaults.DEFAULT_HMS_ADVANCE_OPTIONS_EXE);
        }
        // Checked right after stopping; passing null is fine because isApplicationRunning ignores
        // the directory.
        return !isApplicationRunning(null);
    }
}
