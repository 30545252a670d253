/*
 * Builds configured Task objects from integer type codes. getTask sends the code through
 * createTask to one protected builder, which reads its limits from the configuration's system
 * profile, falls back to defaults, and sets them on a new task; getTask then gives that task the
 * factory's shared configuration and connection manager. A null result means no task: an unknown
 * code, or a before or after command setting that is blank. Setting keys and messages come from
 * the strings table, built once when the class loads.
 */
package nz.co.aldazo.hms2.client.task;

import java.util.Properties;

import nz.co.aldazo.hms2.ApplicationDefaults;
import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.client.standard.IConnectionManager;
import nz.co.aldazo.hms2.config.IConfiguration;
import nz.co.aldazo.hms2.exception.TaskCreationException;

public class TaskFactory {

    /**
     * Type codes accepted by getTask; 14, 15 and 16 have no case in createTask, so like any other
     * unlisted value they yield null.
     */
    public final static int TASK_BEFORE_CONNECTION_COMMAND = 0;
    public final static int TASK_AFTER_CONNECTION_COMMAND = 1;
    public final static int TASK_RUN = 2;
    public final static int TASK_CERTIFICATE_EXPIRY_MONITORING = 3;
    public final static int TASK_OPEN_GCS_CONNECTION = 4;
    public final static int TASK_MIGRATION = 5;
    public final static int TASK_OPEN_MESSAGING_CONNECTION = 6;
    public final static int TASK_PROCESS = 7;
    public final static int TASK_SEND = 8;
    public final static int TASK_HTTP_SEND = 9;
    public final static int TASK_HTTP_RECEIVE = 10;
    public final static int TASK_RECEIVE = 11;
    public final static int TASK_DEPROCESS = 12;
    public final static int TASK_DEPROCESS_PENDING = 13;
    public final static int TASK_DEPROCESS_LF = 14;
    public final static int TASK_SEND_LF = 15;
    public final static int TASK_RECEIVE_LF = 16;
    public final static int TASK_ACKNOWLEDGE = 17;
    public final static int TASK_ACKNOWLEDGE_HTTP_SEND = 18;

    /**
     * Shared by every task this factory makes, and re-read on each creation, so each new task
     * picks up the setting values as they are at that moment.
     */
    private final IConfiguration configuration;
    private final IConnectionManager connectionManager;

    public TaskFactory(IConfiguration configuration, IConnectionManager connectionManager) {
        this.configuration = configuration;
        this.connectionManager = connectionManager;
    }

    /**
     * Configuration and connection manager are set only after the builder returns, so a builder
     * cannot rely on them inside the new task; a null from createTask is passed back unchanged.
     */
    public Task getTask(int taskType) {
        Task task = createTask(taskType);

        if (task == null) {
            return null;
        }
        task.setConfiguration(this.configuration);
        task.setConnectionManager(this.connectionManager);
        return task;
    }

    /**
     * Unknown codes throw TaskCreationException, which the catch below turns into a null return,
     * logged only in debug mode; callers must check for null rather than expect an exception.
     */
    private Task createTask(int taskType) {
        try {
            switch (taskType) {
                case TASK_BEFORE_CONNECTION_COMMAND:
                    return createBeforeCommandTask();
                case TASK_AFTER_CONNECTION_COMMAND:
                    return createAfterCommandTask();
                case TASK_RUN:
                    return createRunTask();
                case TASK_CERTIFICATE_EXPIRY_MONITORING:
                    return createCertificateExpiryMonitoringTask();
                case TASK_OPEN_GCS_CONNECTION:
                    return createOpenGcsConnectionTask();
                case TASK_MIGRATION:
                    return createMigrationTask();
                case TASK_OPEN_MESSAGING_CONNECTION:
                    return createOpenMessagingConnectionTask();
                case TASK_SEND:
                    return createSendTask();
                case TASK_HTTP_SEND:
                    return createHttpSendTask();
                case TASK_HTTP_RECEIVE:
                    return createHttpReceiveTask();
                case TASK_RECEIVE:
                    return createReceiveTask();
                case TASK_PROCESS:
                    return createProcessTask();
                case TASK_DEPROCESS:
                    return createDeprocessTask();
                case TASK_DEPROCESS_PENDING:
                    return createDeprocessPendingTask();
                case TASK_ACKNOWLEDGE:
                    return createAcknowledgementTask();
                case TASK_ACKNOWLEDGE_HTTP_SEND:
                    return createHttpSendAcknowledgementTask();
                default:
                    throw new TaskCreationException(strings[17] + taskType);
            }
        } catch (TaskCreationException e) {
            if (Debug.isDebugMode(this)) {
                Debug.debug(strings[11], e);
            }
            return null;
        }
    }

