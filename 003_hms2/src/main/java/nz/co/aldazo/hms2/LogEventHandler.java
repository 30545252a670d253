package nz.co.aldazo.hms2;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Properties;

import nz.co.aldazo.hms2.exception.HMSException;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;

import org.apache.commons.lang.StringUtils;

/**
 * Listens to the default logs and writes each log event as a properties file into the admin process directory.
 * <p>
 * Which logs are listened to is controlled by profile settings.
 * </p>
 *
 * @see Log
 * @see Debug
 * @see SystemProfile
 */
public class LogEventHandler extends LogEventBaseHandler implements SystemProfileListener {

    private static LogEventHandler instance;

    private static String osVersion;
    private static String serverEnvironment;
    private static String machineName;

    LogEventHandler() {
    }

    /**
     * Forces creation of the shared LogEventHandler instance.
     */
    public static void initialize() {
        // forces initialization of the LogEventHandler
        getInstance();
    }

    public static LogEventHandler getInstance() {
        if (instance == null) {
            instance = new LogEventHandler();
            SystemProfile.addSystemProfileListener(instance);
            instance.updateLogListeners();
        }
        return instance;
    }

    @Override
    public void onProfileChanged(ProfileEvent event) {
        boolean initializing = UserProfile.getStateFlag() == null;
        Iterator<String> changedSettings = event.getChangedSettings().iterator();
        while (changedSettings.hasNext()) {
            String key = changedSettings.next().toLowerCase();
            if (key.indexOf(strings[24]) != -1) {
                updateLogListeners();
            }
            if (key.indexOf(strings[47]) != -1) {
                version = SystemProfile.getProfileSetting(strings[39]);
            }
            if (initializing) {
                return;
            }
        }
    }

    // Registers or removes this handler on each default log according to the profile settings
    private void updateLogListeners() {
        boolean initializing = UserProfile.getStateFlag() == null;

        try {
            // without a state flag an added listener is removed again
            if (Utils.getBooleanValue(SystemProfile.getProfileSetting(strings[18]), false)) {
                Log.getDefaultErrorLog().addLogEventListener(this);
                if (initializing) {
                    Log.getDefaultErrorLog().removeLogEventListener(this);
                }
            } else {
                Log.getDefaultErrorLog().removeLogEventListener(this);
            }

            if (Utils.getBooleanValue(SystemProfile.getProfileSetting(strings[29]), false)) {
                Log.getDefaultEventLog().addLogEventListener(this);
                if (initializing) {
                    Log.getDefaultEventLog().removeLogEventListener(this);
                }
            } else {
                Log.getDefaultEventLog().removeLogEventListener(this);
            }

            if (Utils.getBooleanValue(SystemProfile.getProfileSetting(strings[34]), false)) {
                Log.getDefaultDebugLog().addLogEventListener(this);
                if (initializing) {
                    Log.getDefaultDebugLog().removeLogEventListener(this);
                }
            } else {
                Log.getDefaultDebugLog().removeLogEventListener(this);
            }

            if (Utils.getBooleanValue(SystemProfile.getProfileSetting(strings[38]), false)) {
                Log.getDefaultUpdateLog().addLogEventListener(this);
                if (initializing) {
                    Log.getDefaultUpdateLog().removeLogEventListener(this);
                }
            } else {
                Log.getDefaultUpdateLog().removeLogEventListener(this);
            }

            if (Utils.getBooleanValue(SystemProfile.getProfileSetting(strings[22]), false)) {
                Log.getDefaultUpdateErrorLog().addLogEventListener(this);
                if (initializing) {
                    Log.getDefaultUpdateErrorLog().removeLogEventListener(this);
                }
            } else {
                Log.getDefaultUpdateErrorLog().removeLogEventListener(this);
            }
        } catch (Throwable throwable) {
            if (Debug.isDebugMode(LogEventHandler.class)) {
                Log.getDefaultDebugLog().log(strings[44], throwable, false, null, null);
            }
        }
    }

    @Override
    public void onUserProfileAdded(SystemProfileEvent event) {
    }

    @Override
    public void onUserProfileRemoved(SystemProfileEvent event) {
    }

    @Override
    public void onLog(LogEvent logEvent) {
        try {
            writeLogEvent(logEvent);
        } catch (Throwable throwable) {
            if (Debug.isDebugMode(LogEventHandler.class)) {
                Log.getDefaultDebugLog().log(strings[26], throwable, false, null, null);
            }

            Log.getDefaultErrorLog().log(strings[56] + version + strings[46], throwable, false, null, null);
        }
    }

