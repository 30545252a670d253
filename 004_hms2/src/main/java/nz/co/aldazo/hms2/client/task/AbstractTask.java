package nz.co.aldazo.hms2.client.task;

import java.net.URL;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.zalnoren.common.security.SimpleHashUtils;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.PerformanceLog;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.MessagingData;
import nz.co.aldazo.hms2.client.ProcessSummary;
import nz.co.aldazo.hms2.client.standard.IConnectionManager;
import nz.co.aldazo.hms2.client.standard.StandardClientUI;
import nz.co.aldazo.hms2.config.IConfiguration;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.FileLockedException;
import nz.co.aldazo.hms2.exception.MessageStoreWriteException;
import nz.co.aldazo.hms2.messaging.AcknowledgementProxy;
import nz.co.aldazo.hms2.messaging.IMessaging;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageStore;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * The common base of the client tasks: state, cancellation, the task's
 * configuration, connection manager and user interface, and the logging
 * shared by the tasks.
 */
public abstract class AbstractTask implements Task {

    public static boolean flag = false;

    /**
     * The user setting telling whether a rejected outgoing message is kept in
     * its error directory rather than deleted; a name chosen here, the real
     * one is hidden.
     */
    private static final String STORE_REJECTED_MESSAGE_SETTING = "message.rejected.store";

    /**
     * The user setting telling whether a rejected outgoing message gets a
     * negative acknowledgement for its sending application; a name chosen
     * here, the real one is hidden.
     */
    private static final String OUTGOING_NACK_SETTING = "message.outgoing.nack";

    protected StandardClientUI userInterface;

    private IConfiguration configuration;
    private IConnectionManager connectionManager;
    private UserProfile[] activeUserProfiles;
    private int state = WAITING;
    private final List links = new LinkedList();

    private int filenameMaxLength;
    private int fileFullPathMaxLength;
    private int incomingStoreAttemps;
    private long incomingStoreRetryInterval;

    boolean abortRequested;
    boolean aborted;
    boolean failed;
    boolean cancelled;
    boolean communicationErrorOccurred;
    boolean storeRejectedMessage;
    boolean outgoingNackEnabled;

    /** Hashes the original content kept in outgoing proxies, and restores it. */
    final SimpleHashUtils contentHasher = new SimpleHashUtils(AbstractTask.class.getName().getBytes());

    public abstract void perform();

    /**
     * The task is marked cancelled before waking its waiters, so threads that wake up see the
     * cancel.
     */
    public void cancel() {
        abortRequested = true;
        setCancelled(true);
        doNotifyAll();
    }

