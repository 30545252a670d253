package nz.co.aldazo.hms2.install4j.handlers;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;

import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.client.Client;

/**
 * Reads and updates settings of a profile file.
 */
public class PropertiesHandler implements Serializable {
    private static final long serialVersionUID = 1L;

    /** System profile setting holding the run mode of the client. */
    static final String CLIENT_MODE_SETTING = "client.mode";

    /**
     * Reads one setting of a profile file.
     *
     * @param profileFile profile file
     * @param key setting name
     * @return the value, or null if the setting is not set
     * @throws IOException if the file cannot be read
     */
    public String getProfileValue(File profileFile, String key) throws IOException {
        Properties properties = new Properties();
        // A missing setting yields null; no default is applied.
        PropertiesUtils.loadProfile(properties, profileFile);
        return properties.getProperty(key);
    }

    /**
     * Sets the client of the system profile to run as a service.
     *
     * @param systemProfileFile system profile file
     * @throws IOException if the file cannot be read or written
     */
    public void setClientModeToServiceInSystemProfile(File systemProfileFile) throws IOException {
        Properties properties = new Properties();
        // The whole profile is loaded and stored back, so the other settings are written back
        // along with the changed one.
        PropertiesUtils.loadProfile(properties, systemProfileFile);
        // Any existing mode is overwritten with NT_SERVICE.
        properties.setProperty(CLIENT_MODE_SETTING, Client.Mode.NT_SERVICE.toString());
        PropertiesUtils.storeProfile(properties, systemProfileFile);
        InstallUtil.logUpdate("Client mode set to " + Client.Mode.NT_SERVICE + " in " + systemProfileFile.getAbsolutePath());
    }
}
