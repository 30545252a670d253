/*
 * Runs a system-tray front end that shows and controls a background service on Windows or Mac.
 * main parses the arguments, registers a startup listener that can end the process, and then calls
 * startTray. startTray starts a local command server bound to this instance, builds the platform
 * service executor and the popup, adds the tray icon and begins status refreshing. The executor is
 * shared by the popup, the Windows mouse adapter and the public setLastRunResult methods, which
 * update its run flags. refreshStatus ends the process when the service is not installed, or when
 * returnAfterAction is set.
 */
package nz.co.aldazo.hms2.systemtray;

import com.install4j.api.launcher.StartupNotification;

import java.awt.AWTException;
import java.awt.SystemTray;
import java.awt.TrayIcon;

import javax.swing.ImageIcon;
import javax.swing.UIManager;

import nz.co.aldazo.hms2.CommandLineArguments;
import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.MemoryDebugger;
import nz.co.aldazo.hms2.config.IConfiguration;
import nz.co.aldazo.hms2.config.StandardConfiguration;
import nz.co.aldazo.hms2.systemtray.executors.IServiceExecutor;
import nz.co.aldazo.hms2.systemtray.executors.MacServiceExecutor;
import nz.co.aldazo.hms2.systemtray.executors.WindowsServiceExecutor;
import nz.co.aldazo.hms2.systemtray.threads.RefreshStatusThread;
import nz.co.aldazo.hms2.systemtray.ui.TrayIconPopup;
import nz.co.aldazo.hms2.systemtray.ui.TrayMouseAdapter;

import org.apache.commons.lang.SystemUtils;
import org.quickserver.net.AppException;

public class ZalnoRenSystemTray
{
	private static final String debugName;
	private static final SystemTray systemTray;

	/**
	 * These three fields stay null until startTray fills them, so refreshStatus and the
	 * setLastRunResult methods only work after it has run.
	 */
	private TrayIconPopup trayIconPopup;
	private IServiceExecutor serviceExecutor;
	private TrayIcon trayIcon;
	private final IConfiguration configuration = new StandardConfiguration();

	/**
	 * The order matters: the popup needs the executor, addTrayIcon takes its image and menu from
	 * the popup, and status refreshing needs trayIcon to exist. Any failure is logged and
	 * rethrown, so main exits with status -1.
	 */
	private void startTray() throws Throwable
	{
		try
		{
			System.setProperty(strings[1], strings[2]);
			checkTraySupported();
			startServer();
			setLookAndFeel();
			serviceExecutor = createServiceExecutor();
			trayIconPopup = new TrayIconPopup(serviceExecutor);
			addTrayIcon();
			runStatusRefresh();
		}
		catch (Throwable ex)
		{
			getErrorLog().log(strings[5], ex);
			throw ex;
		}
	}

	/**
	 * Refreshes the status of the tray icons and display based on the service status.
	 */
	public void refreshStatus()
	{
		// Outcomes: if the service is not installed, exit; if it is installed and the flag is
		// false, update the icon and keep running; if it is installed and the flag is true, update
		// the icon and then exit.
		boolean returnAfterAction = ServiceLauncher.returnAfterAction;
		if (serviceExecutor.isServiceInstalled())
		{
			trayIconPopup.displayCorrectIconAndLabel();

			updateIcon(trayIconPopup.getCurrentTrayIcon());
			if (!returnAfterAction)
			{
				return;
			}
		}
		exit();
	}

	/**
	 * A success or error result also clears the running flag, while setLastRunResultRunning leaves
	 * the success flag as it was.
	 */
	public void setLastRunResultOk()
	{
		serviceExecutor.setRunNowSuccess(true);
		serviceExecutor.setHmsRunning(false);
	}

	public void setLastRunResultError()
	{
		serviceExecutor.setRunNowSuccess(false);
		serviceExecutor.setHmsRunning(false);
	}

	public void setLastRunResultRunning()
	{
		serviceExecutor.setHmsRunning(true);
	}

	/**
	 * Runs the status refresh for the current platform.
	 */
	private void runStatusRefresh()
	{
		boolean returnAfterAction = ServiceLauncher.returnAfterAction;
		// On Windows the status is refreshed on a thread of its own
		if (SystemUtils.IS_OS_WINDOWS)
		{
			// The thread is given this instance. On Windows the Mac check below is false, so the
			// method ends after starting it whatever the flag holds.
			RefreshStatusThread refreshThread = createRefreshThread();
			new Thread(refreshThread).start();
			if (!returnAfterAction)
			{
				return;
			}
		}
		// On Mac the status is refreshed once at startup and Run Now is enabled
		if (SystemUtils.IS_OS_MAC)
		{
			// This call can end the process through exit() if the service is not installed.
			refreshStatus();

			trayIconPopup.enableRunNow();
		}
	}

	/**
	 * Creates the service executor to use on the relevant platform.
	 * @return Created service executor.
	 */
	private IServiceExecutor createServiceExecutor()
	{
		if (SystemUtils.IS_OS_WINDOWS)
		{
			return new WindowsServiceExecutor(getErrorLog());
		}
		if (SystemUtils.IS_OS_MAC)
		{
			return new MacServiceExecutor(getErrorLog());
		}
        // Any other platform throws here, and startTray logs and rethrows that.
        throw new UnsupportedOperationException(strings[12]);
	}

	private void startServer() throws AppException
	{
		// The server starts before any UI is built, so if it fails with AppException, startup
		// stops before an icon appears.
		ZalnoRenSystemTrayServer server = createServer();
		server.startServer();
	}

	private ZalnoRenSystemTrayServer createServer()
	{
		return new ZalnoRenSystemTrayServer(SystemTrayCommandHandler.class.getName(), this);
	}

