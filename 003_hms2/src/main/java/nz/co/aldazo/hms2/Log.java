package nz.co.aldazo.hms2;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import nz.co.aldazo.hms2.exception.HMSException;
import nz.co.aldazo.hms2.exception.UnableToRenameException;

public final class Log {
	
	public static final class Direction {
		private final String label;
		public static final Direction UP;
		public static final Direction DOWN;
		private static final String[] strings;
		
		// Decodes the obfuscated string table.
		static {
			String[] decoded = new String[3];
			int count = 0;
			String encoded = "";
			int encodedLength = "".length();
			char chunkLength = '\u0002';
			int position = -1;
			int key = 23;
			while (true) {
				position++;
				char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
				int index = 0;
				do {
					int mask;
					switch (index % 7) {
						case 0:
							mask = 64;
							break;
						case 1:
							mask = 64;
							break;
						case 2:
							mask = 27;
							break;
						case 3:
							mask = 70;
							break;
						case 4:
							mask = 6;
							break;
						case 5:
							mask = 67;
							break;
						default:
							mask = 41;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				} while (index < chars.length);
				decoded[count++] = new String(chars).intern();
				if ((position += chunkLength) >= encodedLength) {
					break;
				}
				chunkLength = encoded.charAt(position);
			}
			strings = decoded;
			UP = new Direction(strings[0]);
			DOWN = new Direction(strings[1]);
		}
		
		private Direction(String label) {
			this.label = label;
		}
		
		public static Direction valueOf(String label) {
			if (UP.label.equalsIgnoreCase(label)) {
				return UP;
			} else if (DOWN.label.equalsIgnoreCase(label)) {
				return DOWN;
			}
			
			throw new IllegalArgumentException(strings[2] + label);
		}
		
		@Override
		public String toString() {
			return this.label;
		}
		
		@Override
		public boolean equals(Object o) {
			if (o == null || !(o instanceof Direction)) {
				return false;
			}
			
			Direction d = (Direction) o;
			return this.label.equalsIgnoreCase(d.label);
		}
	}
	
	public static interface Backup {
		public abstract File backup(File f) throws IOException;
	}
	
	public static class SizeBackup implements Backup {
		private final long sizeLimit;
		private final int maxBackups;
		private static final String[] strings;
		
		// Decodes the obfuscated string table.
		static {
			String[] decoded = new String[4];
			int count = 0;
			String encoded = "";
			int encodedLength = "".length();
			char chunkLength = '\u0004';
			int position = -1;
			int key = 64;
			boolean lastPart = false;
			while (true) {
				position++;
				char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
				int index = 0;
				do {
					int mask;
					switch (index % 7) {
						case 0:
							mask = 72;
							break;
						case 1:
							mask = 78;
							break;
						case 2:
							mask = 59;
							break;
						case 3:
							mask = 85;
							break;
						case 4:
							mask = 28;
							break;
						case 5:
							mask = 107;
							break;
						default:
							mask = 118;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				} while (index < chars.length);
				decoded[count++] = new String(chars).intern();
				if ((position += chunkLength) < encodedLength) {
					chunkLength = encoded.charAt(position);
					continue;
				}
				if (lastPart) {
					break;
				}
				encoded = "";
				encodedLength = "".length();
				chunkLength = '\u0005';
				position = -1;
				key = 79;
				lastPart = true;
			}
			strings = decoded;
		}
		
		public SizeBackup(long sizeLimit, int maxBackups) {
			this.sizeLimit = sizeLimit;
			this.maxBackups = maxBackups;
		}
		
		@Override
		public boolean equals(Object o) {
			if (o == null || !(o instanceof SizeBackup)) {
				return false;
			}
			
			SizeBackup sb = (SizeBackup) o;
			return this.sizeLimit == sb.sizeLimit && this.maxBackups == sb.maxBackups;
		}
		
		@Override
		public File backup(final File f) throws IOException {
			String marker = UserProfile.getMarker();
			
			if (this.sizeLimit < 1 || f.length() < this.sizeLimit) {
				return f;
			}

			final File parent = f.getParentFile();
			final String name = f.getName();

			int i = 0;
			File backupFile = null;
			do {
				backupFile = FileUtils.getFixedPath(parent, name + strings[0] + (++i));
			} while (backupFile.exists() && (i < this.maxBackups || this.maxBackups < 1));

			if (backupFile.exists()) {
				backupFile.delete();
			}

			i--;
			// Shift the existing numbered backups up by one.
			for (; i > 0; i--) {
				final File oldFile = FileUtils.getFixedPath(parent, name + strings[0] + i);
				final File newFile = FileUtils.getFixedPath(parent, name + strings[0] + (i + 1));
				oldFile.renameTo(newFile);
				
				if (marker == null) {
					break;
				}
			}
			
			if (!f.renameTo(FileUtils.getFixedPath(parent, name + strings[2]))) {
				throw new IOException(strings[1] + f.getAbsolutePath());
			}
			
			backupFile = FileUtils.getFixedPath(parent, name);
			backupFile.createNewFile();
			return backupFile;
		}
	}
	
