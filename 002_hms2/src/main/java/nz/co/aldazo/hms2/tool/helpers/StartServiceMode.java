package nz.co.aldazo.hms2.tool.helpers;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.Client;
import nz.co.aldazo.hms2.client.exceptions.ServiceException;
import nz.co.aldazo.hms2.tool.AutomaticUserLogonHelper;
import nz.co.aldazo.hms2.tool.IServiceAdmin;

/**
 * Switches the client from running as an application to running as a service: the user who logged on is logged on by
 * the service at startup, the service is installed if needed and started, and the client's mode is recorded as
 * {@link Client.Mode#NT_SERVICE}. A machine with more than one user
 * profile (EDI account) is not switched, since the other users would need their passphrases too.
 */
public class StartServiceMode {

    /**
     * The outcome of the switch.
     */
    public enum Status {
        /** The switch has not been done. */
        NOT_STARTED,
        /** There is more than one user profile, so nothing was switched. */
        MULTIPLE_EDIS,
        /** The service has been started. */
        SERVICE_STARTED
    }

    private final IServiceAdmin serviceAdmin;
    private final UserProfile userProfile;
    private final String password;
    private Status status = Status.NOT_STARTED;

    /**
     * @param serviceAdmin controls the service
     * @param userProfile the user who logged on
     * @param password the valid passphrase of the user
     */
    public StartServiceMode(IServiceAdmin serviceAdmin, UserProfile userProfile, String password) {
        this.serviceAdmin = serviceAdmin;
        this.userProfile = userProfile;
        this.password = password;
    }

    /**
     * Does the switch; {@link #getStatus()} tells the outcome.
     * 
     * @throws ServiceException if the service could not be installed or started, or the profile not stored
     */
    public void doSwitch() throws ServiceException {
        // With several profiles nothing is written: status becomes MULTIPLE_EDIS and the service
        // is left as it is.
        if (SystemProfile.getUserProfiles().length > 1) {
            status = Status.MULTIPLE_EDIS;
            return;
        }
        // The logon data is stored before the service is installed and started, so it is on disk
        // when the service starts.
        new AutomaticUserLogonHelper().addUserLogonDataToSystemProfile(userProfile, password);
        try {
            SystemProfile.store();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        // The service is installed only when needed, but started every time.
        if (!serviceAdmin.isInstalled()) {
            serviceAdmin.install();
        }
        serviceAdmin.start();
        // The mode is recorded only after start returns, so a failed install or start throws with
        // the mode and the status unchanged.
        SystemProfile.setProfileSetting(ServiceModeHelper.CLIENT_MODE_SETTING, Client.Mode.NT_SERVICE.toString());
        try {
            SystemProfile.store();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        // Set last, so any ServiceException above leaves the status NOT_STARTED.
        status = Status.SERVICE_STARTED;
    }

    /**
     * @return the outcome of the switch
     */
    public Status getStatus() {
        return status;
    }
}
