/*
 * Keeps two logs for a client session: a persistent event log named by a profile setting, and a
 * temporary-file session log that becomes the default event log while the session runs. The
 * constructor configures the persistent log's size backup, direction and date format, then opens
 * the first session log and hands it to the configuration. logSession copies the session log into
 * the persistent log and starts a fresh one, so each call writes one session's entries as a block.
 */
package nz.co.aldazo.hms2.client.standard;

import java.io.File;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.PerformanceLog;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.config.StandardConfiguration;

public class SessionEventLogger
{
	private static final String[] strings;

	private Log eventLog;
	private Log sessionLog;

	/*
	 * Name of the session
	 */
	private String sessionName;

	private StandardConfiguration configuration;

	public SessionEventLogger(String sessionName, StandardConfiguration configuration)
	{
		this.sessionName = sessionName;
		this.configuration = configuration;

		// The persistent log is installed as the default only long enough to be read back into the
		// field; setupSessionEventLog later replaces the default, and the field keeps the
		// persistent log.
		String eventLogName = SystemProfile.getProfileSetting(strings[5]);
		Log eventLog = Log.createLog(eventLogName);
		Log.setDefaultEventLog(eventLog);

		this.eventLog = Log.getDefaultEventLog();
		// 450000 and 1 are the fallback values passed to Utils.getIntValue when the settings do
		// not supply a number.
		int maxLocalLogSize = Utils.getIntValue(SystemProfile.getProfileSetting(strings[6]), 450000);
		int eventLogBackups = Utils.getIntValue(SystemProfile.getProfileSetting(strings[1]), 1);
		this.eventLog.setBackup(new Log.SizeBackup(maxLocalLogSize, eventLogBackups));

		String eventLogOrder = SystemProfile.getProfileSetting(strings[3]);
		// A missing setting, or any value other than strings[4], gives direction UP.
		if (eventLogOrder != null && eventLogOrder.equalsIgnoreCase(strings[4]))
		{
			this.eventLog.setLogDirection(Log.Direction.DOWN);
		}
		else
		{
			this.eventLog.setLogDirection(Log.Direction.UP);
		}
		this.eventLog.setDateFormat(Log.DEFAULT_BLOCK_DATE_FORMAT);

		setupSessionEventLog();
		PerformanceLog.getInstance().initSessionPerformanceLog();

		configuration.setEventLog(sessionLog);
	}

	/**
	 * Destroys any previous session log before creating its replacement on a new temporary file,
	 * which is also deleted on JVM exit.
	 */
	protected void setupSessionEventLog()
	{
		File tempFile = FileUtils.createTemporaryFile();
		tempFile.deleteOnExit();
		if (sessionLog != null)
		{
			sessionLog.destroy(true);
			sessionLog = null;
		}
		sessionLog = Log.createLog(tempFile);
		sessionLog.setBackup(new Log.SizeBackup(-1L, 1));
		sessionLog.setLogDirection(Log.Direction.DOWN);
		sessionLog.setDateFormat(Log.DEFAULT_INLINE_DATE_FORMAT);

		Log.setDefaultEventLog(sessionLog);
	}

	public void logSession()
	{
		try
		{
			// If the insert throws, the remaining steps are skipped, so the old session log stays
			// in place and stays the default.
			sessionLog.insertTo(eventLog);

			setupSessionEventLog();
			// The configuration must be given the new log, because the log it held was destroyed
			// by setupSessionEventLog.
			configuration.setEventLog(sessionLog);

			PerformanceLog.getInstance().logSession();
		}
		catch (Exception ex)
		{
			if (Debug.isDebugMode(this))
			{
				Debug.debug(strings[0], ex);
			}

			Log errorLog = Log.getDefaultErrorLog();
			errorLog.log(strings[2] + sessionName + strings[7], ex);
		}
	}

	Log getSessionLog()
	{
		return sessionLog;
	}

	/**
	 * Fills the class's string table by slicing the encoded data into length-prefixed pieces,
	 * XOR-ing each char with a repeating seven-value key, and then repeating the process over a
	 * second block.
	 */
	static
	{
		String[] decoded = new String[8];
		int offset = 0;
		String data = "";
		int dataLen = data.length();
		char key = '7';
		int keyIdx = -1;
		boolean secondData = false;
		while (true)
		{
			keyIdx++;
			char[] chars = data.substring(keyIdx, keyIdx + key).toCharArray();
			int xorIdx = 0;
			do
			{
				int xorKey;
				switch (xorIdx % 7)
				{
					case 0: xorKey = '`'; break;
					case 1: xorKey = '\017'; break;
					case 2: xorKey = 't'; break;
					case 3: xorKey = 'r'; break;
					case 4: xorKey = 'o'; break;
					case 5: xorKey = '\''; break;
					default: xorKey = 'N'; break;
				}

				chars[xorIdx] ^= xorKey;
				xorIdx++;
			}
			while (xorIdx < chars.length);

			decoded[offset++] = new String(chars).intern();

			keyIdx += key;
			if (keyIdx < dataLen)
			{
				key = data.charAt(keyIdx);
				continue;
			}

			if (secondData)
			{
				break;
			}

			// Continue with the second block of encoded strings
			data = "";
			dataLen = data.length();
			key = '\025';
			keyIdx = -1;
			secondData = true;
		}

		strings = decoded;
	}
}
