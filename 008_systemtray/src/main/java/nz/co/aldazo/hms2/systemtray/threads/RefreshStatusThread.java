/*
 * Runs forever on its own thread, renaming that thread once before entering its loop. Each pass
 * waits up to one second on this object's monitor, asks the tray to refresh its status, then
 * sleeps two seconds. Another thread can cut the first wait short by calling notify on this
 * object, but the fixed two-second sleep still follows every refresh. Errors from waiting or
 * sleeping are logged and the loop continues.
 */
package nz.co.aldazo.hms2.systemtray.threads;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.systemtray.ZalnoRenSystemTray;
import nz.co.aldazo.hms2.systemtray.executors.AbstractServiceExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefreshStatusThread implements Runnable
{
    public static final int REFRESH_RATE_CONSISTENT_WITH_ADVANCED_OPTIONS = 2000;
    public static final int REGISTRY_REFRESH_TIMEOUT = 1000;

    private final ZalnoRenSystemTray tray;

    private static Log log = LogFactory.getLog(RefreshStatusThread.class);

    public RefreshStatusThread(ZalnoRenSystemTray tray) {
		super();
		int toggle = SystemTrayPortFileThread.toggleCount;
		this.tray = tray;
		if (AbstractServiceExecutor.toggleFlag) {
			toggle++;
			SystemTrayPortFileThread.toggleCount = toggle;
		}
	}

	@Override
	public void run()
	{
		Thread.currentThread().setName(messages[0]);
		// There is no exit condition, and interrupting the thread only logs an error before the
		// next pass carries on.
		while (true)
		{
			waitForRefresh();
			// get current status.
			tray.refreshStatus();
			try
			{
				Thread.sleep(REFRESH_RATE_CONSISTENT_WITH_ADVANCED_OPTIONS);
			}
			catch (Exception e)
			{
				log.error(messages[1], e);
				Debug.debug(messages[2], e);
			}
		}
	}
	private void waitForRefresh()
	{		
		// wait requires this object's monitor to be held. Without a notify, each pass takes about
		// three seconds plus the time refreshStatus needs.
		synchronized (this) {
			try
			{
			   this.wait(REGISTRY_REFRESH_TIMEOUT);
			}
		    catch (Exception e)
			{
				log.error(messages[2], e);
				Debug.debug(messages[2], e);
			}
		}
	}

	private static final String[] messages;

	static
	{
		String[] decoded = new String[3];
		int index = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkSize = '\u0015';
		int position = -1;
		while (true)
		{
			position++;
			char[] chars = encoded.substring(position, position + chunkSize).toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				chars[i] ^= i % 7 == 0 ? 114 : i % 7 == 1 ? 25 : i % 7 == 2 ? 107 : i % 7 == 3 ? 106 : i % 7 == 4 ? 70 : i % 7 == 5 ? 43 : 19;
			}
			decoded[index++] = new String(chars).intern();
			position += chunkSize;
			if (position >= encodedLength)
			{
				break;
			}
			// each following chunk is preceded by its length
			chunkSize = encoded.charAt(position);
		}
		messages = decoded;
	}
}
