package nz.co.aldazo.hms2.tool.helpers;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.client.Client;

/**
 * Finds out whether the client is set to run as a service.
 */
public class ServiceModeHelper {

    /** The system profile setting holding the operation mode of the client (as the installer writes it). */
    static final String CLIENT_MODE_SETTING = "client.mode";

    /**
     * @return true if the operation mode of the client is {@link Client.Mode#NT_SERVICE}
     */
    public boolean isRunningInServiceMode() {
        // Enum.valueOf needs the exact constant name: a null setting throws NullPointerException,
        // and any other unknown text throws IllegalArgumentException.
        return Client.Mode.valueOf(SystemProfile.getProfileSetting(CLIENT_MODE_SETTING)) == Client.Mode.NT_SERVICE;
    }
}