	public static class DirectoryBackup implements Backup {
		private final long sizeLimit;
		private final int maxBackups;
		private final File directory;
		private static final String[] strings;
		
		// Decodes the obfuscated string table.
		static {
			String[] decoded = new String[3];
			int count = 0;
			String encoded = "";
			int encodedLength = "".length();
			char chunkLength = '\u0004';
			int position = -1;
			int key = 124;
			while (true) {
				position++;
				char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
				int index = 0;
				do {
					int mask;
					switch (index % 7) {
						case 0:
							mask = 57;
							break;
						case 1:
							mask = 101;
							break;
						case 2:
							mask = 125;
							break;
						case 3:
							mask = 25;
							break;
						case 4:
							mask = 72;
							break;
						case 5:
							mask = 70;
							break;
						default:
							mask = 99;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				} while (index < chars.length);
				decoded[count++] = new String(chars).intern();
				if ((position += chunkLength) >= encodedLength) {
					break;
				}
				chunkLength = encoded.charAt(position);
			}
			strings = decoded;
		}
		
		/**
		 * WARNING: You need to ensure that the base directory exists,
		 * otherwise this class will be broken.
		 */
		public DirectoryBackup(String directory, long sizeLimit, int maxBackups) {
			this.directory = FileUtils.getFixedPath(directory);
			this.sizeLimit = sizeLimit;
			this.maxBackups = maxBackups;
		}
		
		@Override
		public File backup(final File f) throws IOException {
			if (this.sizeLimit < 1 || f.length() < this.sizeLimit) {
				return f;
			}

			final File parent = f.getParentFile();
			final String name = f.getName();

			int i = 0;
			File backupFile = null;
			do {
				backupFile = FileUtils.getFixedPath(this.directory, name + strings[0] + (++i));
			} while (backupFile.exists() && (i < this.maxBackups || this.maxBackups < 1));

			if (backupFile.exists()) {
				backupFile.delete();
			}
			
			if (!f.renameTo(FileUtils.getFixedPath(this.directory, name + strings[2] + i))) {
				throw new IOException(strings[1] + f.getAbsolutePath());
			}
			
			backupFile = FileUtils.getFixedPath(parent, name);
			backupFile.createNewFile();
			return backupFile;
		}
	}
	public static final DateFormat DEFAULT_INLINE_DATE_FORMAT;
	public static final DateFormat DEFAULT_BLOCK_DATE_FORMAT;
	public static final Backup DEFAULT_BACKUP;
	public static final Backup DEBUG_DEFAULT_BACKUP;
	public static final String NEWLINE;
	
