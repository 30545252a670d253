package nz.co.aldazo.hms2.install4j.handlers;

import com.install4j.api.Util;
import com.install4j.api.context.Context;

import java.io.File;
import java.io.IOException;

import nz.co.aldazo.hms2.ApplicationDefaults;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.tool.helpers.ApplicationModeHelper;

import org.apache.commons.io.FilenameUtils;

/**
 * Stops the messaging client of an installation. The client is asked through its
 * inter-process port, which the system profile of the installation names.
 */
public class ZalnoRenClientStopper extends AbstractApplicationStopper {

    private final Install4jProcessUtils processUtils = new Install4jProcessUtils();

    /**
     * @param mode installation or uninstallation
     * @param context installer context
     * @param installationDirectory installation directory
     * @throws IOException if the system profile of the installation cannot be loaded
     */
    public ZalnoRenClientStopper(String mode, Context context, String installationDirectory) throws IOException {
        super(mode);
        // Only the file name of the current system profile is kept, and the file is looked for in
        // the given installation directory. If there is no profile there, the profile already
        // loaded stays in use.
        File profileFile = new File(installationDirectory, SystemProfile.getFile().getName());
        if (profileFile.exists()) {
            SystemProfile.setFile(profileFile);
            SystemProfile.load();
        }
    }

    @Override
    public String getApplicationName() {
        return ApplicationDefaults.CLIENT_APPLICATION_NAME;
    }

    @Override
    public boolean isApplicationRunning(String installationDirectory) {
        try {
            return new ApplicationModeHelper().isZalnoRenClientRunning();
        } catch (CommunicationException e) {
            // A failed check counts as running, so a client whose state is unknown is never taken
            // for a stopped one.
            InstallUtil.logUpdateError("Unable to check whether " + getApplicationName() + " runs", e);
            return true;
        }
    }

    @Override
    public boolean forceStop() {
        if (Util.isMacOS()) {
            // On macOS the process is named by the base name of the executable, without its path
            // or extension.
            processUtils.stopMacApplication(FilenameUtils.getBaseName(ApplicationDefaults.DEFAULT_HMS_EXE));
        } else {
            processUtils.stopWinApplication(ApplicationDefaults.DEFAULT_HMS_EXE);
        }
        // Success is judged by asking the client again. If that check fails, the client counts as
        // running, so this returns false.
        return !isApplicationRunning(null);
    }
}
