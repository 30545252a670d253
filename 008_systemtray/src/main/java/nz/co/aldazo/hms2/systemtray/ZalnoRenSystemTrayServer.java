/*
 * A QuickServer subclass acts as the tray's local command server. It takes a handler class name
 * and the tray instance, and gives handlers the tray and a user account through getters. Client
 * connections are limited by an IP filter holding a single address. The constructor can also
 * invert the shared ServiceLauncher.returnAfterAction flag, which changes whether the tray exits
 * after a refresh.
 */
package nz.co.aldazo.hms2.systemtray;

import nz.co.aldazo.hms2.systemtray.executors.AbstractServiceExecutor;

import org.quickserver.net.server.QuickServer;
import org.quickserver.util.xmlreader.AccessConstraintConfig;
import org.quickserver.util.xmlreader.IpFilterConfig;

public class ZalnoRenSystemTrayServer extends QuickServer
{
	private ZalnoRenSystemTray systemTray;
	/**
	 * This is read from a system property when the object is built, so it is null if the property
	 * is unset.
	 */
	private final String userAccount = System.getProperty(strings[5]);
	private static final String serviceName;
	private static final String propertyValue;
	private static final String clientAddress;
	private static final String serverHost;

	public ZalnoRenSystemTrayServer(String handlerClassName, ZalnoRenSystemTray systemTray)
	{
		// The short constructor uses port 7795 and a name taken from the string table.
		this(handlerClassName, strings[1], 7795, systemTray);
	}

	public ZalnoRenSystemTrayServer(String handlerClassName, String name, int port, ZalnoRenSystemTray systemTray)
	{
		super(handlerClassName, port);
		boolean returnAfterAction=ServiceLauncher.returnAfterAction;
		boolean originalReturnAfterAction=returnAfterAction;
		this.systemTray = systemTray;

		// The name and the access filter are set in the constructor, before the tray calls
		// startServer.
		setName(name);
		setAccessConstraintConfig(createAccessConstraintConfig());

		// When retryFlag is set, the shared flag is inverted from its value at entry, for example
		// false becomes true. This affects later refreshStatus and runStatusRefresh calls.
		if(AbstractServiceExecutor.retryFlag){
			ServiceLauncher.returnAfterAction=!originalReturnAfterAction;
		}
	}

	public ZalnoRenSystemTray getSystemTray()
	{
		return systemTray;
	}

	public String getUserAccount()
	{
		return userAccount;
	}

	public static String getZalnoRenSystemTrayServerVersion()
	{
		return strings[3];
	}

	private AccessConstraintConfig createAccessConstraintConfig()
	{
		AccessConstraintConfig accessConstraintConfig = new AccessConstraintConfig();

		accessConstraintConfig.setIpFilterConfig(createIpFilterConfig());
		return accessConstraintConfig;
	}

	private IpFilterConfig createIpFilterConfig()
	{
		IpFilterConfig ipFilterConfig = new IpFilterConfig();

		// The filter is enabled with allow-access on and a single address listed, so that address
		// is the one the filter permits.
		ipFilterConfig.addClientIpAddress(strings[6]);
		ipFilterConfig.setAllowAccess(true);
		ipFilterConfig.setEnable(true);

		return ipFilterConfig;
	}

	private static final String[] strings;
	/**
	 * The strings are built by the same chunked loop as in the tray class but with a different
	 * key, and the four static fields are then taken from the table.
	 */
	static
	{
		String[] originStrings=new String[8];
		int i=0;
		String cipherStr1="";
		int index1=cipherStr1.length();
		char lastChar=9;
		int offset1=-1;
		boolean lastPart=false;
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
					case 0:key=51;break;
					case 1:key=77;break;
					case 2:key=60;break;
					case 3:key=121;break;
					case 4:key=96;break;
					case 5:key=22;break;
					default:key=23;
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
			lastChar=9;
			offset1=-1;
			lastPart=true;
		}
		strings=originStrings;
		propertyValue=strings[2];
		serviceName=strings[7];
		clientAddress=strings[4];
		serverHost=strings[0];
	}
}