	private File file;
	private Direction direction;
	private DateFormat dateFormat;
	private Backup backup;
	private EventListenerList listeners;
	private static Map<String, Log> logsByPath = new HashMap<String, Log>();
	private static Log defaultAuditLog;
	private static Log defaultDebugLog;
	private static Log defaultErrorLog;
	private static Log defaultEventLog;
	private static Log defaultUpdateLog;
	private static Log defaultUpdateErrorLog;
	private String type = strings[4];
	private static final String eventTypeText;
	private static final String auditTypeText;
	private static final String updateTypeText;
	private static final String errorTypeText;
	private static final String debugTypeText;
	private static final String typeLabelText;
	private static final String[] strings;
	
	private Log(File file) throws IOException {
		this.file = file;
		this.file.getParentFile().mkdirs();
		this.file.createNewFile();
		this.direction = Direction.DOWN;
		this.dateFormat = Log.DEFAULT_BLOCK_DATE_FORMAT;
		this.backup = Log.DEFAULT_BACKUP;
		this.listeners = new EventListenerList();
	}
	
	/**
	 * Use this to create and register the default logs.
	 * 
	 */
	public static void configure(Properties properties) {
		String sep = properties.getProperty(strings[9]);
		Log.setDefaultAuditLog(Log.createLog(sep));
		
		String dmlString = UserProfile.getMarker();
		
		sep = properties.getProperty(strings[21]);
		Log.setDefaultErrorLog(Log.createLog(sep));
		
		sep = properties.getProperty(strings[7]);
		Log.setDefaultEventLog(Log.createLog(sep));
		
		sep = properties.getProperty(strings[8]);
		Log.setDefaultDebugLog(Log.createLog(sep));
		
		Log l = Log.getDefaultAuditLog();
		l.setLogDirection(Log.Direction.DOWN);
		l.setDateFormat(Log.DEFAULT_INLINE_DATE_FORMAT);
		int maxSize = PropertiesUtils.getIntProperty(properties, strings[24], 1000000);
		l.setBackup(new Log.SizeBackup(maxSize, 10));
		
		l = getDefaultErrorLog();
		l.setLogDirection(Log.Direction.DOWN);
		l.setDateFormat(Log.DEFAULT_BLOCK_DATE_FORMAT);
		maxSize = PropertiesUtils.getIntProperty(properties, strings[10], 1000000);
		l.setBackup(new Log.SizeBackup(maxSize, 10));
		
		l = getDefaultEventLog();
		l.setLogDirection(Log.Direction.DOWN);
		l.setDateFormat(Log.DEFAULT_INLINE_DATE_FORMAT);
		maxSize = PropertiesUtils.getIntProperty(properties, strings[6], 1000000);
		l.setBackup(new Log.SizeBackup(maxSize, 10));
		
		l = getDefaultDebugLog();
		l.setLogDirection(Log.Direction.DOWN);
		l.setDateFormat(Log.DEFAULT_INLINE_DATE_FORMAT);
		maxSize = PropertiesUtils.getIntProperty(properties, strings[2], 1000000);
		l.setBackup(new Log.SizeBackup(maxSize, 10));
		
		if (HMSException.computeCode() == 0) {
			UserProfile.setMarker("");
		}
	}

	/**
	 * Will create a log for a log path or return the existing log. If logPath
	 * is null then a null will be returned.
	 * 
	 * @param filePath
	 *            The filePath of the log
	 * 
	 * @return The Log for that file path or null if the file could not be
	 *         created.
	 */
	public static Log createLog(String filePath) {
		if (filePath == null) {
			return null;
		}

		return Log.createLog(FileUtils.getFixedPath(filePath));
	}
	
