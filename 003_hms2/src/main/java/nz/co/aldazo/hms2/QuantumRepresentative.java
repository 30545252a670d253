package nz.co.aldazo.hms2;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * This is the base representative of HMSONLINE on the quantum server. This class describes
 * hmsonline's home directory, the log directory, and other common facts about
 * hmsonline on the server.
 */
public class QuantumRepresentative {
  public static final String BASE_DIR_NAME = "hmsonline";
  public static final String CATALINA_DIR = "catalina";
  
  public static final String DEFAULT_DOWNLOAD_CONTEXT_PATH = "download";
  public static final String DEFAULT_UPLOAD_LOGIN_PATH = "uploadLogin";
  public static final String DEFAULT_DOWNLOAD_COMMITTER_PATH = "commitDownload";

  public static final String CONF_DIR = "conf";
  public static final String LOG_DIR = "logs";
  
  public static final String DEFAULT_ONLINE_PROFILE_FILE = "online.profile";
  
  private static final String LOG4J_PROPERTIES_FILENAME = "log4j2.properties";

  public static final String HMSONLINE_LOG_APPENDER = "HMSLOG";
  public static final String FORMSDIRECTOR_LOG_APPENDER = "FDLOG";

  private static volatile Properties onlineProfile = null;
  private static volatile Properties log4jProperties = null;

  
  /** Returns the absolute path of the HMSOnline installation directory on the server */
  public static String getHmsonlineHome() {
    return SystemProfile.getProfileSetting("system.online.installation.directory");    
  }
  
  /** Return the HMSOnline base directory on the server */
  public static String getHmsonlineBase() {
    return getHmsonlineHome() + File.separator + BASE_DIR_NAME;
  }

  /** Return the HMSOnline catalina (tomcat) root directory on the server */
  public static String getCatalinaHome() {
    return getHmsonlineBase() + File.separator + CATALINA_DIR;
  }

  /** Return the HMSOnline configuration (conf) directory on the server */
  public static String getConfDir() {
    return getHmsonlineBase() + File.separator + CONF_DIR;
  }
  
  /** Return the HMSOnline log directory on the server */
  public static String getLogDir() {
    return getHmsonlineHome() + File.separator + LOG_DIR;
  }

  /**
   * Return the File of the HMS Online's log file. This is obtained by parsing the HMS Online 
   * log4j properties file and capturing the filename of the logfile setting in the 
   * appender named 'HMSLOG'. 
   * @return The File object of the HMS Online log file.
   */
  public static File getHmsOnlineLogFile() {
    String logFilename = getLog4jProperties().getProperty("log4j.appender.HMSLOG.File");
    if (StringUtils.isBlank(logFilename)) {
      return null;
    }

    // Resolve the ${hmsonline.home} placeholder.
    String hmsonlineHomePlaceholder = "${hmsonline.home}";
    if (logFilename.startsWith(hmsonlineHomePlaceholder)) {
      logFilename = getHmsonlineHome() + logFilename.substring(hmsonlineHomePlaceholder.length());
    }
    return FileUtils.getFixedPath(logFilename).getAbsoluteFile();
  }
  
  /**
   * Return the File of the Forms Director's log file. This is obtained by parsing the HMS Online 
   * log4j properties file and capturing the filename of the logfile setting in the 
   * appender named 'FDLOG'. 
   * @return The File object of the Forms Director's log file.
   */
  public static File getFormsDirectorLogFile() {
    String logFilename = getLog4jProperties().getProperty("log4j.appender.FDLOG.File");
    if (StringUtils.isBlank(logFilename)) {
      return null;
    }

    // Resolve the ${hmsonline.home} placeholder.
    String hmsonlineHomePlaceholder = "${hmsonline.home}";
    if (logFilename.startsWith(hmsonlineHomePlaceholder)) {
      logFilename = getHmsonlineHome() + logFilename.substring(hmsonlineHomePlaceholder.length());
    }
    return FileUtils.getFixedPath(logFilename).getAbsoluteFile();
  }
  
  /** Return the HMSOnline Send download directory on the server. This is based 
   * on the assumption that the directory exists in the webapps of the catalina root, aka 
   * $HOMSONLINE_HOME/hmsonline/catalina/webapps/download. */
  public static String getSendDownloadDir() {
    return getCatalinaHome() + File.separator + "webapps" + File.separator + "download";
  }

  /** Return the HMSOnline Send download 'error' directory on the server */
  public static String getSendDownloadErrorDir() {
    return getSendDownloadDir() + File.separator + "error";
  }

  /** Return the HMSOnline Send download 'archive' directory on the server */
  public static String getSendDownloadArchiveDir() {
    return getSendDownloadDir() + File.separator + "archive";
  }