    /**
     * No task when the setting is absent or only whitespace, e.g. "   " trims to length 0;
     * otherwise the untrimmed command is stored with the command timeout and the type label
     * strings[16].
     */
    protected Task createBeforeCommandTask() {
        String command = this.configuration.getSystemProfileSetting(strings[8]);
        if ((command == null) || (command.trim().length() == 0)) {
            return null;
        }

        long timeout = getCommandTimeout();

        CommandTask task = new CommandTask();

        task.setCommand(command);
        task.setTimeout(timeout);
        task.setType(strings[16]);

        return task;
    }

    /**
     * Same rules as createBeforeCommandTask, but with its own setting key and the type label
     * strings[15].
     */
    protected Task createAfterCommandTask() {
        String command = this.configuration.getSystemProfileSetting(strings[12]);
        if ((command == null) || (command.trim().length() == 0)) {
            return null;
        }

        long timeout = getCommandTimeout();

        CommandTask task = new CommandTask();

        task.setCommand(command);
        task.setTimeout(timeout);
        task.setType(strings[15]);

        return task;
    }

    /**
     * The RunTask gets a reference back to this factory, plus its timeout (default 60000 ms) and
     * retention (default 24 hours).
     */
    protected Task createRunTask() {
        RunTask task = new RunTask();
        task.setTaskFactory(this);

        long timeout = getRunTaskTimeout();
        task.setRunTaskTimeout(timeout);

        long retention = getRunTaskRetention();
        task.setRunTaskRetention(retention);

        return task;
    }

    protected Task createCertificateExpiryMonitoringTask() {
        return new CertificateExpiryMonitoringTask();
    }

    protected Task createOpenGcsConnectionTask() {
        return new OpenGcsConnectionTask();
    }

    protected Task createMigrationTask() {
        return new MigrationTask();
    }

    protected Task createOpenMessagingConnectionTask() {
        return new OpenMessagingConnectionTask();
    }

    /**
     * Send thread timeout defaults to 7200000 ms, two hours; incoming store retries default to 3
     * attempts, 1000 ms apart.
     */
    protected Task createSendTask() {
        int incomingStoreAttemps = getIncomingStoreAttempts();
        long incomingStoreRetryInterval = getIncomingStoreRetryInterval();
        long timeout = getSendThreadTimeout();

        SendTask sendTask = new SendTask();

        sendTask.setSendThreadTimeout(timeout);
        sendTask.setFilenameMaxLength(getFilenameMaxLength());
        sendTask.setFileFullPathMaxLength(getFileFullPathMaxLength());
        sendTask.setIncomingStoreAttemps(incomingStoreAttemps);
        sendTask.setIncomingStoreRetryInterval(incomingStoreRetryInterval);

        return sendTask;
    }

    /**
     * Unlike createSendTask, sets no send thread timeout; the retry count and interval come from
     * the same settings with the same defaults.
     */
    protected Task createHttpSendTask() {
        int incomingStoreAttemps = getIncomingStoreAttempts();
        getIncomingStoreAttempts();
        long incomingStoreRetryInterval = getIncomingStoreRetryInterval();

        HttpSendTask sendTask = new HttpSendTask();

        sendTask.setFilenameMaxLength(getFilenameMaxLength());
        sendTask.setFileFullPathMaxLength(getFileFullPathMaxLength());
        sendTask.setIncomingStoreAttemps(incomingStoreAttemps);
        sendTask.setIncomingStoreRetryInterval(incomingStoreRetryInterval);

        return sendTask;
    }

    /**
     * Gets only the two length limits, with no timeouts or retry settings.
     */
    protected Task createHttpReceiveTask() {
        HttpReceiveTask receiveTask = new HttpReceiveTask();

        receiveTask.setFilenameMaxLength(getFilenameMaxLength());
        receiveTask.setFileFullPathMaxLength(getFileFullPathMaxLength());

        return receiveTask;
    }

    /**
     * Two separate timeouts: the receiving timeout defaults to 10000 ms, the receiving thread
     * timeout to 600000 ms, ten minutes.
     */
    protected Task createReceiveTask() {
        long receivingTimeout = getReceivingTimeout();
        long timeout = getReceivingThreadTimeout();

        ReceiveTask receiveTask = new ReceiveTask();

        receiveTask.setFilenameMaxLength(getFilenameMaxLength());
        receiveTask.setFileFullPathMaxLength(getFileFullPathMaxLength());
        receiveTask.setReceivingTimeout(receivingTimeout);
        receiveTask.setReceivingThreadTimeout(timeout);

        return receiveTask;
    }

