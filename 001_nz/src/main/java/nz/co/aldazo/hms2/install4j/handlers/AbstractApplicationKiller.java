package nz.co.aldazo.hms2.install4j.handlers;

import com.install4j.api.context.Context;
import com.install4j.api.context.LauncherSetup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Terminates the running applications of an installation before it is changed.
 * The applications are the launchers of the installation; subclasses know how the
 * operating system runs them.
 */
public abstract class AbstractApplicationKiller {

    protected final Context context;

    public AbstractApplicationKiller(Context context) {
        this.context = context;
    }

    /**
     * Terminates every running application of the installation.
     */
    public void killRunningApplications() {
        String extension = getExecutableExtension();
        for (String application : getApplicationList()) {
            // The extension is appended only when missing, so "app" and "app.exe" both become
            // "app.exe". An empty extension leaves every name unchanged.
            String executable = application.endsWith(extension) ? application : application + extension;
            InstallUtil.logUpdate("Closing " + executable);
            terminateRunningApplication(executable);
        }
    }

    /**
     * @return the paths of the launchers installed in the installation directory, the uninstaller excepted
     */
    protected List<String> getApplicationList() {
        List<String> applications = new ArrayList<>();
        File installationDirectory = context.getInstallationDirectory();
        for (LauncherSetup launcher : context.getLaunchers()) {
            // The uninstaller is left out, so this killer never terminates it.
            if (!launcher.isUninstaller()) {
                // Relative launcher names are resolved against the installation directory, giving
                // absolute paths.
                applications.add(new File(installationDirectory, launcher.getRelativeFileName()).getAbsolutePath());
            }
        }
        return applications;
    }

    /**
     * @return the extension of the executables on this operating system
     */
    protected abstract String getExecutableExtension();

    /**
     * Terminates one application if it runs.
     *
     * @param executable path of the application's executable
     */
    protected abstract void terminateRunningApplication(String executable);
}
