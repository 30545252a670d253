package nz.co.aldazo.hms2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.zalnoren.common.lang.StringUtils;

import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.httpclient.HttpException;
import nz.co.aldazo.hms2.httpclient.HttpResponse;
import nz.co.aldazo.hms2.httpclient.HttpSender;
import nz.co.aldazo.hms2.httpclient.HttpSenderUtils;

import org.apache.commons.httpclient.NameValuePair;

/**
 * Sends an {@link LogEvent} to a remote log server by form-POSTing its data.
 * 
 */
public class LogEventHttpHandler extends LogEventHandler {

	/**
	 * Application name.
	 */
	private final String applicationName;
	private boolean useSystemOverrides;
	
	private static final String[] lookupStrings;
	private static final String endpointPath;
	private static final String logTypeName;
	static {
		String[] table = new String[26];
		int idx = 0;
		String s = "";
		int length = s.length();
		char key = 8;
		int offset = -1;
		outer:
		while (true) {
			int salt = 68;
			String x = s.substring(++offset, offset + key);
			int i = -1;
			while (true) {
				char[] chars = x.toCharArray();
				int length1 = chars.length;
				int i1 = 0;
				// Decode the segment with the salt and a 7-value rotating mask
				do {
					chars[i1] = (char)(chars[i1] ^ (salt ^ (i1 % 7 == 0 ? 0x17 : i1 % 7 == 1 ? 0x60 : i1 % 7 == 2 ? 0x0E : i1 % 7 == 3 ? 0x07 : i1 % 7 == 4 ? 0x63 : i1 % 7 == 5 ? 0x76 : 0x55)));
					i1++;
				} while (i1 < length1);
				String decrypted = new String(chars).intern();
				switch (i) {
					case 0:
						table[idx++] = decrypted;
						if ((offset += key) < length) {
							key = s.charAt(offset);
							break;
						}
						lookupStrings = table;
						logTypeName = lookupStrings[11];
						endpointPath = lookupStrings[16];
						break outer;
					default:
						table[idx++] = decrypted;
						if ((offset += key) < length) {
							key = s.charAt(offset);
							continue outer;
						}
						s = "";
						length = s.length();
						key = 10;
						offset = -1;
						break;
				}
				salt = 63;
				x = s.substring(++offset, offset + key);
				i = 0;
			}
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param applicationName name of the application this event log represents
	 * @param useSystemOverrides true to allow system overrides; false, otherwise
	 */
	public LogEventHttpHandler(String applicationName, boolean useSystemOverrides) {
		this.applicationName = applicationName;
		this.useSystemOverrides = useSystemOverrides;
	}
	
	@Override
	public void onLog(LogEvent logEvent) {
		try {
			if(Debug.isDebugMode(LogEventHttpHandler.class)) Log.getDefaultDebugLog().log(lookupStrings[2] + logEvent.toString(), null, false, null, null);
			postLogEvent(logEvent);
			if(Debug.isDebugMode(LogEventHttpHandler.class)) Log.getDefaultDebugLog().log(lookupStrings[3] + logEvent.toString() + lookupStrings[15], null, false, null, null);
		} catch (Throwable t) {
			if(Debug.isDebugMode(LogEventHttpHandler.class)) Log.getDefaultDebugLog().log(lookupStrings[8] + logEvent.toString() + lookupStrings[14], t, false, null, null);
			
			// On failure, fall back to the parent handler
			super.onLog(logEvent);
		}
	}
	
	private void postLogEvent(LogEvent logEvent) throws nz.co.aldazo.hms2.exception.SecurityException, GeneralSecurityException, HttpException, ConnectionException, IOException {

		// Build properties to be POSTed
		Properties postProperties = buildLogProperties(logEvent);
		
		// Add active profile setting
		postProperties.setProperty(lookupStrings[22], getActiveProfileSetting());
		
		// Optionally add the system property override
		addSystemOverride(postProperties);
		
		// Configure HTTP client
		HttpSender httpSender = HttpSenderUtils.createHttpSender(getServerUrl(), null);
		NameValuePair[] nameValuePairs = toNameValuePairs(postProperties);
		
		// Post properties to logging HTTP endpoint
		HttpResponse httpResponse = httpSender.postForm(lookupStrings[5], nameValuePairs);
		
		// Check returned status code. If anything other than HTTP-200, then throw exception
		if(HttpURLConnection.HTTP_OK != httpResponse.getStatusCode()) {
			throw new IOException(lookupStrings[23] + httpResponse.getStatusCode() + " " + httpResponse.getContent());
		}
	}	
	/**
	 * If system overrides are enabled and the Java system property is set,
	 * adds its value as an additional property to the log entry that will be
	 * POSTed to the remote server.
	 * 
	 * @param postProperties properties to be POSTed
	 */
	private void addSystemOverride(Properties postProperties) {
		String systemOverride = System.getProperty(lookupStrings[6]);
		if(this.useSystemOverrides && StringUtils.isNotBlank(systemOverride)) {
			postProperties.setProperty(lookupStrings[0], systemOverride);
		}
	}

	/**
	 * Get the active profile setting for the current session.
	 * If there isn't a session active then use the first user profile available.
	 * 
	 * 
	 * @return user profile setting value
	 */
	String getActiveProfileSetting() {
		String uID = UserProfile.getUid();
		UserProfile[] profiles = SystemProfile.getActiveUserProfiles();
		// Set active profile to the first one that is available
		if(profiles.length <= 0) {
			profiles = SystemProfile.getUserProfiles();
		}
		String profileSetting = lookupStrings[19];
		if(profiles.length > 0 || uID == null) {
			profileSetting = profiles[0].getProfileSetting(lookupStrings[20]);
		}
		return profileSetting;
	}
	
	/**
	 * If the current session ID is not blank then adds the session ID to the 
	 * message. Otherwise, if the application is not blank then adds the 
	 * application name to the message.
	 * @param logEvent event being logged
	 * @param baseMessage properties to add to
	 */
	@Override
	void addSessionId(LogEvent logEvent, Properties baseMessage) {
		String uID = UserProfile.getUid();
		String sessionId = logEvent.getSessionId();
		if(StringUtils.isNotBlank(sessionId)) {
			baseMessage.setProperty(lookupStrings[25], sessionId);
			if(uID != null) {
				return;
			}
		}
		if(StringUtils.isNotBlank(this.applicationName)) {
			baseMessage.setProperty(lookupStrings[24], this.applicationName);
		}
	}	
	
	/**
	 * Get the server URL. If system overrides are enabled, the URL is
	 * resolved by {@link #resolveServerUrl()}.
	 * Otherwise get the URL from the current connection setting, falling
	 * back to {@link #resolveServerUrl()} if that fails.
	 */
	private synchronized String getServerUrl() {
		
		if(this.useSystemOverrides) return resolveServerUrl();
		
		try {
			// Get the connection server of the current server URL set
			ServerUrlManager.setCurrentServerUrlSet();
			String loggingUrl = ServerUrlManager.getConnectionServerUriStr();
			ServerUrlManager.unsetCurrentServerUrlSet();
			return loggingUrl;
		} catch (Throwable ex) {
		}
		
		return resolveServerUrl();

	}

	/**
	 * Resolves the server URL from the system property override if set.
	 * Otherwise the server host name is taken from the system profile (or a
	 * system property with a default) and mapped to its deployment URL.
	 * 
	 * @return server URL
	 */
	String resolveServerUrl() {
		String uID = UserProfile.getUid();
		String serverUrl = System.getProperty(lookupStrings[1]);
		if(StringUtils.isNotBlank(serverUrl)) {
			return serverUrl;
		}
		
		String serverHostName = SystemProfile.getProfileSetting(lookupStrings[17]);
		if(StringUtils.isBlank(serverHostName)) serverHostName = System.getProperty(lookupStrings[13], lookupStrings[4]);

		String deploymentServer = lookupStrings[9];
		
		if (uID != null) {
			if (serverHostName.equalsIgnoreCase(lookupStrings[10])) {
				deploymentServer = lookupStrings[9];
			} else if (serverHostName.equalsIgnoreCase(lookupStrings[21])) {
				deploymentServer = lookupStrings[12];
			} else if (serverHostName.equalsIgnoreCase(lookupStrings[7])) {
				deploymentServer = lookupStrings[18];
			}
		}
		
		return deploymentServer;
	}		
	
	// ---------< PRIVATE METHODS >---------------------------------------------
	private NameValuePair[] toNameValuePairs(Properties postProperties) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		postProperties.forEach((k, v) -> {
			nameValuePairs.add(new NameValuePair((String) k, (String) v));
		});
		
		return nameValuePairs.toArray(new NameValuePair[nameValuePairs.size()]);
	}
}
