/*
 * A singleton that writes FD response-time records to a log set up from system profile settings.
 * When processing is enabled, it also listens to that log's events and writes each message into
 * its own file in the performance-log process directory; processLogMessages later hands that
 * directory to the inherited event processing. Settings are read in the constructor and read again
 * by a profile listener on every profile change. The static block must fill STRINGS before the
 * instance is built, because loadSettings reads the table.
 */
package nz.co.aldazo.hms2;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import nz.co.aldazo.hms2.exception.FileLockedException;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;

import org.apache.commons.lang.StringUtils;

/**
 * Interface class for creating, adding to, and logging events for the FD Response Time Log
 */
public final class FDPerformanceLog extends LogEventBaseHandler {

    public static final String SERVER_NAME_FD = "";

    // Private Variables
    // ---------------------------------------------------------------------------------

    private static final String defaultLogName;
    /**
     * Built as the last step of the static block, after STRINGS and defaultLogName are set,
     * because the constructor reads the table.
     */
    private static final FDPerformanceLog instance;
    /**
     * Table of profile keys, message text and placeholders, used by fixed index across the class;
     * it holds up to 20 entries and is filled once in the static block.
     */
    private static final String[] STRINGS;
    /**
     * Gates logFDResponseTime; reloaded from the profile on each change, with false passed to
     * Utils as the fallback.
     */
    private boolean logEnabled;
    /**
     * Decides whether this handler is attached as a listener to the log, and whether
     * processLogMessages does anything.
     */
    private boolean processingEnabled;
    /**
     * Replaced each time loadSettings resolves a log name; it stays unset if no name resolves on
     * the first load.
     */
    private Log log;
    
    /**
     * Request paths that are included in logging, read from the system profile.
     */
    private String[] requestPathIncludes;