    /**
     * Process, deprocess and deprocess-pending tasks are configured alike: restricted file list,
     * both length limits and incoming store retries.
     */
    protected Task createProcessTask() {
        int incomingStoreAttemps = getIncomingStoreAttempts();
        long incomingStoreRetryInterval = getIncomingStoreRetryInterval();

        ProcessTask processTask = new ProcessTask();
        processTask.setRestrictedFiles(getRestrictedFiles());
        processTask.setFilenameMaxLength(getFilenameMaxLength());
        processTask.setFileFullPathMaxLength(getFileFullPathMaxLength());
        processTask.setIncomingStoreAttemps(incomingStoreAttemps);
        processTask.setIncomingStoreRetryInterval(incomingStoreRetryInterval);

        return processTask;
    }

    protected Task createDeprocessTask() {
        int incomingStoreAttemps = getIncomingStoreAttempts();
        long incomingStoreRetryInterval = getIncomingStoreRetryInterval();

        DeprocessTask deprocessTask = new DeprocessTask();
        deprocessTask.setRestrictedFiles(getRestrictedFiles());
        deprocessTask.setFilenameMaxLength(getFilenameMaxLength());
        deprocessTask.setFileFullPathMaxLength(getFileFullPathMaxLength());
        deprocessTask.setIncomingStoreAttemps(incomingStoreAttemps);
        deprocessTask.setIncomingStoreRetryInterval(incomingStoreRetryInterval);

        return deprocessTask;
    }

    /**
     * Shares the send thread timeout setting with SendTask, so both default to two hours and
     * change together.
     */
    protected Task createAcknowledgementTask() {
        long timeout = getSendThreadTimeout();

        AcknowledgementTask acknowledgementTask = new AcknowledgementTask();
        acknowledgementTask.setFilenameMaxLength(getFilenameMaxLength());
        acknowledgementTask.setFileFullPathMaxLength(getFileFullPathMaxLength());
        acknowledgementTask.setSendThreadTimeout(timeout);

        return acknowledgementTask;
    }

    protected Task createHttpSendAcknowledgementTask() {
        HttpSendAcknowledgementTask acknowledgementTask = new HttpSendAcknowledgementTask();
        acknowledgementTask.setFilenameMaxLength(getFilenameMaxLength());
        acknowledgementTask.setFileFullPathMaxLength(getFileFullPathMaxLength());

        return acknowledgementTask;
    }

    protected Task createDeprocessPendingTask() {
        int incomingStoreAttemps = getIncomingStoreAttempts();
        long incomingStoreRetryInterval = getIncomingStoreRetryInterval();

        DeprocessPendingTask deprocessPendingTask = new DeprocessPendingTask();
        deprocessPendingTask.setRestrictedFiles(getRestrictedFiles());
        deprocessPendingTask.setFilenameMaxLength(getFilenameMaxLength());
        deprocessPendingTask.setFileFullPathMaxLength(getFileFullPathMaxLength());
        deprocessPendingTask.setIncomingStoreAttemps(incomingStoreAttemps);
        deprocessPendingTask.setIncomingStoreRetryInterval(incomingStoreRetryInterval);

        return deprocessPendingTask;
    }

    /**
     * The default of 300000 ms, five minutes, goes to Utils.getLongValue as its fallback; the same
     * pattern, with its own key and default, holds for the getters below.
     */
    private long getCommandTimeout() {
        String valueStr = this.configuration.getSystemProfileSetting(strings[2]);
        return Utils.getLongValue(valueStr, 300000L);
    }

    private long getSendThreadTimeout() {
        String valueStr = this.configuration.getSystemProfileSetting(strings[0]);
        return Utils.getLongValue(valueStr, 7200000L);
    }

    private long getReceivingTimeout() {
        String valueStr = this.configuration.getSystemProfileSetting(strings[18]);
        return Utils.getLongValue(valueStr, 10000L);
    }

    private long getReceivingThreadTimeout() {
        String valueStr = this.configuration.getSystemProfileSetting(strings[5]);
        return Utils.getLongValue(valueStr, 600000L);
    }

    /**
     * Attempt count is read as an int setting, with a default of 3.
     */
    private int getIncomingStoreAttempts() {
        String valueStr = this.configuration.getSystemProfileSetting(strings[9]);
        return Utils.getIntValue(valueStr, 3);
    }

    private long getIncomingStoreRetryInterval() {
        String valueStr = this.configuration.getSystemProfileSetting(strings[4]);
        return Utils.getLongValue(valueStr, 1000L);
    }

