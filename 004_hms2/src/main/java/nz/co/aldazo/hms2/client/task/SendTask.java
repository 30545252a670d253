/*
 * Uploads each active user's queued outgoing message files and records the outcome of every
 * attempt. perform counts the queued files first to size the progress bars, then for each
 * connected user lists the send directory, reloads that user's file-count and total-size limits,
 * and sends file by file. Each file is sent on its own SendThread while perform waits on the
 * shared lock for at most sendThreadTimeout; cancel notifies that lock to end the wait early.
 * Successes, failures, timeouts and limit notes are collected in a ProcessSummary and logged, and
 * the task state is set last.
 */
package nz.co.aldazo.hms2.client.task;

import java.net.URL;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.PerformanceLog;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.client.IError;
import nz.co.aldazo.hms2.client.MessagingData;
import nz.co.aldazo.hms2.client.ProcessSummary;
import nz.co.aldazo.hms2.client.standard.ClientRouting;
import nz.co.aldazo.hms2.client.standard.StandardClient;
import nz.co.aldazo.hms2.connection.global.request.ConnectionResultDetailData;
import nz.co.aldazo.hms2.exception.FileSizeRestrictionException;
import nz.co.aldazo.hms2.exception.OperationCancelledException;
import nz.co.aldazo.hms2.exception.OperationTimedOutException;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.messaging.MessageStore;
import nz.co.aldazo.hms2.processor.MessageProcessor;

import org.apache.commons.lang.StringUtils;

public class SendTask extends AbstractTask {

    /**
     * Monitor that perform waits on while a file is sent and that cancel notifies; getLOCK exposes
     * it so other objects can use the same monitor.
     */
    private final Object lock = new Object();

    /**
     * Two hours as 2 × 3600 s × 1000 ms.
     */
    static final long TWO_HOURS_MILLIS = 7200000L;

    /**
     * Same value that refreshFileRestrictionSettings passes as the default file count.
     */
    private static final int DEFAULT_MAX_FILE_COUNT = 500;

    /**
     * Default total uncompressed size, 5 × 1024 × 1024 bytes; refreshFileRestrictionSettings
     * passes the same value as its default.
     */
    private static final long DEFAULT_MAX_TOTAL_FILE_SIZE = 5242880L;
    /**
     * Passed straight to Object.wait, so a value of 0 makes perform wait until notified, with no
     * time limit.
     */
    protected long sendThreadTimeout;
    /**
     * Reloaded for each user before that user's files are sent; -1 disables the count check.
     */
    protected int maxFileCount;
    /**
     * Reloaded for each user; -1 disables the size check, and otherwise the limit is compared
     * against the running sum of uncompressed sizes.
     */
    protected long maxTotalFileSize;

    /**
     * One routing instance is shared by every SendThread this task creates.
     */
    private ClientRouting routing;
    boolean stopRequested;

    /**
     * perform, countQueuedMessages, reportErrors and the acknowledgement override each copy this
     * into a local at the start; 0 gives the normal flow, and any other value makes the loops stop
     * after their first pass.
     */
    public static int singlePassMode = 0;

    public SendTask() {
        routing = new ClientRouting();
    }

    public void setSendThreadTimeout(long millis) {
        sendThreadTimeout = millis;
    }

    public long getSendThreadTimeout() {
        return sendThreadTimeout;
    }

    boolean isStopRequested() {
        return stopRequested;
    }

    /**
     * After the base class marks the task cancelled, this wakes one thread blocked in the send
     * wait, so perform does not sit out the full timeout.
     */
    @Override
    public void cancel() {
        super.cancel();
        synchronized (getLOCK()) {
            getLOCK().notify();
        }
    }

    /**
     * Checked before every file in perform; besides cancel, abort and stop, a JMS or GCS
     * connection error for this user also ends that user's sending.
     */
    boolean shouldAbortSending(UserProfile user) {
        if (isCancelled() || abortRequested) {
            return true;
        }
        if (stopRequested) {
            return true;
        }
        if (getConnectionManager().isJmsConnectionErrorOccurred(user)) {
            return true;
        }
        if (getConnectionManager().isGcsConnectionErrorOccurred(user)) {
            return true;
        }
        return false;
    }