    // Builds the string table: two data blocks of length-prefixed segments, each character
    // XORed with the block key and a rotating pattern.
    static {
        String[] decoded = new String[20];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char segmentLength = '\u001e';
        int offset = -1;
        int key = 42;
        boolean secondBlock = false;
        while (true) {
            // Steps past the segment's length character (or from -1 to 0 on the first pass), so
            // the substring starts at the segment's first character.
            offset++;
            char[] chars = data.substring(offset, offset + segmentLength).toCharArray();
            int index = 0;
            do {
                int pattern;
                // The pattern value repeats every 7 characters, chosen by the character's position
                // within its segment.
                switch (index % 7) {
                    case 0:
                        pattern = 114;
                        break;
                    case 1:
                        pattern = 33;
                        break;
                    case 2:
                        pattern = 84;
                        break;
                    case 3:
                        pattern = 126;
                        break;
                    case 4:
                        pattern = 3;
                        break;
                    case 5:
                        pattern = 43;
                        break;
                    default:
                        pattern = 15;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ pattern));
                index++;
            } while (index < chars.length);
            // Each segment becomes the next table entry in order; interning makes equal strings
            // share one instance.
            decoded[count++] = new String(chars).intern();
            // The offset now sits on the next segment's length character; while data remains, that
            // character gives the length of the following substring.
            offset += segmentLength;
            if (offset < dataLength) {
                segmentLength = data.charAt(offset);
                continue;
            }
            // The first block ends by switching to the second block, with its own data, first
            // length and key; the second block's end stops the loop.
            if (secondBlock) {
                break;
            }
            data = "";
            dataLength = data.length();
            segmentLength = '&';
            offset = -1;
            key = 50;
            secondBlock = true;
        }
        STRINGS = decoded;
        defaultLogName = STRINGS[15];
        instance = new FDPerformanceLog();
    }

    public static FDPerformanceLog getInstance() {
        return instance;
    }
    
    /**
     * Private constructor, required for singleton pattern
     */
    private FDPerformanceLog() {
        // The initial load is the only one allowed to fall back to a default log name.
        loadSettings(true);
        // Only onProfileChanged matters: it reloads with initialLoad false, while user profile
        // additions and removals are ignored.
        SystemProfile.addSystemProfileListener(new SystemProfileListener() {
            @Override
            public void onUserProfileAdded(SystemProfileEvent event) {}

            @Override
            public void onUserProfileRemoved(SystemProfileEvent event) {}

            @Override
            public void onProfileChanged(ProfileEvent event) {
                loadSettings(false);
            }
        });
    }

    private void loadSettings(boolean initialLoad) {
        // Stores the inherited version, which the error messages in onLog and writeMessageToFile
        // include.
        version = SystemProfile.getProfileSetting(STRINGS[7]);
        // get the enabled switch
        logEnabled = Utils.getBooleanValue(SystemProfile.getProfileSetting(STRINGS[10]), false);
        processingEnabled = Utils.getBooleanValue(SystemProfile.getProfileSetting(STRINGS[14]), false);

        // The include list is lowercased and only replaced when the setting is non-blank, so a
        // blank setting keeps the previous array.
        String val = SystemProfile.getProfileSetting(STRINGS[5]);
        if (StringUtils.isNotBlank(val)) {
            requestPathIncludes = val.toLowerCase().split("");
        }
        // get log name
        String tempVal = SystemProfile.getProfileSetting(STRINGS[3]);
        /* If name not found by now, use default */
        if (tempVal == null && initialLoad && logEnabled) {
            tempVal = STRINGS[19];
        }
        if (tempVal != null) {
            // A fresh log is created on every load that resolves a name, so the backup, direction,
            // format and listener settings below are applied again each time.
            log = Log.createLog(tempVal);
            // get backup
            String tempVal1 = SystemProfile.getProfileSetting(STRINGS[0]);
            String tempVal2 = SystemProfile.getProfileSetting(STRINGS[16]);
            // Size-based backup; 2000000 and 5 are the fallbacks when the two settings are
            // missing.
            log.setBackup(new Log.SizeBackup(Utils.getIntValue(tempVal1, 2000000), Utils.getIntValue(tempVal2, 5)));
			/* log direction */
            log.setLogDirection(Log.Direction.DOWN);
			/* timestamp */
            log.setDateFormat(Log.DEFAULT_INLINE_DATE_FORMAT);

            // Ties listener registration to processingEnabled, so onLog receives events from this
            // log only while processing is on.
            if (processingEnabled) {
                log.addLogEventListener(this);
            } else {
                log.removeLogEventListener(this);
            }
        }
    }

    /**
     * Logs a server daemon's entry into the FD Response Time Log.
     * 
     * @param serverName
     * @param javaEnvironment
     * @param processID
     * @param serverIP
     * @param serverMailbox
     * @param requestStartTime
     * @param requestFinishTime
     * @param processedRequestPath
     */
    public void logServerResponseTime(final String serverName, final String javaEnvironment, final String processID,
            final String serverIP, final String serverMailbox, final Date requestStartTime,
            final Date requestFinishTime, final String processedRequestPath) {
        // Fills the username and both session IDs with fixed table entries; the banner session
        // uses the same placeholder that composeLogMessage substitutes for blank IDs.
        logFDResponseTime(serverName, javaEnvironment, processID, serverIP, serverMailbox, requestStartTime,
                requestFinishTime, STRINGS[9], STRINGS[4], STRINGS[13], processedRequestPath);
    }

    /**
     * Log a HMS 2.0 log event to the FD Response Time Log
     * 
     * @param serverName
     * @param javaEnvironment
     * @param processID
     * @param serverIP
     * @param serverMailbox
     * @param requestStartTime
     * @param requestFinishTime
     * @param username
     * @param orionFEJSessionID
     * @param bannerSessionID
     * @param processedRequestPath
     */
    public void logFDResponseTime(final String serverName, final String javaEnvironment, final String processID,
            final String serverIP, final String serverMailbox, final Date requestStartTime,
            final Date requestFinishTime, final String username, final String orionFEJSessionID,
            final String bannerSessionID, final String processedRequestPath) {

        // Returns before any formatting, so a disabled log costs nothing.
        if (this.logEnabled == false) {
            return;
        }

        StringBuffer message = composeLogMessage(serverName, javaEnvironment, processID, serverIP, serverMailbox,
                requestStartTime, requestFinishTime, username, orionFEJSessionID, bannerSessionID,
                processedRequestPath);
        // Any failure while writing is swallowed, so callers never see logging errors.
        try {
            this.log.log(message.toString(), true, null, null);
        } catch (Throwable t) {
            // SWALLOW
        }
    }

    /**
     * Static so it works without the singleton; it builds one record with the fields in a fixed
     * order, ending with the elapsed milliseconds and the request path.
     */
    public static StringBuffer composeLogMessage(String serverName, String javaEnvironment, String processID,
            String serverIP, String serverMailbox, Date requestStartTime, Date requestFinishTime, String username,
            String orionFEJSessionID, String bannerSessionID, String processedRequestPath) {
        String requestStartTimeStr;
        String requestFinishTimeStr;
        // Locks the shared formatter so that concurrent callers never use it at the same time.
        synchronized (PerformanceLog.dateFormat) {
            requestStartTimeStr = PerformanceLog.dateFormat.format(requestStartTime);
            requestFinishTimeStr = PerformanceLog.dateFormat.format(requestFinishTime);
        }

        // Blank session IDs are replaced by one shared placeholder entry.
        if (StringUtils.isBlank(orionFEJSessionID)) {
            orionFEJSessionID = STRINGS[13];
        }
        if (StringUtils.isBlank(bannerSessionID)) {
            bannerSessionID = STRINGS[13];
        }

        StringBuffer buf = new StringBuffer();
        buf.append("").append(serverName).append("");
        buf.append(javaEnvironment).append("");
        buf.append(processID).append("");
        buf.append(serverIP).append("");
        buf.append(username).append("");
        buf.append(serverMailbox).append("");
        buf.append(orionFEJSessionID).append("");
        buf.append(bannerSessionID).append("");
        buf.append(requestStartTimeStr).append("");
        buf.append(requestFinishTimeStr).append("");
        // Elapsed time in milliseconds; for example, a start of 1000 and a finish of 1750 give
        // 750, and a finish before the start gives a negative number.
        buf.append(requestFinishTime.getTime() - requestStartTime.getTime()).append("");
        buf.append(processedRequestPath);
        return buf;
    }

    /**
     * Just log the message as is.
     * 
     * @param message
     */
    public void logRawData(String message) {
        // Writes the message without composing a record; failures are swallowed, as in
        // logFDResponseTime.
        try {
            this.log.log("" + message, true, null, null);
        } catch (Throwable t) {
            // SWALLOW
        }
    }
    /**
     * Handle a LOG event by writing its message to a file.
     */
    @Override
    public void onLog(LogEvent event) {
        try {
            writeMessageToFile(event);
        } catch (Throwable e) {
            // The debug log gets the failure only in debug mode, while the error log always gets
            // it along with the version.
            if (Debug.isDebugMode(FDPerformanceLog.class)) {
                Log.getDefaultDebugLog().log(STRINGS[12], e, false, null, null);
            }
            Log.getDefaultErrorLog().log(
                    STRINGS[8] + version + STRINGS[18], e,
                    false, null, null);

        }
    }

    /**
     * Write message to file.
     */
    private void writeMessageToFile(LogEvent event) {
        String message = event.getMessage();
        try {
            // A null or empty message writes no file.
            if (StringUtils.isEmpty(message)) {
                return;
            }
            // Each event gets its own uniquely named file in the process directory, the same
            // directory that processLogMessages later passes on for processing.
            File uniqueFile = FileUtils.createUniqueFile(FileUtils.getFixedPath(
                    MessageSpecManager.getPerformanceLogProcessDirectory()).getAbsoluteFile(), STRINGS[11]);
            FileUtils.write(message.toCharArray(), uniqueFile);
        } catch (Throwable e) {
            Log.getDefaultErrorLog().log(
                    STRINGS[17] + version
                            + STRINGS[1], e, false, null, null);
        }
    }
    
    /**
     * Returns the contents of the file.
     */
    @Override
    protected byte[] readLogFile(File file) throws IOException, FileLockedException {
        // Used by the inherited processing to read each queued file as raw bytes.
        return FileUtils.read(file);
    }

    public void processLogMessages() {
        if (processingEnabled == false) {
            return;
        }
        // Processes the directory that writeMessageToFile fills, and only while processing is
        // enabled.
        processLogEventMessages(STRINGS[6], STRINGS[2], MessageSpecManager.getPerformanceLogProcessDirectory());
    }
    
    public boolean isLogEnabled() {
        return this.logEnabled;
    }
    
    /**
     * Returns the internal array itself; it is null until a non-blank include setting has been
     * read.
     */
    public String[] getRequestPathIncludes() {
        return this.requestPathIncludes;
    }
}