    public void setCancelled(boolean aFlag) {
        cancelled = aFlag;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public int getState() {
        return state;
    }

    public void setState(int newState) {
        state = newState;
    }

    public void addLink(Task link) {
        links.add(link);
    }

    public List getLinks() {
        return links;
    }

    /**
     * Wakes one thread waiting on this task and on each linked task.
     */
    public void doNotify() {
        // notify() needs this task's monitor, so it is taken just for the call. Linked tasks are
        // woken after it is let go.
        synchronized (this) {
            notify();
        }
        // Each linked task wakes its own links as well, so the links must not form a cycle.
        for (Iterator i = links.iterator(); i.hasNext();) {
            ((Task) i.next()).doNotify();
        }
    }

    /**
     * Wakes all threads waiting on this task and on each linked task.
     */
    public void doNotifyAll() {
        // Same rules as doNotify(), but every waiting thread is woken.
        synchronized (this) {
            notifyAll();
        }
        for (Iterator i = links.iterator(); i.hasNext();) {
            ((Task) i.next()).doNotifyAll();
        }
    }

    public void setUI(StandardClientUI ui) {
        userInterface = ui;
    }

    /**
     * A critical error is one after which the session cannot go on.
     */
    public boolean isCriticalErrorOccurred() {
        return failed;
    }

    public void setConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected IConfiguration getConfiguration() {
        return configuration;
    }

    public void setConnectionManager(IConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    protected IConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public void setActiveUserProfiles(UserProfile[] profiles) {
        activeUserProfiles = profiles;
    }

    /**
     * Returns the profiles set for this task, else the configuration's active
     * profiles.
     */
    public UserProfile[] getActiveUserProfiles() {
        // Read on each call, so until profiles are set the task follows the configuration's
        // current active profiles.
        if (activeUserProfiles == null) {
            return configuration.getActiveUserProfiles();
        }
        return activeUserProfiles;
    }

    public void setFilenameMaxLength(int length) {
        filenameMaxLength = length;
    }

    public int getFilenameMaxLength() {
        return filenameMaxLength;
    }

    public void setFileFullPathMaxLength(int length) {
        fileFullPathMaxLength = length;
    }

    public int getFileFullPathMaxLength() {
        return fileFullPathMaxLength;
    }

    public void setIncomingStoreAttemps(int attempts) {
        incomingStoreAttemps = attempts;
    }

    public int getIncomingStoreAttemps() {
        return incomingStoreAttemps;
    }

    public void setIncomingStoreRetryInterval(long millis) {
        incomingStoreRetryInterval = millis;
    }

    public long getIncomingStoreRetryInterval() {
        return incomingStoreRetryInterval;
    }

    /**
     * Takes the handling of rejected outgoing messages from the settings of
     * the user whose messages the task works on next.
     */
    protected void loadRejectedMessageSettings(UserProfile user) {
        // A missing setting, or any value other than "true" in any case, gives false.
        storeRejectedMessage = Boolean.parseBoolean(user.getProfileSetting(STORE_REJECTED_MESSAGE_SETTING));
        outgoingNackEnabled = Boolean.parseBoolean(user.getProfileSetting(OUTGOING_NACK_SETTING));
    }

    protected PerformanceLog getPerformanceLog2() {
        return configuration.getPerformanceLog();
    }

    /**
     * Writes the summary of a task, with its notes, to the event log.
     */
    protected void logProcessSummary(String heading, ProcessSummary summary, List notes) {
        // A null heading shows as "null".
        StringBuilder text = new StringBuilder(String.valueOf(heading));
        String table = summary.getResultTable();
        // An empty result table is left out, so the heading does not get an empty line after it.
        if (table.length() > 0) {
            text.append(System.getProperty("line.separator")).append(table);
        }
        // Notes may be null. Each note goes on its own line, as its toString() text.
        if (notes != null) {
            for (Iterator i = notes.iterator(); i.hasNext();) {
                text.append(System.getProperty("line.separator")).append(i.next());
            }
        }
        configuration.getEventLog().log(text.toString());
    }

    /**
     * Writes the outcome of a task and the time it took to the event log.
     */
    protected void logEventStatus(long startMillis, String message, String taskName, String status) {
        long elapsed = System.currentTimeMillis() - startMillis;
        // The elapsed time is passed as text so MessageFormat does not group its digits. For
        // example, 1250 ms shows as "1250 ms" rather than "1,250 ms".
        configuration.getEventLog().log(MessageFormat.format("{0}: {1} {2} ({3} ms)",
                taskName, message, status, String.valueOf(elapsed)));
    }

    protected void logToErrorLog(String message, Throwable error, String sessionID, String username) {
        configuration.getErrorLog().log(message, error, sessionID, username);
    }

    protected String getSessionID(UserProfile profile) {
        IMessaging messaging = profile.getMessaging();
        return messaging == null ? null : messaging.getSessionID();
    }

    protected String getUsername(UserProfile profile) {
        IMessaging messaging = profile.getMessaging();
        return messaging == null ? null : messaging.getUsername();
    }

    protected String getType(MessageProxy proxy) {
        return proxy.getApplicationType();
    }

    /**
     * Tells whether the error may pass: a communication, connection or write
     * failure, or a locked file.
     */
    boolean isTemporaryError(Exception e) {
        // Matches the type anywhere in the cause chain, e itself included. A write failure counts
        // only when it is e itself.
        return e instanceof CommunicationException
            || ExceptionUtils.indexOfType(e, CommunicationException.class) != -1
            || e instanceof ConnectionException
            || ExceptionUtils.indexOfType(e, ConnectionException.class) != -1
            || ExceptionUtils.indexOfType(e, FileLockedException.class) != -1
            || e instanceof MessageStoreWriteException;
    }

    /**
     * Creates the negative acknowledgement of an outgoing message that was
     * rejected and stores its content in the data's deprocess directory, for
     * the sending application to read.
     */
    protected void createAndStoreNegativeOutgoingAcknowledgement(MessagingData data, Exception cause)
            throws Exception {
        AcknowledgementProxy nack = data.getMessageProcessor().createRawOutgoingNegativeAcknowledgement(
                data.getMessageProxy(), cause);
        // With no acknowledgement created, nothing is stored and no error is raised.
        if (nack == null) {
            return;
        }
        String filename = nack.getFilename();
        // A missing or empty filename is replaced by a fresh message ID, so the content is never
        // stored without a name.
        if (filename == null || filename.length() == 0) {
            filename = MessageProxy.createMessageID();
        }
        MessageStore store = data.getMessageStore();
        URL url = store.convertToURL(FileUtils.getPath(data.getDeprocessDirectory()), filename);
        store.store(nack.getContent(), url);
    }
}
