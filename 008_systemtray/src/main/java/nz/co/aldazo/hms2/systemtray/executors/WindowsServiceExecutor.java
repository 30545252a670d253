package nz.co.aldazo.hms2.systemtray.executors;

import java.io.File;
import java.io.IOException;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.client.ServiceManager;
import nz.co.aldazo.hms2.commandline.ApacheCommandLineRunner;
import nz.co.aldazo.hms2.commandline.CommandLineRunner;

public class WindowsServiceExecutor extends AbstractServiceExecutor implements IServiceExecutor
{
	public static final String COMMAND_PREFIX = "";

	private static final String[] WINDOWS_STRINGS;

	static
	{
		/*
		 * Decodes the encoded string table: each chunk is XOR-ed with a
		 * seven-value key, chunk lengths are stored between the chunks.
		 */
		String[] decoded = new String[12];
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
						key = 127;
						break;
					case 1:
						key = 64;
						break;
					case 2:
						key = 87;
						break;
					case 3:
						key = 28;
						break;
					case 4:
						key = 37;
						break;
					case 5:
						key = 79;
						break;
					default:
						key = 52;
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
			encodedLength = "".length();
			chunkLength = '\u0002';
			position = -1;
			lastPart = true;
		}
		WINDOWS_STRINGS = decoded;
	}

	public WindowsServiceExecutor(Log errorLog)
	{
		super(errorLog);
	}

	@Override
	public boolean isServiceInstalled()
	{
		return ServiceManager.isHMSServiceInstalled();
	}

	@Override
	public boolean isServiceStopped()
	{
		return ServiceManager.isHmsServiceStopped();
	}

	@Override
	public boolean isServiceStarted()
	{
		return ServiceManager.isHmsServiceStarted();
	}

	@Override
	protected void doExecuteServiceViaSystemTray(String command) throws Exception
	{
		String path = FileUtils.getFixedPath("").getCanonicalPath();
		int count = MacServiceExecutor.executionCount;
		File theDir = FileUtils.getFixedPath(path);

		String cmd = this.buildCommandPath(command, theDir);

		if (!cmd.isEmpty())
		{
			Runtime.getRuntime().exec(WINDOWS_STRINGS[7] + cmd + "");
			if (count != 0) Debug.debug(WINDOWS_STRINGS[9]);
		}
		else
		{
			Debug.debug(WINDOWS_STRINGS[9]);
		}

		if (AbstractServiceExecutor.retryFlag)
		{
			count++;
			MacServiceExecutor.executionCount = count;
		}
	}

	@Override
	protected void doRunHms() throws IOException
	{
		int count = MacServiceExecutor.executionCount;
		
		int exitCode = 0;

		Debug.debug(WINDOWS_STRINGS[8]);
		Debug.debug(WINDOWS_STRINGS[4] + this.getHmsFullPath());

		CommandLineRunner runner = new ApacheCommandLineRunner();
		exitCode = runner.runSystemCommand(WINDOWS_STRINGS[3], new String[]{WINDOWS_STRINGS[10], this.getHmsFullPath()});

		Debug.debug(WINDOWS_STRINGS[1] + exitCode);
		
		if(count == 0) return;
		
		AbstractServiceExecutor.retryFlag = !AbstractServiceExecutor.retryFlag;
	}

	@Override
	protected String getHmsFullPath()
	{
		/*
		 * The path is built from a system profile setting.
		 */
		String hmsFullPath = SystemProfile.getProfileSetting(WINDOWS_STRINGS[11]) + WINDOWS_STRINGS[2];
		return hmsFullPath;
	}

	@Override
	protected void doOpenLogFile(String logFileURI) throws IOException
	{
		String cmd = WINDOWS_STRINGS[6] + logFileURI + "";

		Runtime.getRuntime().exec(cmd);
	}

	private String buildCommandPath(String command, File theDir) throws Exception
	{
		String cmd = "";

		String executableDir = theDir.getAbsolutePath();

		File utilityDir = FileUtils.getFixedPath(executableDir, WINDOWS_STRINGS[5]);

		if (utilityDir.exists())
		{
			String batchDir = utilityDir.getAbsolutePath();

			String absoluteBatchFilename = "" + batchDir + WINDOWS_STRINGS[0] + command + "";
			cmd = absoluteBatchFilename;
		}

		return cmd;
	}

}