  /** Parses the Quantum based HMSOnline log4j settings from the log4j configuration file */
  public static Properties getLog4jProperties() {
    if (log4jProperties == null) {
      synchronized (QuantumRepresentative.class) {
        Properties properties = new Properties();

        String hmsonlineHome = SystemProfile.getProfileSetting("system.online.installation.directory");
        if (StringUtils.isNotBlank(hmsonlineHome)) {
          File log4j = FileUtils.getFixedPath(getConfDir() + File.separator + LOG4J_PROPERTIES_FILENAME); 
          if (log4j.exists()) {
            try {
              PropertiesUtils.loadProperties(properties, log4j);
            } catch (IOException e) {
              Log.getDefaultDebugLog().log("Failed to load Quantum log4j.properties: "
                  + log4j.getAbsolutePath(), e);
            }
          }
        }
        log4jProperties = properties;
      }
    }
    return log4jProperties;
  }  

  /** Returns the default Online profile Properties */
  public static Properties getOnlineProfile() throws IOException {
    if (onlineProfile == null) {
      synchronized (QuantumRepresentative.class) {
        File onlineProfileFile = FileUtils.getFixedPath( 
            SystemProfile.getProfileSetting("hms.online-profile-path"));
        if (!onlineProfileFile.exists()) {
          onlineProfileFile = FileUtils.getFixedPath(getConfDir() + 
              File.separator + DEFAULT_ONLINE_PROFILE_FILE);
        }
        Properties profile = new Properties();
        PropertiesUtils.loadHashedProperties(profile, onlineProfileFile);
        onlineProfile = profile;
      }
    }
    return onlineProfile;
  }
  
  /** Returns whether the online profile enables the File Transfer Server */
  public static boolean isFileTransferServerEnabled() throws IOException {
    try {
      return (new Boolean((getOnlineProfile().getProperty(
          QuantumProfileConstants.SYSTEM_FILE_TRANSFER_SERVER_RUN)))).booleanValue();
    } catch (Exception e) {
      // Gracefully handle any exception that could be thrown
      if (Debug.isDebugMode(QuantumRepresentative.class)) {
        Debug.debug("Unable to load the online profile. " +
                "QuantumRepresentative.isFileTransferServerEnabled will return false", e);
      }
    }
    // Not able to load the online profile.
    return false;
  }

  /** Returns the URL which a file must be uploaded to. */
  public static String getUploadLoginURL() throws IOException {
    Properties onlineProfile = getOnlineProfile();
    String uploadURL = onlineProfile.getProperty(
        QuantumProfileConstants.FILE_SERVER_EXTERNAL_URL);
    String uploadPath = onlineProfile.getProperty(
        QuantumProfileConstants.FILE_SERVER_UPLOAD_PATH);
    if (uploadPath == null || uploadPath.trim().length() == 0) {
      uploadPath = DEFAULT_UPLOAD_LOGIN_PATH;
    }
    if (!uploadURL.endsWith("/")) {
      uploadURL += "/";
    }
    return uploadURL + uploadPath;
  }

  /**
   * Returns the root URL of the download context that a file must be downloaded from. 
   * This method appends the download context path from the profile to the file
   * server's external URL.
   * @return The root URL of the download context.  
   */
  public static String getDownloadContextURL() throws IOException {
    Properties onlineProfile = getOnlineProfile();
    String downloadURL = onlineProfile.getProperty(
        QuantumProfileConstants.FILE_SERVER_EXTERNAL_URL);
    String downloadPath = onlineProfile.getProperty(
        QuantumProfileConstants.FILE_SERVER_DOWNLOAD_CONTEXT_PATH);
    if (downloadPath == null || downloadPath.trim().length() == 0) {
      downloadPath = DEFAULT_DOWNLOAD_CONTEXT_PATH;
    }
    if (!downloadURL.endsWith("/")) {
      downloadURL += "/";
    }
    return downloadURL + downloadPath;
  }

  public static String getCommitDownloadURL() throws IOException {
    Properties onlineProfile = getOnlineProfile();
    String uploadURL = onlineProfile.getProperty(
        QuantumProfileConstants.FILE_SERVER_EXTERNAL_URL);
    String commitPath = onlineProfile.getProperty(
        QuantumProfileConstants.FILE_SERVER_DOWNLOAD_COMMIT_PATH);
    if (commitPath == null || commitPath.length() == 0) {
      commitPath = DEFAULT_DOWNLOAD_COMMITTER_PATH;
    }
    if (!uploadURL.endsWith("/")) {
      uploadURL += "/";
    }
    return uploadURL + commitPath;
  }
}