	private void addTrayIcon() throws AWTException
	{
		trayIcon = new TrayIcon(trayIconPopup.getCurrentTrayIcon().getImage(), strings[8], trayIconPopup.getPopupMenu());

		// Only Windows gets the mouse listener. On Mac the popup menu is the only input.
		if (SystemUtils.IS_OS_WINDOWS)
		{
			TrayMouseAdapter mouseAdapter = new TrayMouseAdapter(serviceExecutor);
			trayIcon.addMouseListener(mouseAdapter);
		}

		systemTray.add(trayIcon);
	}

	private void setLookAndFeel()
	{
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e)
		{
			// A failure here is not fatal; it is logged and the default look and feel stays in
			// place.
			getErrorLog().log(strings[11] + e);
		}
	}

	private void checkTraySupported()
	{
		if (!SystemTray.isSupported())
		{
			// The message joins two system property values into the text.
			throw new RuntimeException(strings[3] + System.getProperty(strings[20]) +
					strings[4] + System.getProperty(strings[21]) +
					strings[15]);
		}
	}

	private RefreshStatusThread createRefreshThread()
	{
		return new RefreshStatusThread(this);
	}

	private void updateIcon(ImageIcon imageIcon)
	{
		// This needs trayIcon, so it must not run before addTrayIcon.
		trayIcon.setImage(imageIcon.getImage());
	}

	private Log getErrorLog()
	{
		return configuration.getErrorLog();
	}

	public static void main(String[] args) throws Exception
	{
		try
		{
			CommandLineArguments arguments = new CommandLineArguments(args);

			// When this argument is set, the process exits with status 0 before any server or tray
			// is created.
			boolean exitStartup = arguments.getBooleanArgument(strings[9]);
			if (exitStartup)
			{
			    // Exit straight away
				System.exit(0);
			}

			final ZalnoRenSystemTray zalnoRenSystemTray = new ZalnoRenSystemTray();
			// The listener is registered before startTray, so it is in place as soon as the tray
			// comes up.
			registerStartupListener(zalnoRenSystemTray);
			zalnoRenSystemTray.startTray();

			// The memory debugger only starts if startTray returned normally.
			startMemoryDebugger();
		}
		catch (Throwable e)
		{
			// Any failure during startup prints the stack trace and ends the process with status
			// -1.
			e.printStackTrace();
			exitWithError();
		}
	}

	private static void exitWithError()
	{
		System.exit(-1);
	}

	private static void registerStartupListener(final ZalnoRenSystemTray zalnoRenSystemTray)
	{
		Debug.debug(strings[17]);
		try
		{
			// The listener receives the parameter string of a later launch. Null or a string
			// without the marker is ignored. Otherwise the process exits with status 0.
			StartupNotification.registerStartupListener(param ->
			{
				Debug.debug(strings[6] + param);

				if (param == null)
				{
					return;
				}
				if (!param.contains(strings[22]))
				{
					return;
				}

				Debug.debug(strings[18]);

				zalnoRenSystemTray.exit();
			});
		}
		catch (Throwable th)
		{
			// If registration fails, this is only written to debug output, and the tray still
			// starts.
			Debug.debug(strings[13], th);
		}
	}

	private static void startMemoryDebugger()
	{
        String runDebugger = System.getProperty(strings[16], strings[10]);

		// The property falls back to a default value, and the debugger runs only when the value
		// matches case-insensitively.
		if (strings[7].equalsIgnoreCase(runDebugger))
		{
			long delay = 5000L;
			try
			{
				// A missing property makes parseLong throw, as does text that is not a number, and
				// either way the 5000 ms default is kept.
				delay = Long.parseLong(System.getProperty(strings[19]));
			}
			catch (Exception ex)
			{
				// Silently ignore
			}

			MemoryDebugger memoryDebugger = new MemoryDebugger(ZalnoRenSystemTray.strings[0], true, delay);
			memoryDebugger.start();
		}
	}

	private void exit()
	{
		System.exit(0);
	}

	private static final String[] strings;
	static
	{
		String[] originStrings=new String[23];
		int i=0;
		String cipherStr1="";
		int index1=cipherStr1.length();
		char lastChar=14;
		int offset1=-1;
		boolean lastPart=false;
		// Each pass takes a chunk of lastChar characters, and the character that follows it gives
		// the next chunk's length. When the first source runs out, the loop switches once to a
		// second source with lastPart set, and it stops when that one runs out.
		for(;;)
		{
			offset1=offset1+1;
			String cipherStr2=cipherStr1.substring(offset1,offset1+lastChar);
			char[] charArray1=cipherStr2.toCharArray();
			// Each character is XOR-ed with a repeating seven-value key
			int i1=0;
			do
			{
				char key;
				switch(i1%7)
				{
					case 0:key=98;break;
					case 1:key=104;break;
					case 2:key=60;break;
					case 3:key=93;break;
					case 4:key=74;break;
					case 5:key=103;break;
					default:key=14;
				}
				charArray1[i1]=(char) (charArray1[i1]^key);
				i1++;
			}
			while(i1<charArray1.length);
			originStrings[i++]=new String(charArray1).intern();
			offset1+=lastChar;
			if(offset1<index1)
			{
				lastChar=cipherStr1.charAt(offset1);
				continue;
			}
			if(lastPart)
			{
				break;
			}
			cipherStr1="";
			index1=cipherStr1.length();
			lastChar=10;
			offset1=-1;
			lastPart=true;
		}
		strings=originStrings;
		debugName=strings[14];
		// The tray is fetched once, when the class loads, and all instances share it.
		systemTray=SystemTray.getSystemTray();
	}
}
