package nz.co.aldazo.hms2.client;

import java.io.File;

import nz.co.aldazo.hms2.SystemProfile;

/**
 * Builds the details of the macOS services, which are run by a bash service
 * script of the service's name in the installation directory.
 */
public class MacServiceDetailsBashBuilder {
    private static final String HMS_SERVICE_NAME = "HMSService";

    private static final String QUANTUM_SERVICE_NAME = "QuantumService";

    /**
     * Without a directory, the installation directory is taken from where the system profile file
     * is, else the working directory.
     */
    public static ServiceDetails getHmsServiceDetails() {
        return getHmsServiceDetails(getInstallDirectory());
    }

    /**
     * The service script of this name is looked for in the given directory. The configuration file
     * name comes from ServiceManager.
     */
    public static ServiceDetails getHmsServiceDetails(String installDirectory) {
        return new ServiceDetails(HMS_SERVICE_NAME, installDirectory,
                ServiceManager.HMS_SERVICE_CONFIGURATION_FILE_NAME, "");
    }

    public static ServiceDetails getQuantumServiceDetails(String installDirectory) {
        return new ServiceDetails(QUANTUM_SERVICE_NAME, installDirectory,
                ServiceManager.QUANTUM_SERVICE_CONFIGURATION_FILE_NAME, "");
    }

    private static String getInstallDirectory() {
        // Use the directory of the system profile file if there is one, else the working directory.
        if (SystemProfile.getFile() != null) {
            return SystemProfile.getFile().getParentFile().getAbsolutePath();
        } else {
            return new File("").getAbsolutePath();
        }
    }
}
