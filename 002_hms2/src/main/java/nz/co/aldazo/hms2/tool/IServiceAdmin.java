package nz.co.aldazo.hms2.tool;

import nz.co.aldazo.hms2.client.exceptions.ServiceException;

/**
 * Interface to define control methods for a service.
 */

public interface IServiceAdmin {

    /**
     * Installs the service.
     * <p/>
     * 
     * @throws ServiceException
     *             ServiceException
     */
    public void install() throws ServiceException;

    /**
     * Uninstalls the service.
     * <p/>
     * 
     * @throws ServiceException
     *             ServiceException
     */
    public void uninstall() throws ServiceException;

    /**
     * Starts the service.
     * <p/>
     * 
     * @throws ServiceException
     *             ServiceException
     */
    public void start() throws ServiceException;

    /**
     * Stops the service.
     * <p/>
     * 
     * @throws ServiceException
     *             ServiceException
     */
    public void stop() throws ServiceException;

    /**
     * Starts the system tray.
     * <p/>
     * 
     * @throws ServiceException
     *             ServiceException
     */
    public void startSystemTray() throws ServiceException;

    /**
     * Checks if the service is installed or not.
     * <p/>
     * 
     * @return installed
     */
    public boolean isInstalled();

    /**
     * Checks if the service is started or not.
     * <p/>
     * 
     * @return started
     * @throws ServiceException
     *             ServiceException
     */
    public boolean isStarted() throws ServiceException;

    /**
     * Checks if the service is started or not.
     * <p/>
     * 
     * @return isStartedForRunningService
     * @throws ServiceException
     *             ServiceException
     */
    public boolean isStartedForRunningService() throws ServiceException;
}