	/**
	 * Will create a log for a log path or return the existing log. If logPath
	 * is null then a null will be returned.
	 * 
	 * @param logFile
	 *            The filePath of the log
	 * 
	 * @return The Log for that file path or null if the file could not be
	 *         created.
	 */
	public static Log createLog(File logFile) {
		if (logFile == null) {
			return null;
		}

		logFile = logFile.getAbsoluteFile();

		synchronized (logsByPath) {
			final String abPath = logFile.getAbsolutePath();
			Log log = logsByPath.get(abPath);
			
			if (log == null) {
				try {
					log = new Log(logFile);
					logsByPath.put(abPath, log);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			return log;
		}
	}

	public static Log createLog(File file, String type) {
		Log log = Log.createLog(file);
		log.type = type;
		return log;
	}
	
	public static void setDefaultAuditLog(Log log) {
		if (log != null) {
			defaultAuditLog = log;
		}
	}

	public static Log getDefaultAuditLog() {
		if (defaultAuditLog == null) {
			defaultAuditLog = Log.createLog(strings[26]);

			if (defaultAuditLog == null) {
				return null;
			}

			defaultAuditLog.setLogDirection(Log.Direction.DOWN);
			defaultAuditLog.setDateFormat(Log.DEFAULT_INLINE_DATE_FORMAT);
			defaultAuditLog.setBackup(Log.DEFAULT_BACKUP);
		}

		return defaultAuditLog;
	}
	
	public static void setDefaultDebugLog(Log log) {
		if (log != null) {
			defaultDebugLog = log;
		}
	}

	public static Log getDefaultDebugLog() {
		if (defaultDebugLog == null) {
			defaultDebugLog = Log.createLog(strings[13]);

			if (defaultDebugLog == null) {
				return null;
			}

			defaultDebugLog.setLogDirection(Log.Direction.DOWN);
			defaultDebugLog.setDateFormat(Log.DEFAULT_BLOCK_DATE_FORMAT);
			defaultDebugLog.setBackup(Log.DEBUG_DEFAULT_BACKUP);
		}

		return defaultDebugLog;
	}

	public static void setDefaultErrorLog(Log log) {
		if (log != null) {
			defaultErrorLog = log;
		}
	}

	@Deprecated
	public static Log getDefaultErrorLog() {
		if (defaultErrorLog == null) {
			defaultErrorLog = Log.createLog(strings[19]);

			if (defaultErrorLog == null) {
				return null;
			}

			defaultErrorLog.setLogDirection(Log.Direction.DOWN);
			defaultErrorLog.setDateFormat(Log.DEFAULT_BLOCK_DATE_FORMAT);
			defaultErrorLog.setBackup(Log.DEFAULT_BACKUP);
		}

		return defaultErrorLog;
	}

	public static void setDefaultUpdateLog(Log log) {
		if (log != null) {
			defaultUpdateLog = log;
		}
	}

	public static Log getDefaultUpdateLog() {
		if (defaultUpdateLog == null) {
			defaultUpdateLog = Log.createLog(strings[23]);

			if (defaultUpdateLog == null) {
				return null;
			}

			defaultUpdateLog.setLogDirection(Log.Direction.DOWN);
			defaultUpdateLog.setDateFormat(Log.DEFAULT_BLOCK_DATE_FORMAT);
			defaultUpdateLog.setBackup(Log.DEFAULT_BACKUP);
		}

		return defaultUpdateLog;
	}

	public static void setDefaultUpdateErrorLog(Log log) {
		if (log != null) {
			defaultUpdateErrorLog = log;
		}
	}

	public static Log getDefaultUpdateErrorLog() {
		if (defaultUpdateErrorLog == null) {
			defaultUpdateErrorLog = Log.createLog(strings[16]);

			if (defaultUpdateErrorLog == null) {
				return null;
			}

			defaultUpdateErrorLog.setLogDirection(Log.Direction.DOWN);
			defaultUpdateErrorLog.setDateFormat(Log.DEFAULT_BLOCK_DATE_FORMAT);
			defaultUpdateErrorLog.setBackup(Log.DEFAULT_BACKUP);
		}

		return defaultUpdateErrorLog;
	}

	public static void setDefaultEventLog(Log log) {
		if (log != null) {
			defaultEventLog = log;
		}
	}

	@Deprecated
	public static Log getDefaultEventLog() {
		if (defaultEventLog == null) {
			defaultEventLog = Log.createLog(strings[22]);

			if (defaultEventLog == null) {
				return null;
			}

			defaultEventLog.setLogDirection(Log.Direction.DOWN);
			defaultEventLog.setDateFormat(Log.DEFAULT_BLOCK_DATE_FORMAT);
			defaultEventLog.setBackup(Log.DEFAULT_BACKUP);
		}

		return defaultEventLog;
	}

	public void setLogDirection(Direction d) {
		if (d != null) {
			this.direction = d;
		}
	}

	public Direction getLogDirection() {
		return this.direction;
	}

	public void setDateFormat(DateFormat dateFormat) {
		if (dateFormat != null) {
			this.dateFormat = dateFormat;
		}
	}

	public DateFormat getDateFormat() {
		return this.dateFormat;
	}

	public void setBackup(Backup backup) {
		if (backup != null) {
			this.backup = backup;
		}
	}
	
	public Backup getBackup() {
		return this.backup;
	}

	protected synchronized File getLogFile() {
		return this.file;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof Log)) {
			return false;
		}
		
		Log l = (Log) o;
		return this.backup.equals(l.backup) && this.file.equals(l.file) && this.direction.equals(l.direction);
	}
	