    /**
     * The same checks without the connection errors; used between users, so one user's connection
     * failure does not stop the other users from sending.
     */
    boolean isCancelledOrStopped() {
        if (isCancelled() || abortRequested) {
            return true;
        }
        if (stopRequested) {
            return true;
        }
        return false;
    }

    /**
     * Runs one send pass over all active users and ends by setting the task state; the cancelled
     * path sets state 3, abort or stop sets state 2, and a completed pass sets state 1.
     */
    @Override
    public void perform() {
        int i = singlePassMode;
        // Only the cancelled flag is cleared here; abortRequested and stopRequested keep their
        // values.
        resetState();
        boolean success = false;
        ProcessSummary summary = new ProcessSummary();
        UserProfile users[] = getActiveUserProfiles();
        // With no active users the pass ends at state 1 before any task is shown.
        if (users.length == 0) {
            finishNoUsers();
            return;
        }
        int taskId = userInterface.showTask(strings[11]);
        // The task entry stays shown while the queue is counted, then it is updated.
        int gcsFileCount = countQueuedMessages(users);
        userInterface.updateTask(taskId, true);
        // Nothing queued for any connected user also ends at state 1.
        if (gcsFileCount == 0) {
            finishNoMessages();
            return;
        }
        if (isCancelled()) {
            finishCancelled();
            return;
        }
        // The overall bar is sized to the queued count from every user; each successful send
        // advances it by one.
        int uploadFilesProgress = userInterface.showProgress(strings[45], gcsFileCount);
        // Gets the limit-exceeded notes that logProcessSummary writes out.
        List notes = new LinkedList();
        for (int j = 0; j < users.length; j++) {
            if (isCancelledOrStopped()) {
                break;
            }
            if (!getConnectionManager().isConnected(users[j]) && i == 0) {
                continue;
            }
            String name = users[j].getName();
            String mailbox = users[j].getMessaging().getMailbox();
            String owner = users[j].getMessaging().getSessionID();
            MessageSpecManager msm = users[j].getMessageSpecManager();
            MessageSpec specs[] = msm.getMessageSpecs();
            if (specs.length == 0 && i == 0) {
                continue;
            }
            MessageStore messages = users[j].getMessageStore();
            MessagingData data = new MessagingData();
            data.setMessaging(users[j].getMessaging());
            data.setMessageStore(messages);
            data.setMessageSpecManager(msm);
            userInterface.setUsername(name + strings[31] + DotNetNaming.fromDotNetName(mailbox) + "");
            URL gcsFiles[] = null;
            try {
                // Failing to convert a directory or to list the send directory is logged and
                // recorded in the summary, and that user is skipped.
                URL errorDirectory = messages.convertToURL(msm.getSendErrorDirectory());
                data.setErrorDirectory(errorDirectory);
                gcsFiles = messages.list(messages.convertToURL(msm.getSendDirectory()));
                if (gcsFiles.length == 0 && i == 0) {
                    continue;
                }
            } catch (Exception e) {
                logToErrorLog(strings[9] + StandardClient.version + strings[42] + name + "", e, owner, mailbox);
                summary.addMessage(name, strings[41], strings[51] + e.getMessage());
                if (i == 0) {
                    continue;
                }
            }
            // Limits come from this user's profile, so each user's files are checked against that
            // user's own settings.
            refreshFileRestrictionSettings(users[j]);
            // These counters restart for each user; the size sum grows only by files that were
            // sent.
            int uncompressedContentSizeSum = 0;
            int totalJmsMesagesSent = 0;
            int errorCount = 0;
            int sendProgress = userInterface.showIndentedProgress(name, gcsFiles.length);
            for (int k = 0; k < gcsFiles.length && !shouldAbortSending(users[j]); k++) {
                URL gcsFile = gcsFiles[k];
                Date initialRequestSendTime = new Date();
                // Only successful sends are counted: with a limit of 500, once 500 files have gone
                // the next file reports the limit and stops this user's loop.
                if (checkFileCountLimit(totalJmsMesagesSent, name, owner, mailbox, notes) && i == 0) {
                    break;
                }
                // Projected sum that includes this file; for example, 5,000,000 bytes sent plus a
                // 300,000-byte file gives 5,300,000, which is over 5,242,880, so the loop stops
                // before sending. A file whose size cannot be read adds 0.
                int totalSize = uncompressedContentSizeSum + getUncompressedSize(gcsFile, messages);
                if (checkTotalSizeLimit((long) totalSize, name, owner, mailbox, notes) && i == 0) {
                    break;
                }
                // The same MessagingData is reused for each file of this user, and setMessage
                // points it at the current file.
                data.setMessage(gcsFile);
                // Default type text, used when no proxy can be obtained for the summary.
                String type = strings[28];
                boolean hasTimedOut = false;
                SendThread sender = new SendThread(this, data, routing);
                sender.start();
                // Wait until the sender completes, the timeout elapses or cancel() wakes us up
                synchronized (getLOCK()) {
                    // Skips the wait if the sender already finished before the lock was taken.
                    if (!sender.isCompleted()) {
                        try {
                            getLOCK().wait(sendThreadTimeout);
                        } catch (Exception exception) {
                        }
                    }
                }
                // A sender that is still running after the wait counts as timed out unless the
                // task was cancelled; in both cases its thread is killed.
                if (!sender.isCompleted()) {
                    if (!isCancelled()) {
                        hasTimedOut = true;
                        Date now = new Date();
                        performanceLog().logServerResponseTime(mailbox, strings[54], strings[12], initialRequestSendTime, now, strings[24]);
                    }
                    Utils.killThread(sender);
                }
                // Read only after the sender has finished or been killed.
                success = sender.isSent();
                MessageProxy proxy = data.getMessageProxy();
                if (proxy != null) {
                    type = getType(proxy);
                }
                // When the sender left no proxy, the stored file is deserialized to find the
                // message type; any failure here is ignored and the default type stays.
                if (proxy == null || i != 0) {
                    try {
                        proxy = (MessageProxy) FileUtils.deserialize(messages.retrieve(gcsFiles[k]));
                        data.setMessageProxy(proxy);
                        type = getType(proxy);
                    } catch (Exception exception) {
                    }
                }
                IError errors[] = data.getErrors();
                // Every file that produced errors raises errorCount by one, and reportErrors puts
                // that number in the file's first error line.
                if (errors.length > 0) {
                    errorCount++;
                    reportErrors(summary, name, type, errors, proxy, errorCount, owner, mailbox);
                }
                if (success) {
                    reportSuccess(summary, sendProgress, uploadFilesProgress, name, type, proxy);
                    totalJmsMesagesSent++;
                    // The projected sum is kept only on success, so the size of a failed file does
                    // not count toward the limit.
                    uncompressedContentSizeSum = totalSize;
                }
                // A failure is always recorded; a timeout is reported as a timeout, and a
                // cancellation is reported only when the file did not time out.
                if (!success || i != 0) {
                    summary.addFailure(name, type);
                    if (hasTimedOut) {
                        reportTimeout(summary, name, mailbox, owner, type, proxy);
                    }
                    if ((!hasTimedOut || i != 0) && isCancelled()) {
                        reportCancelled(summary, name, mailbox, owner, type);
                    }
                }
                // On abort or stop the warning is shown and the loop continues, but the loop
                // condition then ends it because shouldAbortSending returns true.
                if (abortRequested || stopRequested) {
                    String sUserMessage = strings[40];
                    userInterface.showWarning(sUserMessage);
                    summary.addMessage(name, type, sUserMessage);
                    if (i == 0) {
                        continue;
                    }
                }
                // A connection error only adds a warning here; the loop condition ends this user's
                // sending on the next check.
                if (getConnectionManager().isGcsConnectionErrorOccurred(users[j]) || getConnectionManager().isJmsConnectionErrorOccurred(users[j])) {
                    String sUserMessage = strings[2] + name + "";
                    userInterface.showWarning(sUserMessage);
                    summary.addMessage(name, type, sUserMessage);
                }
                if (i != 0) {
                    break;
                }
            }
            // The per-user sent count is stored only when connection result details exist for the
            // user.
            ConnectionResultDetailData result = getConnectionManager().getConnectionResultDetailData(users[j]);
            if (result != null) {
                result.setJmsSentCount(totalJmsMesagesSent);
            }
            if (i != 0) {
                break;
            }
        }

        // Cancellation takes precedence over abort or stop, and both take precedence over normal
        // completion.
        if (isCancelled()) {
            logProcessSummary(strings[4], summary, notes);
            setState(3);
            if (i == 0) {
                return;
            }
        }
        if (abortRequested || stopRequested) {
            logProcessSummary(strings[34], summary, notes);
            setState(2);
            if (i == 0) {
                return;
            }
        }
        logProcessSummary(strings[30], summary, notes);
        // State 1 is set only if nothing moved the state away from the 0 that resetState set.
        if (getState() == 0) {
            setState(1);
        }
    }