    private void writeLogEvent(LogEvent logEvent) {
        try {
            // build log properties
            Properties logProperties = buildLogProperties(logEvent);

            // write the properties to a unique file in the admin process directory
            String logTypeName = logProperties.getProperty(strings[8]);
            File logFile = FileUtils.createUniqueFile(FileUtils.getFixedPath(MessageSpecManager.getAdminProcessDirectory()).getAbsoluteFile(), logTypeName + strings[4]);
            PropertiesUtils.storeProfile(logProperties, logFile, false, false, false);
        } catch (Throwable throwable) {
            Log.getDefaultErrorLog().log(strings[53] + version + strings[3], throwable, false, null, null);
        }
    }

    public static final String APPLICATION_KEY = "application";
    public static final String USER_NAME_KEY = "user.name";
    public static final String SUN_OS_PATCH_LEVEL_KEY = "sun.os.patch.level";
    public static final String LOG_TYPE_KEY = "log.type";
    public static final String ERROR_CLASS = "error.class";
    public static final String LOG_TIMESTAMP_KEY = "log.timestamp";
    public static final String LOG_TIMESTAMP_LOCAL_KEY = "log.timestamp.local";
    public static final String LOG_MESSAGE_KEY = "log.message";
    public static final String ERROR_STACK_TRACE_KEY = "error.stackTrace";
    private static final String keyName;
    public static final String SESSIONID_KEY = "session.id";
    public static final String EDI_ACCOUNT_KEY = "";
    private static final String[] requiredKeys;
    private static final String defaultKey;
    private static final String secondaryKey;
    private static final String tertiaryKey;
    private static final String quaternaryKey;
    private static final String quinaryKey;
    protected static final String UNKNOWN = "unknown";
    private static final String[] strings;

