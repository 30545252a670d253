/*
 * Works out which server URL the installer should use and records the result in a settings
 * Properties object. getServerUrl picks the URL from the installation mode, or from the configured
 * server name. updateProperties first calls testConnection, which builds a connectivity checker
 * from the credential and proxy values in the same Properties and tries that URL. It then compares
 * the URL already stored under one key with getServerUrl and sets marker properties. Every text
 * constant is read from the STRINGS table, which the static block fills once at class load.
 */
package nz.co.aldazo.hms2.install4j.settings;

import java.net.URI;
import java.util.Properties;

import net.zalnoren.common.exception.ConnectivityException;
import net.zalnoren.common.lang.StringUtils;

import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;
import nz.co.aldazo.hms2.install4j.handlers.SMQPServerAuthConnectivityChecker;

import java.net.URISyntaxException;

public class EdiServerUrlSetting
{
	/**
	 * Compared case-insensitively in the default branch of getServerUrl to choose between two
	 * URLs.
	 */
	private String serverName;
	private static final String[] STRINGS;
	
	public EdiServerUrlSetting(String serverName)
	{
		this.serverName = serverName;
	}
	
	String getServerUrl()
	{
		int flowGuard = ProfileSettings.flowGuard;
		// while the guard is set each case falls through to the next one
		switch (InstallUtil.getInstallationMode()) {
		case DEV:
			if (flowGuard == 0) return STRINGS[27];
		case UAT_AU:
			if (flowGuard == 0) return STRINGS[7];
		case UAT_NZ:
			if (flowGuard == 0) return STRINGS[15];
		default:
			// Reached for any mode not listed above, or whenever the guard is set.
			return STRINGS[1].equalsIgnoreCase(this.serverName) ? STRINGS[3] : STRINGS[23];
		}
	}
	
	// Checks that the server can be reached with the given credentials and proxy settings.
	private boolean testConnection(Properties newProperties)
	{
		try
		{
			String url = getServerUrl();
			
			String username = newProperties.getProperty(STRINGS[6]);
			String password = newProperties.getProperty(STRINGS[13]);
			String sslKeyfile = newProperties.getProperty(STRINGS[12]);
			
			SMQPServerAuthConnectivityChecker connectivityChecker = new SMQPServerAuthConnectivityChecker(username, password, sslKeyfile);
			
			// Proxy use is on only when the property equals STRINGS[21], ignoring case; a missing
			// property gives false.
			connectivityChecker.setProxyEnabled(STRINGS[21].equalsIgnoreCase(newProperties.getProperty(ProfileSettings.PROXY_SETTINGS[2])));
			connectivityChecker.setProxyAuthenticationEnabled(STRINGS[21].equalsIgnoreCase(newProperties.getProperty(STRINGS[9])));
			if (StringUtils.isNotBlank(newProperties.getProperty(STRINGS[26]))) {
				connectivityChecker.setProxyHost(newProperties.getProperty(STRINGS[16]));
			}
			if (StringUtils.isNotBlank(newProperties.getProperty(STRINGS[28]))) {
				// Passes 0 as the fallback value to Utils.getIntValue.
				connectivityChecker.setProxyPort(Utils.getIntValue(newProperties.getProperty(STRINGS[25]), 0));
			}
			if (StringUtils.isNotBlank(newProperties.getProperty(STRINGS[4]))) {
				connectivityChecker.setProxyUsername(newProperties.getProperty(STRINGS[17]));
			}
			if (StringUtils.isNotBlank(newProperties.getProperty(STRINGS[5]))) {
				connectivityChecker.setProxyUserPassword(newProperties.getProperty(STRINGS[10]));
			}
			try
			{
				connectivityChecker.checkConnection(new URI(url));
				
				InstallUtil.logUpdate(STRINGS[0] + url + STRINGS[24]);
				
				return true;
			}
			catch (URISyntaxException | ConnectivityException e)
			{
				InstallUtil.logUpdateError(STRINGS[22] + url + STRINGS[18], e);
			}
			return false;
		}
		catch (Throwable thrown)
		{
			// Rethrows the throwable unchanged, so callers can get checked exceptions that are not
			// declared here.
			throw sneakyThrow(thrown);
		}
	}
	
	private boolean matchesServerUrl(String serverUrl)
	{
		return getServerUrl().equals(serverUrl);
	}
	
	void updateProperties(Properties newProperties)
	{
		int flowGuard = ProfileSettings.flowGuard;
		// The check runs before the URL is written, so a failed connection leaves that property
		// untouched.
		if (testConnection(newProperties)) {
			newProperties.setProperty(STRINGS[20], getServerUrl());
		}
		if (matchesServerUrl(newProperties.getProperty(STRINGS[11]))) {
			newProperties.setProperty(STRINGS[2], STRINGS[19]);
			// While the guard is zero, a matching stored URL skips the STRINGS[8] property.
			if (flowGuard == 0) return;
		}
		newProperties.setProperty(STRINGS[8], STRINGS[14]);
	}
	
	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// T is inferred as RuntimeException at the call site, so no throws clause is needed; the
		// return type lets callers write "throw sneakyThrow(...)".
		throw (T) thrown;
	}
	
	static
	{
		// Holds 29 entries, matching the highest index used, STRINGS[28].
		String[] decoded = new String[29];
		int count = 0;
		// the strings are stored in two blobs of length-prefixed, xor-encoded segments
		String[] blobs = { "", "" };
		char[] firstSegmentLengths = { ' ', 'O' };
		for (int blob = 0; blob < blobs.length; blob++)
		{
			String data = blobs[blob];
			int dataLength = data.length();
			char segmentLength = firstSegmentLengths[blob];
			int position = 0;
			for (;;)
			{
				char[] chars = data.substring(position, position + segmentLength).toCharArray();
				int index = 0;
				do
				{
					int key;
					// The key cycles every seven characters and restarts at index 0 for each
					// segment.
					switch (index % 7) {
					case 0:
						key = 75;
						break;
					case 1:
						key = 111;
						break;
					case 2:
						key = 39;
						break;
					case 3:
						key = 77;
						break;
					case 4:
						key = 41;
						break;
					case 5:
						key = 94;
						break;
					default:
						key = 114;
						break;
					}
					chars[index] = (char) (chars[index] ^ key);
					index++;
				}
				while (index < chars.length);
				decoded[count++] = new String(chars).intern();
				position += segmentLength;
				if (position >= dataLength) break;
				// After the first segment, each segment's length is stored as the single character
				// just before it.
				segmentLength = data.charAt(position);
				position++;
			}
		}
		STRINGS = decoded;
	}
}