    /**
     * Deserializes the whole stored message to read its uncompressed size; any failure yields 0,
     * so an unreadable file never trips the size limit.
     */
    private int getUncompressedSize(URL retrurl, MessageStore messages) {
        int uncompressedContentSize = 0;
        try {
            MessageProxy mp = (MessageProxy) FileUtils.deserialize(messages.retrieve(retrurl));
            uncompressedContentSize = mp.getUncompressedContentSize();
        } catch (Exception e) {
            uncompressedContentSize = 0;
        }
        return uncompressedContentSize;
    }

    /**
     * Returns true when the limit is reached; because the test is fileCount < maxFileCount,
     * exactly maxFileCount files may be sent.
     */
    private boolean checkFileCountLimit(int fileCount, String user, String owner, String mailbox, List notes) {
        if (maxFileCount == -1) {
            return false;
        }
        if (fileCount < maxFileCount) {
            return false;
        }
        reportFileCountExceeded(user, owner, mailbox, notes);
        return true;
    }

    private void reportFileCountExceeded(String user, String owner, String mailbox, List notes) {
        // The exception is built only to go into the error log, never thrown.
        FileSizeRestrictionException ise = new FileSizeRestrictionException(strings[7] + maxFileCount + strings[36]);
        userInterface.showWarning(strings[29] + maxFileCount + strings[16] + user + "");
        logToErrorLog(strings[50] + StandardClient.version + strings[20] + user + "", ise, owner, mailbox);
        notes.add(strings[33] + maxFileCount + strings[32] + user + "");
    }