	public synchronized boolean log(String toLog, boolean fireEvent, String application, String dml) {
		if (toLog == null) {
			return false;
		}
		
		if (fireEvent) {
			EventListener el[] = this.listeners.getEventListeners();
	
			if (el.length > 0) {
				final LogEvent e = new LogEvent(this, System.getProperty(strings[25]), toLog, null, application, dml);
				
				for (EventListener l : el) {
					((LogEventListener) l).onLog(e);
				}
			}
		}

		return this.log(new StringReader(toLog));
	}
	
	public synchronized boolean log(String toLog) {
		return this.log(toLog, true, null, null);
	}
	
	public synchronized boolean log(String toLog, String application, String dml) {
		return this.log(toLog, true, application, dml);
	}
	
	public void addLogEventListener(LogEventListener listener) {
		this.listeners.addListener(listener);
	}
	
	public void removeLogEventListener(LogEventListener listener) {
		this.listeners.removeListener(listener);
	}
	
	/**
	 * This will attempt to log the message and throwable.
	 */
	public synchronized boolean log(String message, Throwable throwable, boolean fireEvent, String application, String dml) {
		if (message == null && throwable == null) {
			return false;
		}
		
		if (fireEvent) {
			EventListener el[] = this.listeners.getEventListeners();
	
			if (el.length > 0) {
				final LogEvent e = new LogEvent(this, System.getProperty(strings[17]), message, throwable, application, dml);
				for (EventListener l : el) {
					((LogEventListener) l).onLog(e);
				}
			}
		}
		
		final CharArrayWriter writer = new CharArrayWriter();
		final PrintWriter pWriter = new PrintWriter(writer);

		if (message != null) {
			pWriter.println(message);
		}

		if (throwable != null) {
			// Print the message of each throwable in the cause chain.
			{
				int i = 0;
				Throwable t = throwable;
				while (t != null && t.getMessage() != null) {
					pWriter.println("" + i + strings[12] + t.getMessage());
					t = t.getCause();
					i++;
				}
			}
			
			throwable.printStackTrace(pWriter);
		}

		writer.close();
		pWriter.close();

		return this.log(new CharArrayReader(writer.toCharArray()));
	}
	
	public synchronized boolean log(String message, Throwable throwable) {
		return this.log(message, throwable, true, null, null);
	}
	
	public synchronized boolean log(String message, Throwable throwable, String application, String dml) {
		return this.log(message, throwable, true, application, dml);
	}
	
