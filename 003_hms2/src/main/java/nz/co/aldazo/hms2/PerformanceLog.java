package nz.co.aldazo.hms2;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import nz.co.aldazo.hms2.exception.FileLockedException;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;

public final class PerformanceLog extends LogEventBaseHandler {
  public static final String SERVER_NAME_GCS = "";
  public static final String SERVER_NAME_FDS = "";
  public static final String SERVER_NAME_GRA = "";
  
  public static final String SERVER_NAME_GPS = "GPS";
  public static final String SERVER_NAME_JMS = "JMS_SERVER";
  public static final String SERVER_NAME_WS = "WS_SERVER";

  public static final String SERVER_NAME_HTTPRS = "";

  public static final String SEND_WS_MESSAGE_ACTION = "sendSOAPMessage";
  public static final String SEND_JMS_MESSAGE_ACTION = "sendJMSMessage";
  public static final String RECEIVE_JMS_MESSAGE_ACTION = "receiveJMSMessage";
  public static final String COMMIT_JMS_MESSAGE_ACTION = "commitJMSMessage";
  public static final String COMMIT_SEND_JMS_MESSAGE_ACTION = "commitSendJMSMessage";
  public static final String COMMIT_RECEIVE_JMS_MESSAGE_ACTION = "commitReceiveJMSMessage";
  public static final String CONNECT_JMS_SERVER_ACTION = "connectJMSServer";
  public static final String CONNECT_SERVERS_ACTION = "connectServers";
  public static final String DISCONNECT_SERVERS_ACTION = "disconnectServers";

  public static final String RESPONSE_CODE_OK = "";
  
  private static final String label;

  public static final String LOG_MESSAGE_FILENAME = "performanceLog";

  public static final DateFormat dateFormat;

  private boolean logEnabled;
  private boolean processingEnabled;

  private Log sessionLog;
  private Log persistentLog;
    
  private static final PerformanceLog instance;

  private static final String stringTable[];

  static {
    // Builds the string table from its encoded chunks
    String[] table = new String[14];
    int count = decodeStrings(table, 0, "", '\u001c', 33);
    decodeStrings(table, count, "", '\u0014', 70);
    stringTable = table;
    label = stringTable[7];
    dateFormat = new SimpleDateFormat(stringTable[10]);
    instance = new PerformanceLog();
  }

  /**
   * Decodes the length-prefixed chunks of an encoded string into the table,
   * returning the next free index.
   */
  private static int decodeStrings(String[] table, int index, String encoded, int firstLength, int seed) {
    final int[] keys = {125, 127, 115, 127, 58, 120, 96};
    int length = encoded.length();
    int chunkLength = firstLength;
    int pos = -1;
    while (true) {
      pos++;
      char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
      for (int j = 0; j < chars.length; j++) {
        chars[j] = (char) (chars[j] ^ (seed ^ keys[j % 7]));
      }
      table[index++] = new String(chars).intern();
      pos += chunkLength;
      if (pos >= length) {
        return index;
      }
      chunkLength = encoded.charAt(pos);
    }
  }
  
  public static PerformanceLog getInstance() {
    return instance;
  }

  private PerformanceLog() {
    loadSettings(true);

    initSessionPerformanceLog();

    SystemProfile.addSystemProfileListener(new SystemProfileListener() {
      public void onProfileChanged(ProfileEvent e) {
        loadSettings(false);
      }

      public void onUserProfileAdded(SystemProfileEvent e) {
      }

      public void onUserProfileRemoved(SystemProfileEvent e) {
      }
    });
  }

  private void loadSettings(boolean forceDefaultLoggingPath) {
	String[] stringTable = PerformanceLog.stringTable;
    this.version = SystemProfile.getProfileSetting(stringTable[9]);
    
    this.logEnabled = Utils.getBooleanValue( 
        SystemProfile.getProfileSetting(stringTable[4]), false);

    this.processingEnabled = Utils.getBooleanValue( 
        SystemProfile.getProfileSetting(stringTable[12]), false);

    String perfLogFile = SystemProfile.getProfileSetting(stringTable[11]);
    if (perfLogFile == null && forceDefaultLoggingPath) {
      if (this.logEnabled) {
        perfLogFile = stringTable[5];
      }
    }

    if (perfLogFile != null) {
      this.persistentLog = Log.createLog(perfLogFile);

      stringTable = PerformanceLog.stringTable;
      int maxBackupFileLength = Utils.getIntValue(
          SystemProfile.getProfileSetting(stringTable[8]), 2000000);

      int maxBackupFileCount = Utils.getIntValue(
          SystemProfile.getProfileSetting(stringTable[0]), 5);
      this.persistentLog.setBackup(new Log.SizeBackup(
          maxBackupFileLength, maxBackupFileCount));
      this.persistentLog.setLogDirection(Log.Direction.DOWN);
      this.persistentLog.setDateFormat(Log.DEFAULT_INLINE_DATE_FORMAT);
    }
  }

  /** 
   * Logs the message to the session performance log.
   */
  private void logMessage(String logMessage) {
    logMessageWithError(logMessage, null);
  }