    /**
     * Uses <=, so a sum exactly equal to the limit is still allowed.
     */
    private boolean checkTotalSizeLimit(long uncompressedSizeSum, String user, String owner, String mailbox, List notes) {
        if (maxTotalFileSize == -1) {
            return false;
        }
        if (uncompressedSizeSum <= maxTotalFileSize) {
            return false;
        }
        reportTotalSizeExceeded(user, owner, mailbox, notes);
        return true;
    }

    private void reportTotalSizeExceeded(String user, String owner, String mailbox, List notes) {
        // Built for the error log only, like the file-count exception.
        Exception ise = new FileSizeRestrictionException(strings[5] + maxTotalFileSize + strings[8]);
        userInterface.showWarning(strings[25] + maxTotalFileSize + strings[37] + user + "");
        logToErrorLog(strings[9] + StandardClient.version + strings[53] + user + "", ise, owner, mailbox);
        notes.add(strings[22] + maxTotalFileSize + strings[39] + user + "");
    }

    /**
     * Ends a pass that was cancelled after the queue count, before any file was sent.
     */
    private void finishCancelled() {
        getConfiguration().getEventLog().log(strings[43]);
        setState(3);
    }

    private void finishNoMessages() {
        userInterface.showText(strings[23]);
        getConfiguration().getEventLog().log(strings[21]);
        setState(1);
    }

    private void finishNoUsers() {
        userInterface.showText(strings[26]);
        getConfiguration().getEventLog().log(strings[35]);
        setState(1);
    }

    private void resetState() {
        setCancelled(false);
        setState(0);
        getConfiguration().getEventLog().log(strings[18]);
    }