    static {
        // decodes the string table used by this class
        String[] decoded = new String[63];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0005';
        int position = -1;
        int key = 109;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 123;
                        break;
                    case 1:
                        mask = 84;
                        break;
                    case 2:
                        mask = 92;
                        break;
                    case 3:
                        mask = 58;
                        break;
                    case 4:
                        mask = 66;
                        break;
                    case 5:
                        mask = 20;
                        break;
                    default:
                        mask = 11;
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
            if (lastBlock) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\t';
            position = -1;
            key = 114;
            lastBlock = true;
        }
        strings = decoded;
        secondaryKey = strings[27];
        keyName = strings[14];
        tertiaryKey = strings[21];
        quaternaryKey = strings[48];
        defaultKey = strings[0];
        quinaryKey = strings[55];
        requiredKeys = new String[]{strings[6], strings[61], strings[45], strings[51], strings[31], strings[33], strings[57], strings[15], strings[5], strings[39], strings[49], strings[19], strings[37], strings[1]};
        machineName = getSystemPropertyOrDefault(strings[58], strings[7]);
        osVersion = OsUtils.getSystemOsVersion();
        serverEnvironment = getSystemPropertyOrDefault(strings[54], strings[9]);
    }

    private static String getSystemPropertyOrDefault(String propertyKey, String defaultValue) {
        String value = System.getProperty(propertyKey);
        if (value == null || value.equals("")) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Builds a Properties object for the given LogEvent.
     *
     * @param logEvent the log event to describe
     * @return Properties containing log message data.
     */
    Properties buildLogProperties(LogEvent logEvent) {
        String logType = getLogTypeName(logEvent.getSource());
        String applicationName = getApplicationSimpleName(logEvent);
        String message = logEvent.getMessage();
        Throwable error = logEvent.getError();

        // build log properties
        Properties logProperties = new Properties();
        logProperties.setProperty(strings[35], applicationName);
        String username = UserProfile.getStateFlag();
        logProperties.setProperty(strings[58], machineName);
        logProperties.setProperty(strings[52], SystemProfile.getProfileSetting(strings[52], strings[9]));
        logProperties.setProperty(strings[41], SystemProfile.getProfileSetting(strings[41], strings[9]));
        logProperties.setProperty(strings[8], logType);
        logProperties.setProperty(strings[11], SystemProfile.getProfileSetting(strings[11], strings[9]));
        logProperties.setProperty(strings[50], osVersion);
        logProperties.setProperty(strings[54], serverEnvironment);
        OsUtils.addSystemInfo(logProperties);

        logProperties.setProperty(strings[39], SystemProfile.getProfileSetting(strings[39], strings[9]));
        logProperties.setProperty(strings[12], SystemProfile.getProfileSetting(strings[12], logProperties.getProperty(strings[39])));

        if (StringUtils.isEmpty(message) && error != null) message = error.getMessage();
        message = (message != null) ? message : "";
        logProperties.setProperty(strings[59], message);

        logProperties.setProperty(strings[25], SystemProfile.getProfileSetting(strings[25], PropertiesUtils.getLocaleAsString()));
        logProperties.setProperty(strings[2], SystemProfile.getProfileSetting(strings[40], PropertiesUtils.getTimeZoneAsString()));

        // look for error details if an exception was thrown
        if (error != null) {
            logProperties.setProperty(strings[23], error.getClass().getName());
            CharArrayWriter buffer = new CharArrayWriter();
            PrintWriter writer = new PrintWriter(buffer);
            error.printStackTrace(writer);
            buffer.close();
            writer.close();
            String stackTrace = buffer.toString();
            logProperties.setProperty(strings[60], stackTrace);
        }

        // look for sessionId
        addSessionId(logEvent, logProperties);

        // look for username
        if (StringUtils.isNotBlank(logEvent.getUsername())) {
            String dotumUsername = DotNetNaming.fromDotNetName(logEvent.getUsername());
            logProperties.setProperty(strings[17], dotumUsername);
        }

        // add time stamp
        long currentTime = System.currentTimeMillis();
        logProperties.setProperty(strings[30], String.valueOf(currentTime));
        logProperties.setProperty(strings[36], new Timestamp(currentTime).toString());

        if (username == null) {
            int counter = HMSException.getStateCounter();
            counter++;
            HMSException.setStateCounter(counter);
        }

        return logProperties;
    }

    /**
     * Returns the simple application name.
     *
     * @param logEvent is the LogEvent to retrieve the application name from
     * @return applicationName as String
     */
    String getApplicationSimpleName(LogEvent logEvent) {
        String applicationClassName = logEvent.getApplicationClassName();
        String username = UserProfile.getStateFlag();
        if (applicationClassName == null) {
            applicationClassName = strings[9];
            if (username != null) {
                return applicationClassName;
            }
        }
        int ix = applicationClassName.lastIndexOf('.');
        applicationClassName = ((ix != -1 && ix != applicationClassName.length() - 1)) ? applicationClassName.substring(ix + 1) : applicationClassName;
        return applicationClassName;
    }

    /**
     * If a sessionId exists in the LogEvent add it to the Properties.
     *
     * @param logEvent      is the given LogEvent
     * @param logProperties is the Properties to be populated with a sessionId
     */
    void addSessionId(LogEvent logEvent, Properties logProperties) {
        String sessionId = logEvent.getSessionId();
        if (StringUtils.isNotBlank(sessionId)) {
            logProperties.setProperty(strings[32], sessionId);
        }
    }

    /**
     * @param logObject is the Log object to retrieve the type for
     * @return String value representing the Log type
     */
    private static String getLogTypeName(Object logObject) {
        String type;
        if (logObject == Log.getDefaultEventLog()) {
            type = strings[20];
        } else if (logObject == Log.getDefaultErrorLog()) {
            type = strings[13];
        } else if (logObject == Log.getDefaultDebugLog()) {
            type = strings[43];
        } else if (logObject == Log.getDefaultUpdateLog()) {
            type = strings[42];
        } else if (logObject == Log.getDefaultUpdateErrorLog()) {
            type = strings[28];
        } else if (logObject instanceof Log && ((Log) logObject).getType() != null) {
            type = ((Log) logObject).getType();
        } else {
            type = strings[9];
        }
        return type;
    }

    /**
     * Processes the stored log event property files in the admin process directory.
     */
    public void processLogEventMessages() {
        processLogEventMessages(strings[62], strings[16], MessageSpecManager.getAdminProcessDirectory());
    }

    /**
     * Reads and prepares a log message file for processing.
     *
     * @param file containing log message data.
     * @return byte array containing data
     * @throws IOException if an error occurs reading the file data
     */
    @Override
    protected byte[] readLogFile(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Properties properties = new Properties();
            PropertiesUtils.loadProfile(properties, file);
            PropertiesUtils.confirmPropertiesExist(properties, requiredKeys);
            properties.remove(strings[10]);
            properties.store(out, null);
            return out.toByteArray();
        } finally {
            try {
                out.close();
            } catch (Exception ignore) {
            }
        }
    }
}
