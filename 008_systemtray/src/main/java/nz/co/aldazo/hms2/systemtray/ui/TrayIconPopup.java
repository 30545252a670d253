/*
 * Builds the tray icon's popup menu once, wiring each item to a listener that acts through the
 * shared service executor, and keeps three icons loaded. Callers call displayCorrectIconAndLabel
 * to refresh from the executor, then read getCurrentTrayIcon and the menu; nothing here updates
 * itself.
 */
package nz.co.aldazo.hms2.systemtray.ui;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.net.URL;

import javax.swing.ImageIcon;

import nz.co.aldazo.hms2.ApplicationDefaults;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Resources;
import nz.co.aldazo.hms2.client.ServiceManager;
import nz.co.aldazo.hms2.gui.WindowsSystemTrayIcon;
import nz.co.aldazo.hms2.systemtray.executors.IServiceExecutor;
import nz.co.aldazo.hms2.systemtray.listeners.BrowseSupportListener;
import nz.co.aldazo.hms2.systemtray.listeners.LogFileListener;
import nz.co.aldazo.hms2.systemtray.listeners.RunHmsActionListener;
import nz.co.aldazo.hms2.systemtray.listeners.StartHmsServiceActionListener;
import nz.co.aldazo.hms2.systemtray.listeners.StopHmsServiceActionListener;

/**
 * The tray icon's images and popup menu, kept in step with the state of the
 * HMS service and of the last HMS run.
 */
public class TrayIconPopup
{
	private final IServiceExecutor executor;

	/**
	 * Field initializers run before the constructor body, so a missing icon resource makes
	 * construction throw before any menu item is wired.
	 */
	private final ImageIcon idleIcon = loadIcon(WindowsSystemTrayIcon.ICON_IDLE_FILENAME);
	private final ImageIcon busyIcon = loadIcon(WindowsSystemTrayIcon.ICON_BUSY_FILENAME);
	private final ImageIcon errorIcon = loadIcon(WindowsSystemTrayIcon.ICON_ERROR_FILENAME);

	private final PopupMenu popupMenu = new PopupMenu();
	private final MenuItem runNowItem = new MenuItem("Run HMS Now");
	private final MenuItem startServiceItem;
	private final MenuItem stopServiceItem = new MenuItem("Stop Service");

	/**
	 * Stays idle until displayCorrectIconAndLabel first runs.
	 */
	private ImageIcon currentTrayIcon = idleIcon;

	public TrayIconPopup(IServiceExecutor executor)
	{
		this.executor = executor;
		// Set here rather than at its declaration because its label comes from the executor.
		this.startServiceItem = new MenuItem(executor.getStartServiceText());

		// Run Now stays disabled until the status is known
		runNowItem.setEnabled(false);
		runNowItem.addActionListener(new RunHmsActionListener(executor));
		popupMenu.add(runNowItem);

		popupMenu.addSeparator();

		startServiceItem.addActionListener(new StartHmsServiceActionListener(executor));
		popupMenu.add(startServiceItem);
		stopServiceItem.addActionListener(new StopHmsServiceActionListener(executor));
		popupMenu.add(stopServiceItem);

		popupMenu.addSeparator();

		MenuItem logItem = new MenuItem("View Service Log");
		logItem.addActionListener(new LogFileListener(
				FileUtils.getFixedPath(ServiceManager.HMS_LOG_FILE).getAbsolutePath(), executor));
		popupMenu.add(logItem);

		MenuItem supportItem = new MenuItem("Support");
		supportItem.addActionListener(new BrowseSupportListener(null, ApplicationDefaults.NZ_SUPPORT_URL));
		popupMenu.add(supportItem);
	}

	/**
	 * Chooses the icon from the last HMS run (running, failed or fine) and
	 * enables the menu items that fit the service state.
	 */
	public void displayCorrectIconAndLabel()
	{
		// A running HMS shows busy whatever the last result; otherwise a failed last run shows the
		// error icon and a successful one the idle icon.
		if (executor.isHmsRunning())
		{
			currentTrayIcon = busyIcon;
		}
		else
		{
			currentTrayIcon = executor.isRunNowSuccess() ? idleIcon : errorIcon;
		}

		boolean started = executor.isServiceStarted();
		// Exactly one of Start and Stop is enabled at a time, so the menu never offers to start a
		// started service.
		startServiceItem.setEnabled(!started);
		stopServiceItem.setEnabled(started);
		// Run Now is offered only while HMS is idle, which also lifts the disable set in the
		// constructor.
		runNowItem.setEnabled(!executor.isHmsRunning());
	}

	public ImageIcon getCurrentTrayIcon()
	{
		return currentTrayIcon;
	}

	public PopupMenu getPopupMenu()
	{
		return popupMenu;
	}

	/**
	 * Enables Run Now without asking the executor; the next displayCorrectIconAndLabel may disable
	 * it again if HMS is running.
	 */
	public void enableRunNow()
	{
		runNowItem.setEnabled(true);
	}

	/**
	 * Resolves the file through Resources and fails with a RuntimeException naming the file,
	 * instead of building an ImageIcon from a null URL.
	 */
	private static ImageIcon loadIcon(String iconFilename)
	{
		URL iconUrl = Resources.getResourceAsURL(iconFilename);
		if (iconUrl == null)
		{
			throw new RuntimeException("Tray icon " + iconFilename + " not found.");
		}
		return new ImageIcon(iconUrl);
	}
}