  /** 
   * Logs the message to the session performance log.
   * @param error An error to log as part of the log message, can be null.
   */
  private void logMessageWithError(String logMessage, Throwable error) {
    if (!isLogEnabled()) {
      return;
    }
    try {
      this.sessionLog.log(logMessage, error);
    } catch (Throwable e) {
    }
  }

  /**
   * Logs a message to convey the time taken to send a message to the server,
   * process it, and receive the response back.
   * @param serverName Server name, for instance GCS, etc.
   * @param destinationName Destination of the message.
   * @param action Action being processed, for instance addUserInfo, deliverMessage, etc.
   * @param sendTime Time that the message was sent.
   * @param receiveTime Time that the message was received.
   * @param responseCode Processing result returned by server. Can be RESPONSE_CODE_OK
   *  if successful, otherwise other return code describing the reason for failure.
   */
  public void logServerResponseTime(String serverName, String destinationName, 
      String action, Date sendTime, Date receiveTime, String responseCode) {
    if (!isLogEnabled()) {
      return;
    }
    action = stripPackageName(action);
    String logMessage = composeLogMessage(serverName, destinationName, action, sendTime, receiveTime, responseCode).toString();
    logMessage(logMessage);
  }

  /**
   * Composes the log message string which is sent off to the log.
   * @param serverName Server name, for instance GCS, etc.
   * @param destinationName Destination of the message.
   * @param action Action being processed, for instance addUserInfo, deliverMessage, etc.
   * @param sendTime Time that the message was sent.
   * @param receiveTime Time that the message was received.
   * @param responseCode Processing result returned by server. Can be RESPONSE_CODE_OK
   *  if successful, otherwise other return code describing the reason for failure.
   */
  public static StringBuffer composeLogMessage(String serverName, String destinationName, 
      String action, Date sendTime, Date receiveTime, String responseCode) {
    String sTime;
    String rTime;
    synchronized (dateFormat) {
      sTime = dateFormat.format(sendTime);
      rTime = dateFormat.format(receiveTime);
    }
    StringBuffer logMessage = new StringBuffer(); 
    logMessage.append(serverName).append("," + destinationName).append(",");
    logMessage.append(action).append(",").append(sTime).append(",").append(rTime).append(",");
    logMessage.append(receiveTime.getTime()-sendTime.getTime());
    logMessage.append(",").append(responseCode);
    return logMessage;
  }
  
  private static String stripPackageName(String qualifiedClassName) {
    int lastDotPos = qualifiedClassName.lastIndexOf('.');
    if (lastDotPos != -1) {
      return qualifiedClassName.substring(lastDotPos + 1);                      
    }
    return qualifiedClassName;
  }

  public void processLogMessages() {
    if (!this.processingEnabled) {
      return;
    }

    String[] stringTable = PerformanceLog.stringTable;
    processLogEventMessages(stringTable[13], stringTable[2], 
        MessageSpecManager.getPerformanceLogProcessDirectory());
  }

  protected byte[] readLogFile(File logFile) throws IOException,
          FileLockedException {
    return FileUtils.read(logFile);
  }
  
  public void initSessionPerformanceLog() {
    File sessionPerformanceLog = FileUtils.createTemporaryFile();
    sessionPerformanceLog.deleteOnExit();
    this.sessionLog = Log.createLog(sessionPerformanceLog);
    this.sessionLog.setBackup(new Log.SizeBackup(-1, 1));  // Single level, unlimited size
    this.sessionLog.setLogDirection(Log.Direction.DOWN);
    this.sessionLog.setDateFormat(Log.DEFAULT_INLINE_DATE_FORMAT);
  }

  public boolean isLogEnabled() {
    return this.logEnabled;
  }

  public Log getPersistentLogger() {
    return this.persistentLog;
  }

  public Log getSessionLogger() {
    return this.sessionLog;
  }


  /** 
   * Inserts entries from the session performance log to the permanent log.
   * If processing of the performance log messages is enabled in the system configuration,
   * then the session performance log is also copied to the processing directory.
   * A new session performance log is started afterwards.
   */
  public synchronized void logSession() {
    if (this.sessionLog.getLogFile().length() > 0) {
      this.sessionLog.insertTo(this.persistentLog);
      if (this.processingEnabled) {
        archiveSessionLog();
      }
      initSessionPerformanceLog();
    }
  }

  /**
   * Copies the session performance log to a unique file in the performance log
   * process directory, ready for processing.
   */
  private void archiveSessionLog() {
    File perfMessageFile = null;
    try {
      File archiveDir = FileUtils.getFixedPath(MessageSpecManager.getPerformanceLogProcessDirectory());
      perfMessageFile = FileUtils.createUniqueFile(archiveDir.getAbsoluteFile(), stringTable[6]);        
      this.sessionLog.copyTo(perfMessageFile);
    } catch (Throwable e) {
      Log.getDefaultErrorLog().log(stringTable[1] + version + stringTable[3] 
                                                                          + ((perfMessageFile != null) ? perfMessageFile.getAbsolutePath() : ""), e, false, null, null);

    }
  }

  public void onLog(LogEvent event) {
  }


}