    /**
     * Expects a non-null proxy, because the proxy's content size is added to the bytes-sent total;
     * both the per-user bar and the overall bar advance.
     */
    private void reportSuccess(ProcessSummary summary, int sendProgress, int uploadFilesProgress, String user, String type, MessageProxy proxy) {
        userInterface.updateBytesSent(proxy.getContentSize());
        userInterface.updateProgress(sendProgress);
        userInterface.updateProgress(uploadFilesProgress);
        summary.addSuccess(user, type);
    }

    private void reportCancelled(ProcessSummary summary, String user, String mailbox, String owner, String type) {
        // Built only to be logged with the cancellation message.
        Exception ice = new OperationCancelledException(strings[56]);
        userInterface.showWarning(strings[1]);
        summary.addMessage(user, type, strings[0]);
        logToErrorLog(strings[9] + StandardClient.version + strings[15], ice, owner, mailbox);
    }

    private void reportTimeout(ProcessSummary summary, String user, String mailbox, String owner, String type, MessageProxy proxy) {
        Exception ice = new OperationTimedOutException(strings[55]);
        summary.addMessage(user, type, strings[17]);
        // Proxy details are appended to the log entry only when a proxy is known.
        logToErrorLog(strings[9] + StandardClient.version + strings[27] + (proxy == null ? "" : "\n" + proxy.toString()), ice, owner, mailbox);
    }

    /**
     * Adds up the send-directory listing sizes of connected users, stopping early on abort; a user
     * whose listing fails is logged and skipped. perform lists the directories again, so this
     * total only sizes the progress bar.
     */
    private int countQueuedMessages(UserProfile users[]) {
        int j = singlePassMode;
        int totalJmsMesagesToSend = 0;
        for (int i = 0; i < users.length && !abortRequested; i++) {
            if (!getConnectionManager().isConnected(users[i]) && j == 0) {
                continue;
            }
            MessageSpecManager messageSpecManager = users[i].getMessageSpecManager();
            MessageStore messageStore = users[i].getMessageStore();
            int subDirLength;
            try {
                subDirLength = messageStore.list(messageStore.convertToURL(messageSpecManager.getSendDirectory())).length;
                totalJmsMesagesToSend += subDirLength;
            } catch (Exception t) {
                if (Debug.isDebugMode(this)) Debug.debug(strings[46], t);
                String owner = getSessionID(users[i]);
                String username = getUsername(users[i]);
                logToErrorLog(strings[9] + StandardClient.version + strings[6], t, owner, username);
                if (j != 0) {
                    break;
                }
                continue;
            }
            ConnectionResultDetailData result = getConnectionManager().getConnectionResultDetailData(users[i]);
            if (result != null) {
                // Stores each user's own queued count, not the running total.
                result.setTotalJmsMsgsToSend(subDirLength);
            }
            if (j != 0) {
                break;
            }
        }
        return totalJmsMesagesToSend;
    }

    /**
     * The first error line carries the attempt count, the last carries a closing suffix, and any
     * in between are plain. With a single error only the first form applies, because k == 0 is
     * tested first. Errors that hold an exception are also written to the error log with the proxy
     * details.
     */
    private void reportErrors(ProcessSummary summary, String user, String type, IError errors[], MessageProxy proxy, int attemptCount, String owner, String mailbox) {
		int j = singlePassMode;
		for (int k = 0; k < errors.length; k++) {
            String message;
            if (k == 0) {
                String extra = errors[k].getException() == null ? "" : strings[52] + errors[k].getException().getMessage();
                message = "" + attemptCount + strings[47] + errors[k].getMessage() + extra;
            } else if (k == errors.length - 1) {
                String extra = errors[k].getException() == null ? "" : strings[44] + errors[k].getException().getMessage();
                message = errors[k].getMessage() + extra + strings[13];
            } else {
                String extra = errors[k].getException() == null ? "" : strings[44] + errors[k].getException().getMessage();
                message = errors[k].getMessage() + extra;
            }
            summary.addMessage(user, type, message);
            if (errors[k].getException() != null) {
                String contentDetails = strings[9] + StandardClient.version + strings[19] + user + strings[3] + type + strings[38] + errors[k].getMessage() + (proxy == null ? "" : "\n" + proxy.toString());
                logToErrorLog(contentDetails, errors[k].getException(), owner, mailbox);
            }
            if (j != 0) break;
		}
	}

