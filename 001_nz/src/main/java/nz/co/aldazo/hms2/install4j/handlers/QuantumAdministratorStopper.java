/*
 * Checks and stops the Quantum application through the ApplicationAdmin calls rather than by
 * process, so the installation directory passed in is not used.
 */
package nz.co.aldazo.hms2.install4j.handlers;

import com.install4j.api.context.Context;

import nz.co.aldazo.hms2.ApplicationDefaults;
import nz.co.aldazo.hms2.client.quantumAdmin.ApplicationAdmin;

/**
 * Stops the Quantum application of an installation through its administration port.
 */
public class QuantumAdministratorStopper extends AbstractApplicationStopper {

    private static final String APPLICATION_NAME = ApplicationDefaults.QUANTUM_SERVICE_NAME;

    public QuantumAdministratorStopper(String mode, Context context) {
        super(mode);
    }

    @Override
    public String getApplicationName() {
        return APPLICATION_NAME;
    }

    @Override
    public boolean isApplicationRunning(String installationDirectory) {
        try {
            return ApplicationAdmin.isApplicationRunning();
        } catch (Exception e) {
            InstallUtil.logUpdateError("Unable to check whether " + APPLICATION_NAME + " runs", e);
            // A failed check counts as not running, so the base class dialog loop ends and
            // forceStop reports the application as stopped.
            return false;
        }
    }

    @Override
    public boolean forceStop() {
        try {
            ApplicationAdmin.stopApplication();
        } catch (Exception e) {
            // A failed stop request is only logged; the result then rests on the running check
            // below.
            InstallUtil.logUpdateError("Unable to stop " + APPLICATION_NAME, e);
        }
        return !isApplicationRunning(null);
    }
}