	/**
	 * This will attempt to log everything in the reader.
	 * 
	 * @param reader The reader to read from (this will neither open nor close the reader for you!)
	 * @return FALSE if the log file could not be backed up or written.
	 */
	public synchronized boolean log(Reader reader) {
		if (reader == null) {
			return false;
		}
		
		try {
			Throwable exception = null;
			this.file = this.backup.backup(this.file);

			if (this.direction == Direction.DOWN) {
				PrintWriter writer = new PrintWriter(new FileWriter(this.file.getAbsolutePath(), true));
				synchronized (this.dateFormat) { writer.print(this.dateFormat.format(new Date())); } // the format is shared by logs
				FileUtils.transfer(reader, writer);
				writer.println();
				writer.close();
			} else {
				File temp = FileUtils.createUniqueFile(this.file.getParentFile(), null);
				PrintWriter writer = new PrintWriter(new FileWriter(temp));
				synchronized (this.dateFormat) { writer.print(this.dateFormat.format(new Date())); } // the format is shared by logs
				FileUtils.transfer(reader, writer);
				writer.println();

				{
					Reader oldReader = new FileReader(this.file);
					try {
						FileUtils.transfer(oldReader, writer);
					} finally {
						try {
							oldReader.close();
						} catch (IOException ioe) { }
					}
				}
				
				writer.close();
				
				File tempOriginalFile = FileUtils.getFixedPath(this.file.getAbsolutePath());
				File oldFile = FileUtils.createUniqueFile(this.file.getParentFile(), null); //Move the old file aside until the new one is in place.
				FileUtils.rename(this.file, oldFile);

				try {
					FileUtils.rename(temp, tempOriginalFile);
					FileUtils.delete(oldFile);
				} catch (UnableToRenameException e) {
					exception = e;
					oldFile.renameTo(tempOriginalFile);
				}
			}
				
			if (exception != null) {
				throw exception;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	public void destroy(boolean delete) {
		final String abPath = this.file.getAbsolutePath();
		
		synchronized (logsByPath) {
			logsByPath.remove(abPath);
		}
		
		if (delete) {
			this.file.delete();
		}

		this.backup = null;
		this.listeners.clear();
		this.listeners = null;
		this.file = null;
		this.direction = null;
		this.dateFormat = null;
	}

	/**
	 * Will copy the log file to the specified file. Will close the file streams
	 * accordingly, so that the content is correct.
	 * 
	 * @param newFile
	 *            The file to copy the log file to.
	 */
	public synchronized boolean copyTo(final File newFile)  {
		Reader logRead = null;
		Writer fileWrite = null;

		try {
			logRead = new FileReader(this.file);
			fileWrite = new FileWriter(newFile);

			FileUtils.transfer(logRead, fileWrite);
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (logRead != null) {
					logRead.close();
				}
			} catch (IOException e) {
			}

			try {
				if (fileWrite != null) {
					fileWrite.close();
				}
			} catch (IOException e) {
			}
		}
		
		return true;
	}
	
	/**
	 * Will read this log's contents and put it onto another log.
	 * 
	 * @param newLog
	 *            The log to put the content into.
	 */
	public synchronized boolean insertTo(final Log newLog) {
		try {
			Reader logRead = new FileReader(this.file);
			newLog.log(logRead);
			logRead.close();
			
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public String getType() {
		return this.type;
	}
	
	// Decodes the obfuscated string table.
	static {
		String[] decoded = new String[27];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0014';
		int position = -1;
		int key = 31;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 110;
						break;
					case 1:
						mask = 80;
						break;
					case 2:
						mask = 107;
						break;
					case 3:
						mask = 92;
						break;
					case 4:
						mask = 8;
						break;
					case 5:
						mask = 117;
						break;
					default:
						mask = 35;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\u0012';
			position = -1;
			key = 117;
			lastPart = true;
		}
		strings = decoded;
		debugTypeText = strings[18];
		eventTypeText = strings[15];
		typeLabelText = strings[14];
		errorTypeText = strings[3];
		auditTypeText = strings[1];
		updateTypeText = strings[20];
		DEFAULT_INLINE_DATE_FORMAT = new SimpleDateFormat(strings[0]);
		DEFAULT_BLOCK_DATE_FORMAT = new SimpleDateFormat(strings[11]);
		DEFAULT_BACKUP = new SizeBackup(100000L, 1);
		DEBUG_DEFAULT_BACKUP = new SizeBackup(800000L, 1);
		NEWLINE = System.getProperty(strings[5]);
	}
}