    /**
     * The application type, plus a suffix when the message answers another one (responseTo is
     * set).
     */
    @Override
    protected String getType(MessageProxy proxy) {
        String responseTo = proxy.getResponseTo();
        return proxy.getApplicationType() + (responseTo == null || responseTo.length() == 0 ? "" : strings[49]);
    }

    PerformanceLog performanceLog() {
        return getConfiguration().getPerformanceLog();
    }

    /**
     * Reads both limits from the profile by key, falling back to 500 files and 5242880 bytes, and
     * reloads the rejected-message settings.
     */
    protected void refreshFileRestrictionSettings(UserProfile user) {
        maxFileCount = Utils.getIntValue(user.getProfileSetting(strings[10]), 500);
        maxTotalFileSize = Utils.getLongValue(user.getProfileSetting(strings[14]), 5242880L);
        loadRejectedMessageSettings(user);
    }

    /**
     * Builds a negative acknowledgement only when outgoing NACKs are enabled, an exception is
     * given, and the proxy exists and is not itself a response. It resolves the message spec from
     * the application type, uses that spec's acknowledgement directory as the deprocess directory
     * with a new processor, then delegates to the base class. A proxy without clear original
     * content ends in a thrown NullPointerException.
     */
    @Override
    protected void createAndStoreNegativeOutgoingAcknowledgement(MessagingData mdata, Exception eToInclude) throws Exception {
        int n = singlePassMode;
        if (!outgoingNackEnabled || mdata == null || eToInclude == null) {
            return;
        }
        MessageProxy messageProxy = mdata.getMessageProxy();
        if (messageProxy == null || StringUtils.isNotBlank(messageProxy.getResponseTo())) {
            return;
        }
        if (messageProxy.getClearOriginalContent() != null) {
            MessageSpecManager messageSpecManager = mdata.getMessageSpecManager();
            MessageSpec messageSpec = messageSpecManager.getMessageSpecByType(messageProxy.getApplicationType());
            mdata.setMessageSpec(messageSpec);
            mdata.setMessageSpecManager(messageSpecManager);

            URL deprocessDirectory = mdata.getMessageStore().convertToURL(messageSpec.getAcknowledgementDirectory());
            MessageProcessor messageProcessor = messageSpecManager.createMessageProcessor(messageSpec);
            mdata.setDeprocessDirectory(deprocessDirectory);
            mdata.setMessageProcessor(messageProcessor);
            
            super.createAndStoreNegativeOutgoingAcknowledgement(mdata, eToInclude);
            if (n == 0) {
                return;
            }
        }
        throw new NullPointerException(strings[48]);
    }

    public Object getLOCK() {
        return lock;
    }

    /**
     * The 57 entries are filled once by the static block; every user-facing and log text in this
     * class is taken from it by index.
     */
    private static final String[] strings;

    // Unpacks the string table: two packed blocks of length-prefixed segments, each segment XOR-encoded
    static {
        String[] decoded = new String[57];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int segmentLength = 'W';
        int position = -1;
        boolean lastBlock = false;
        while (true) {
            position++;
            // Takes the next segment after the current position, using the length read for it.
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                // The key for each character depends on its index within the segment modulo 7, and
                // the character is XORed with that key.
                switch (k % 7) {
                    case 0:
                        key = 68;
                        break;
                    case 1:
                        key = 47;
                        break;
                    case 2:
                        key = 122;
                        break;
                    case 3:
                        key = 58;
                        break;
                    case 4:
                        key = 95;
                        break;
                    case 5:
                        key = 61;
                        break;
                    default:
                        key = 32;
                        break;
                }
                chars[k] = (char) (chars[k] ^ key);
            }
            decoded[count++] = new String(chars).intern();
            position += segmentLength;
            if (position < packedLength) {
                // The character after a segment gives the length of the next segment.
                segmentLength = packed.charAt(position);
                continue;
            }
            // Once the second block is used up the loop stops; until then the state is reset to
            // start on that block.
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            segmentLength = '5';
            position = -1;
            lastBlock = true;
        }
        strings = decoded;
    }
}
