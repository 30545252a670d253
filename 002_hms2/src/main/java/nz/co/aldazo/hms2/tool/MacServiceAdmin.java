package nz.co.aldazo.hms2.tool;

import nz.co.aldazo.hms2.client.MacServiceBashManager;
import nz.co.aldazo.hms2.client.ServiceDetails;
import nz.co.aldazo.hms2.client.exceptions.ServiceException;

public class MacServiceAdmin implements IServiceAdmin
{
    private final MacServiceBashManager macServiceBashManager;

    public MacServiceAdmin(ServiceDetails serviceDetails)
    {
        macServiceBashManager = new MacServiceBashManager(serviceDetails);
    }

    public boolean isInstalled()
    {
        try {
            return macServiceBashManager.isServiceInstalled();
        } catch (ServiceException e) {
            return false;
        }
    }

    /**
     * @throws ServiceException trying to get the status from the service manager
     */
    public boolean isStarted() throws ServiceException
    {
        return macServiceBashManager.isServiceStarted();
    }

    /**
     * @throws ServiceException trying to get the status from the service manager
     */
    public boolean isStartedForRunningService() throws ServiceException
    {
        return macServiceBashManager.isServiceStartedForRunningService();
    }

    /**
     * @throws ServiceException problem installing the service
     */    
    public void install() throws ServiceException
    {
        macServiceBashManager.installService();
    }

    /**
     * @throws ServiceException problem uninstalling the service
     */    
    public void uninstall() throws ServiceException
    {
        macServiceBashManager.uninstallService();
    }

    /**
     * @throws ServiceException problem starting the service
     */    
    public void start() throws ServiceException
    {
        macServiceBashManager.startService();
    }

    /**
     * @throws ServiceException problem stopping the service
     */
    public void stop() throws ServiceException
    {
        macServiceBashManager.stopService();
    }

    /**
     *
     * @throws ServiceException error starting the system tray
     */
    public void startSystemTray() throws ServiceException
    {
        macServiceBashManager.startSystemTray();
    }
}
