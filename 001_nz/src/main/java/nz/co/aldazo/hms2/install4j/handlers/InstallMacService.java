package nz.co.aldazo.hms2.install4j.handlers;

import com.install4j.api.context.InstallerContext;

import nz.co.aldazo.hms2.client.MacServiceBashManager;
import nz.co.aldazo.hms2.client.ServiceDetails;
import nz.co.aldazo.hms2.client.exceptions.ServiceException;
import nz.co.aldazo.hms2.install4j.installation.InstallMacServiceBuilder;

/**
 * Installs a launchd service of the application on a Mac.
 */
public class InstallMacService {

    /** Seconds given to launchd to load the service after it is installed. */
    private static final double INSTALL_DELAY_SECONDS = 2.0;

    private final String serviceName;
    private final ServiceDetails serviceDetails;
    private final DelayHandler delayHandler;

    public InstallMacService(String serviceName, ServiceDetails serviceDetails, DelayHandler delayHandler) {
        this.serviceName = serviceName;
        this.serviceDetails = serviceDetails;
        this.delayHandler = delayHandler;
    }

    /**
     * Name, details and delay handler all come from the builder.
     */
    public InstallMacService(InstallMacServiceBuilder builder) {
        this(builder.getServiceName(), builder.getServiceDetails(), builder.getDelayHandler());
    }

    /**
     * Installs the service when it is missing.
     *
     * @param context installer context
     * @return true if the service is installed
     */
    public boolean install(InstallerContext context) {
        InstallUtil.logUpdate("Installing the service " + serviceName);
        try {
            MacServiceBashManager manager = new MacServiceBashManager(serviceDetails);
            // A service that is already installed is left as is and still counts as success.
            if (!manager.isServiceInstalled()) {
                manager.installService();
                // The wait follows only a fresh install.
                delayHandler.delayInSeconds(INSTALL_DELAY_SECONDS);
            }
            InstallUtil.logUpdate("Installed the service " + serviceName);
            return true;
        } catch (ServiceException e) {
            InstallUtil.logUpdateError("Unable to install the service " + serviceName, e);
            // Unattended runs only log the error. Otherwise a dialog shows it, with the exception
            // message as the second line.
            InstallUtil.displayError(InstallUtil.isUnattended(context),
                    new String[]{"Unable to install the service " + serviceName, e.getMessage()});
            return false;
        }
    }
}
