/*
 * Adapts IServiceAdmin to Windows by forwarding each call to a WindowsServiceManager built from
 * the given ServiceDetails. All methods but isStartedForRunningService delegate one to one. Any
 * ServiceException from the manager reaches the caller unchanged.
 */
package nz.co.aldazo.hms2.tool;

import nz.co.aldazo.hms2.client.ServiceDetails;
import nz.co.aldazo.hms2.client.WindowsServiceManager;
import nz.co.aldazo.hms2.client.exceptions.ServiceException;

public class WindowsServiceAdmin implements IServiceAdmin {

    private final WindowsServiceManager serviceManager;

    public WindowsServiceAdmin(ServiceDetails details) {
        // The manager is created once and kept for the object's lifetime, so every call uses the
        // same service details.
        serviceManager = new WindowsServiceManager(details);
    }

    @Override
    public boolean isInstalled() {
        return serviceManager.isServiceInstalled();
    }

    @Override
    public boolean isStarted() throws ServiceException {
        return serviceManager.isServiceStarted();
    }

    @Override
    public void install() throws ServiceException {
        serviceManager.installService();
    }

    @Override
    public void uninstall() throws ServiceException {
        serviceManager.uninstallService();
    }

    @Override
    public void start() throws ServiceException {
        serviceManager.startService();
    }

    @Override
    public void stop() throws ServiceException {
        serviceManager.stopService();
    }

    @Override
    public void startSystemTray() throws ServiceException {
        // Starting the system tray is left entirely to the manager; this class adds nothing around
        // the call.
        serviceManager.startSystemTray();
    }

    @Override
    public boolean isStartedForRunningService() throws ServiceException {
        // always false for a Windows service
        return false;
    }
}