    private long getRunTaskTimeout() {
        String valueStr = this.configuration.getSystemProfileSetting(strings[1]);
        return Utils.getLongValue(valueStr, 60000L);
    }

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 is below Integer.MAX_VALUE, so the int product does not
     * overflow; it widens to long when passed as the default.
     */
    private long getRunTaskRetention() {
        // It should be 24 hours in milliseconds.
        int retentionTime = 24 * 60 * 60 * 1000;

        String valueStr = this.configuration.getSystemProfileSetting(strings[14]);
        return Utils.getLongValue(valueStr, retentionTime);
    }

    /**
     * Wraps the single setting in a Properties object so PropertiesUtils.getPropertyList can split
     * it into a list, with strings[3] as its third argument.
     */
    protected String[] getRestrictedFiles() {
        Properties props = new Properties();

        String restrictedFiles = this.configuration.getSystemProfileSetting(strings[7]);
        // Properties.setProperty rejects a null value, so an absent setting becomes an empty
        // string.
        props.setProperty(strings[7], restrictedFiles == null ? "" : restrictedFiles);

        String[] files = PropertiesUtils.getPropertyList(props, strings[7], strings[3]);
        // Entries are lowercased in place; when SendTask.singlePassMode is non-zero the loop stops
        // after the first, e.g. {"A.TXT","B.DAT"} becomes {"a.txt","B.DAT"} instead of
        // {"a.txt","b.dat"}.
        for (int i = 0; i < files.length; i++) {
            files[i] = files[i].toLowerCase();
            if (SendTask.singlePassMode != 0) {
                break;
            }
        }
        return files;
    }

    private int getFilenameMaxLength() {
        String valueStr = this.configuration.getSystemProfileSetting(strings[13]);
        return Utils.getIntValue(valueStr, ApplicationDefaults.getMessageFilenameMaxLength());
    }

    /**
     * Default full path limit is the filename limit plus the directory name limit plus one char,
     * e.g. 100 + 50 + 1 = 151.
     */
    private int getFileFullPathMaxLength() {
        String valueStr = this.configuration.getSystemProfileSetting(strings[10]);
        return Utils.getIntValue(valueStr, ApplicationDefaults.getMessageFilenameMaxLength()
            + ApplicationDefaults.getDirectoryNameMaxLength() + 1);
    }

    /**
     * Lookup table of setting keys and messages used by the methods above; filled once by the
     * static block below when the class loads.
     */
    private final static String[] strings;
    static {
        // Holds at most 19 entries; the blocks together must not produce more, or the store below
        // throws ArrayIndexOutOfBoundsException.
        String[] decryptedStrings = new String[19];
        int stringCount = 0;

        // Each block starts with an entry of fixed length; every following entry
        // is preceded by one char holding its length.
        String[] encryptedBlocks = { "", "" };
        // Length of the first entry in each block, matched by index to encryptedBlocks.
        int[] firstLengths = { 26, 27 };

        for (int block = 0; block < encryptedBlocks.length; block++) {
            String encryptedString = encryptedBlocks[block];
            int totalLength = encryptedString.length();
            int entryLength = firstLengths[block];
            int pos = 0;
            // Walks a block entry by entry: take entryLength chars at pos, transform them, store
            // the result, then read the next length char. E.g. a 32-char block with first length
            // 26 and a length char of 5 at index 26 gives two entries, stopping when pos reaches
            // 32.
            while (true) {
                char[] charEncryptedString = encryptedString.substring(pos, pos + entryLength).toCharArray();
                for (int i = 0; i < charEncryptedString.length; i++) {
                    char key;
                    // Each char is XORed with a seven-char key cycle chosen by i % 7; i restarts
                    // at 0 for every entry, so each entry begins at the first key char.
                    switch (i % 7) {
                        case 0:
                            key = '>';
                            break;
                        case 1:
                            key = 'c';
                            break;
                        case 2:
                            key = '#';
                            break;
                        case 3:
                            key = 'L';
                            break;
                        case 4:
                            key = '#';
                            break;
                        case 5:
                            key = '\023';
                            break;
                        default:
                            key = '\020';
                    }
                    charEncryptedString[i] = (char) (charEncryptedString[i] ^ key);
                }
                // intern makes equal entries share one canonical String instance.
                decryptedStrings[stringCount++] = new String(charEncryptedString).intern();

                pos += entryLength;
                if (pos >= totalLength) {
                    break;
                }
                // A length char's numeric value is the next entry's length, so one entry can be up
                // to 65535 chars long.
                entryLength = encryptedString.charAt(pos);
                pos++;
            }
        }

        // Assigned only after every block is processed, so the table is complete by the time the
        // class finishes loading.
        strings = decryptedStrings;
    }
}
