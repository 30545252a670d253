package nz.co.aldazo.hms2.systemtray.executors;

import java.awt.Component;
import java.io.IOException;

import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.client.MacServiceBashManager;
import nz.co.aldazo.hms2.client.MacServiceDetailsBashBuilder;
import nz.co.aldazo.hms2.client.ServiceDetails;
import nz.co.aldazo.hms2.client.exceptions.ServiceException;

public class MacServiceExecutor extends AbstractServiceExecutor implements IServiceExecutor
{
	private final MacServiceBashManager bashManager;
	
	private Component parentComponent;
	
	public static int executionCount = 0;
	
	private static final String[] MAC_STRINGS;
	
	static
	{
		/*
		 * Decodes the encoded string table: each chunk is XOR-ed with a
		 * seven-value key, chunk lengths are stored between the chunks.
		 */
		String[] decoded = new String[5];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\b';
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
						key = 99;
						break;
					case 1:
						key = 14;
						break;
					case 2:
						key = 14;
						break;
					case 3:
						key = 88;
						break;
					case 4:
						key = 77;
						break;
					case 5:
						key = 75;
						break;
					default:
						key = 15;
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
			chunkLength = '\u0007';
			position = -1;
			lastPart = true;
		}
		MAC_STRINGS = decoded;
	}
	
	public MacServiceExecutor(Log errorLog)
	{
		super(errorLog);
		ServiceDetails hmsServiceDetails =  MacServiceDetailsBashBuilder.getHmsServiceDetails();
		bashManager = new MacServiceBashManager(hmsServiceDetails);
	}
	
	public void setParentComponent(Component parentComponent)
	{
		this.parentComponent = parentComponent;
	}
	
	@Override
	public boolean isServiceInstalled()
	{
		boolean isInstalled = false;
		try
		{
			isInstalled = bashManager.isServiceInstalled();
		}
		catch (ServiceException e)
		{
		}
		
		return isInstalled;
	}

	@Override
	public boolean isServiceStarted()
	{
		boolean isStarted = false;
		try
		{
			isStarted = bashManager.isServiceStarted();
		}
		catch (ServiceException e)
		{
		}
		
		return isStarted;
	}
	
	@Override
	public boolean isServiceStopped()
	{
		return !isServiceStarted();
	}
	
	@Override
	protected void doExecuteServiceViaSystemTray(String command) throws Exception
	{
		int count = executionCount;
		if (command.equals(MAC_STRINGS[1]))
		{
			bashManager.startService();
			
			if (count == 0) return;
		}
		if (!command.equals(MAC_STRINGS[2])) return;
		
		bashManager.stopService();
	}
	
	@Override
	protected void doRunHms() throws IOException
	{
		String rhcmd= MAC_STRINGS[4] + getHmsFullPath();
		Runtime.getRuntime().exec(rhcmd);
	}

	@Override
	protected void doOpenLogFile(String logFileURI) throws IOException
	{
		String cmd= MAC_STRINGS[0] + logFileURI;
		Runtime.getRuntime().exec(cmd);
	}

	@Override
	protected String getHmsFullPath()
	{
		return MAC_STRINGS[3];
	}
}
