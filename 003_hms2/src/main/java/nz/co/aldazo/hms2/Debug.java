package nz.co.aldazo.hms2;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Debug utility class.
 *
 * Debug may be switched on for all classes programmatically by using setDebugMode, or for individual classes
 * and packages listed in the resource file debug.properties.
 *
 * All logging of debug messages is made using the default debug Log.
 * The default debug Log is configured from the system profile and is reconfigured whenever the profile changes.
 */
public final class Debug {
  
  /** Private, static debug flag. */
  private static boolean debugMode = false;
  
  /** Private, static object in which debuggableClasses are loaded. */
  private static String[] debuggableClasses;
  
  /** Flag set from the system profile that enables debugging of the listed classes. */
  private static boolean debugEnabled = false;
  
  /** Flag to indicate if the debug properties file exists, and that classes have been specified for debugging. */
  private static boolean propertiesFileExists = false;
  
  /** The name of the debug properties file. */
  public static final String DEBUG_PROPERTIES_FILENAME = "debug.properties";
  
  /** The debug.properties search key for the list of classes to debug. */
  public static final String DEBUG_CLASSES_KEY = "debug.classes";
  
  /** The system profile key for the debug log file name. */
  public static final String DEBUG_LOG_KEY = "log.debug";
  
  /** Recognised separators for items in debug class names key value. */
  public static final String DEBUG_CLASS_SEPARATORS = "";

  // Static initialiser for debuggable classes parsed from debug.properties resource
  static {
    Properties p = new Properties();
    // try to load debug.properties
    try {
      InputStream in = Resources.getResourceAsInputStream(DEBUG_PROPERTIES_FILENAME);

      if (in == null) {
        propertiesFileExists = false;
      }
      else {
        propertiesFileExists = true;
        boolean bHashed = PropertiesUtils.isHashedInputStream(in);
        InputStream in2 = Resources.getResourceAsInputStream(DEBUG_PROPERTIES_FILENAME);
        if (bHashed) {
          PropertiesUtils.loadProfile(p,in2);
        }
        else {
          p.load(in2);
        }
      }
    }
    catch (Exception e) { debug("Debug static initialiser: properties.load() failed.",e); }
    String classes = p.getProperty(DEBUG_CLASSES_KEY);
    if (classes != null) {
      StringTokenizer st = new StringTokenizer( classes, DEBUG_CLASS_SEPARATORS );
      debuggableClasses = new String[ st.countTokens() ];
      int i = 0;
      while (st.hasMoreTokens()) {
        debuggableClasses[i] = st.nextToken();
        i++;
      }
      // sort the array so we can use a binary search
      Arrays.sort( debuggableClasses );

      // A debug.properties file may list no classes
      if (debuggableClasses.length == 0) {
        propertiesFileExists = false;
      }

    } else {
      debuggableClasses = new String[0];
    }
    // configure logger owned by debug for custom log file settings if any
    refreshDebugSettings(true);

    // Announce debug status;
    if (!propertiesFileExists && debugEnabled) {
      debug("Debug mode, but file debug.properties not found.");
    }
    else if (debugEnabled) {
      debug("Debug mode.");
    }
    else if (!debugEnabled) {
      debug("Debug disabled.");
    }

    // change log file settings if appropriate in response to new user profile
    SystemProfile.addSystemProfileListener(
      new SystemProfileListener() {
        @Override
        public void onProfileChanged(ProfileEvent pe) {
          refreshDebugSettings(false);
        }
        @Override
        public void onUserProfileAdded(SystemProfileEvent spe) { return; }
        @Override
        public void onUserProfileRemoved(SystemProfileEvent spe) { return; }
      });
  }

  /**
   * Refreshes the debug context parameters from current system profile.
   */
  private static void refreshDebugSettings(boolean bForceChange) {
    String logFile = SystemProfile.getProfileSetting(DEBUG_LOG_KEY);
    if (logFile != null) {
      Log debugLog = Log.createLog(logFile);
      int blockSize = Utils.getIntValue(
          SystemProfile.getProfileSetting("log.debug.backup.size"),
          800000
          );
      int noOfBackups = Utils.getIntValue(
          SystemProfile.getProfileSetting("log.debug.backup.count"),
          1
          );
      debugLog.setBackup(new Log.SizeBackup(blockSize,noOfBackups));
      String direction = SystemProfile.getProfileSetting("log.debug.direction");
      if (direction == null || !direction.equalsIgnoreCase("")) {
        debugLog.setLogDirection(Log.Direction.DOWN);
      }
      else {
        debugLog.setLogDirection(Log.Direction.UP);
      }
      debugLog.setDateFormat(Log.DEFAULT_BLOCK_DATE_FORMAT);
      // Do not install new log unless changed
      if (bForceChange || !debugLog.equals(Log.getDefaultDebugLog())) {
        Log.setDefaultDebugLog(debugLog);
      }
    }
    // debug should be enabled
    debugEnabled = Utils.getBooleanValue(
      SystemProfile.getProfileSetting("log.debug.enabled"),
      false
      );
  }

  private Debug() { return; } // No construction

  /**
   * Set debug only mode for all classes.
   *
   * @param d <code>true</code> sets debug runtime flag on.
   */
  public static void setDebugMode(boolean d) { debugMode = d; }

  /**
   * Returns true if debugMode is on.
   */
  public static boolean isDebugMode() { return debugMode; }

  /**
   * Returns true if debug on for the specified object, ie, if debugMode is on or that object.
   */
  public static boolean isDebugMode(Object object) {
    String className = object.getClass().getName();
    return isDebugMode(className);
  }

  /**
   * Returns true if debug on for the specified class, ie, if debugMode is on for that class.
   */
  public static boolean isDebugMode(Class c) { return isDebugMode( c.getName() ); }

  /**
   * Returns true if debug on for the specified class, ie, if debugMode is on for the class named.
   *
   * Classes may be named using any of the following formats:
   * <li><code>x.y.z.*</code> - All classes in package <code>x.y.z</code></li>
   * <li><code>x.y.z.<classname></code> - All named class</li>
   * <li><code>*</code> - All classes</li>
   */
  public static boolean isDebugMode(String className) {
    if (!debugMode && !propertiesFileExists) {
      return false;
    }
    else if (debugMode) {
      return true;
    }
    // precedence of system profile override
    else if  (!debugEnabled ) {
      return false;
    }

    // Look for the class name, then for a wildcard on its package or on all classes
    String debugName = null;
    if (Arrays.binarySearch( debuggableClasses, className ) >= 0) {
      return true;
    }
    int index = className.lastIndexOf('.');
    if (index == -1) {
      debugName = "*";
      if (Arrays.binarySearch( debuggableClasses, debugName ) >= 0) {
        return true;
      }
    }
    else {
      String baseName = className.substring(0,index+1);
      debugName = baseName+"*";
      if (Arrays.binarySearch( debuggableClasses, debugName ) >= 0 || Arrays.binarySearch( debuggableClasses, "*" ) >= 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Prints the given text to the debug log.
   */
  public static void debug(String t) { debug(t,null); }

  /**
   * Prints the given text to the debug log.
   */
  public static void debug(String t, Throwable e) {
    try { Log.getDefaultDebugLog().log(t,e); }
    catch (Throwable ignored) { return; }
  }

  /**
   * Returns the log file of the default debug log.
   */
  public static File getDebugLogFile() {
    Log debugLog = Log.getDefaultDebugLog();
    return debugLog.getLogFile();
  }

}
