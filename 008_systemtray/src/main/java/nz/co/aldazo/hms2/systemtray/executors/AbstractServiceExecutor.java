package nz.co.aldazo.hms2.systemtray.executors;

import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.tool.helpers.ApplicationModeHelper;
import nz.co.aldazo.hms2.tool.helpers.ServiceModeHelper;

public abstract class AbstractServiceExecutor implements IServiceExecutor
{
	private static final String hmsServiceName;

	protected final Log errorLog;

	/**
	 * State object denoting whether the HMS Application is currently running.
	 */
	private boolean hmsRunning = false;

	/*
	 * Whether the last run-now request was successful.
	 */
	private boolean runNowSuccess = true;

	public static boolean retryFlag;

	public static boolean toggleFlag;

	private static final String[] STRINGS;

	static
	{
		/*
		 * Decodes the encoded string table: each chunk is XOR-ed with a
		 * seven-value key, chunk lengths are stored between the chunks.
		 */
		String[] decoded = new String[14];
		int count = 0;
		String encoded = "";
		int encodedLength = ""
				.length();
		char chunkLength = '\u0002';
		int position = -1;
		boolean lastPart = false;
		while (true)
		{
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do
			{
				int key;
				switch (index % 7)
				{
					case 0:
						key = 96;
						break;
					case 1:
						key = 74;
						break;
					case 2:
						key = 48;
						break;
					case 3:
						key = 94;
						break;
					case 4:
						key = 118;
						break;
					case 5:
						key = 53;
						break;
					default:
						key = 55;
						break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			}
			while (index < chars.length);
			decoded[count++] = new String(chars).intern();

			position += chunkLength;
			if (position < encodedLength)
			{
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (lastPart) break;

			encoded = "";
			encodedLength = ""
					.length();
			chunkLength = '\u001c';
			position = -1;
			lastPart = true;
		}
		STRINGS = decoded;
		hmsServiceName = STRINGS[13];
	}

	public AbstractServiceExecutor(Log errorLog)
	{
		this.errorLog = errorLog;
	}

	@Override
	public void runHMS()
	{
		try
		{
			doRunHms();

			setHmsRunning(true);
		}
		catch (Exception e)
		{
			String msg = STRINGS[10] + this.getHmsFullPath() + STRINGS[7] + e;
			errorLog.log(msg);
		}
	}

	/**
	 * Subclasses need to implement this method.
	 * 
	 * @throws IOException
	 *             if anything has gone wrong.
	 */
	protected abstract void doRunHms() throws IOException;

	@Override
	public final void setHmsRunning(boolean hmsRunning)
	{
		Debug.debug(STRINGS[9] + hmsRunning);
		this.hmsRunning = hmsRunning;
	}

	@Override
	public final boolean isHmsRunning()
	{
		return hmsRunning;
	}

	@Override
	public final String getStartServiceText()
	{
		return STRINGS[2];
	}

	@Override
	public final void setRunNowSuccess(boolean runNowSuccess)
	{
		this.runNowSuccess = runNowSuccess;
	}

	@Override
	public final boolean isRunNowSuccess()
	{
		return runNowSuccess;
	}

	protected abstract void doOpenLogFile(String logFile) throws IOException;

	@Override
	public final void startClientService()
	{
		try
		{
			startService();
		}
		catch (CommunicationException e)
		{
			JOptionPane.showMessageDialog(new JFrame(), e.getMessage(), STRINGS[5], JOptionPane.INFORMATION_MESSAGE);
		}
		catch (Exception e)
		{
			errorLog.log(STRINGS[8], e);
		}
	}

	@Override
	public final void stopClientService()
	{
		try
		{
			stopService();
		}
		catch (Exception e)
		{
			errorLog.log(STRINGS[11], e);
		}

	}

	@Override
	public void openLogFile(String logFile)
	{
		try
		{
			doOpenLogFile(logFile);
		}
		catch (Exception e)
		{
			errorLog.log(STRINGS[12] + logFile + STRINGS[0], e);
		}
	}

	private void stopService()
	{
		executeService(STRINGS[6]);
	}

	/**
	 * Starts the service unless the client is already running.
	 * 
	 * @throws CommunicationException
	 *             is thrown if the client state cannot be checked.
	 */
	private void startService() throws CommunicationException
	{
		/*
		 * If client is running then don't do anything.
		 */
		if (isClientRunning()) return;

		loadSystemProfile();

		/*
		 * If hms is not installed as a service or client running in service
		 * mode then there is no point in trying to start it.
		 */
		if (!(isInServiceMode() || isServiceInstalled())) return;

		/*
		 * Start the service.
		 */
		executeService(STRINGS[3]);
	}

	private boolean isClientRunning() throws CommunicationException
	{
		boolean running = false;

		running = new ApplicationModeHelper().isZalnoRenClientRunning();

		return running;
	}

	private boolean isInServiceMode()
	{
		boolean serviceMode = false;

		serviceMode = new ServiceModeHelper().isRunningInServiceMode();

		return serviceMode;
	}

	/**
	 * Passes the command to doExecuteServiceViaSystemTray() and logs any
	 * failure.
	 */
	private void executeService(String serviceCommand)
	{
		try
		{
			doExecuteServiceViaSystemTray(serviceCommand);
		}
		catch (IOException e)
		{
			Debug.debug(STRINGS[1], e);
		}
		catch (Exception e)
		{
			Debug.debug(STRINGS[4], e);
		}
	}

	/**
	 * Subclasses need to implement this method.
	 * 
	 * @throws Exception
	 *             if an error occurs when attempting to execute the command.
	 */
	protected abstract void doExecuteServiceViaSystemTray(String serviceCommand) throws Exception;

	private void loadSystemProfile()
	{
		try
		{
			SystemProfile.load();
		}
		catch (IOException e)
		{
			// Ignored.
		}
	}

	// Getters

	/**
	 * Gets the full path of the HMS Tool.
	 * 
	 * @return full path of the HMS Tool.
	 */
	protected abstract String getHmsFullPath();
}
