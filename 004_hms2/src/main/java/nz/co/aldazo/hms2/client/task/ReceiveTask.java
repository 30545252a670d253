/*
 * Pulls each connected profile's waiting messages from the messaging connection into its receive
 * directory. perform loops the profiles, and receiveFromProfile runs receiveMessages on its own
 * thread and waits for it at most receivingThreadTimeout. If the thread is still running after
 * that, it is handed to Utils.killThread and a receive error is flagged. receiveMessages stores
 * each received message as a serialized proxy and commits the receive only after the store. On
 * failure it rolls the receive back.
 */
package nz.co.aldazo.hms2.client.task;

import java.net.URL;

import javax.jms.Message;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.client.ProcessSummary;
import nz.co.aldazo.hms2.client.RealtimeManager;
import nz.co.aldazo.hms2.messaging.IMessaging;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.messaging.MessageStore;

/**
 * Receives the messages waiting on the messaging router for each connected
 * profile and stores them in the profile's receive directory, where the
 * deprocess task picks them up.
 */
public class ReceiveTask extends AbstractTask {

    private long receivingTimeout;
    private long receivingThreadTimeout;

    /** How long to wait for the next message before the mailbox counts as empty. */
    public void setReceivingTimeout(long millis) {
        receivingTimeout = millis;
    }

    /** How long the receiving of one profile may take in all. */
    public void setReceivingThreadTimeout(long millis) {
        receivingThreadTimeout = millis;
    }

    @Override
    public void perform() {
        setCancelled(false);
        setState(PERFORMING);
        ProcessSummary summary = new ProcessSummary();
        UserProfile[] profiles = getActiveUserProfiles();
        for (int i = 0; i < profiles.length && !isCancelled(); i++) {
            if (getConnectionManager().isMessagingConnected(profiles[i])) {
                receiveFromProfile(profiles[i], summary);
            }
        }
        // Both branches log the summary; a cancel sets CANCELLED, otherwise SUCCEEDED is set only
        // if no profile set FAILED.
        if (isCancelled()) {
            logProcessSummary(getClass().getName(), summary, null);
            setState(CANCELLED);
            return;
        }
        logProcessSummary(getClass().getName(), summary, null);
        if (getState() == PERFORMING) {
            setState(SUCCEEDED);
        }
    }

    private void receiveFromProfile(final UserProfile profile, final ProcessSummary summary) {
        final String name = profile.getName();
        final int taskIndex = userInterface.showTask(name);
        // A one-element array lets the receiving thread hand its result back; it stays false if
        // the thread has not returned by the time it is read.
        final boolean[] succeeded = { false };
        Thread receiver = new Thread(getClass().getName() + " " + name) {
            @Override
            public void run() {
                succeeded[0] = receiveMessages(profile, summary);
            }
        };
        receiver.start();
        try {
            // By the Thread.join contract, a timeout of 0 waits until the thread ends.
            receiver.join(receivingThreadTimeout);
        } catch (InterruptedException e) {
            // An interrupt while waiting cancels this task and wakes its linked tasks, and the
            // receiving loop stops at its next check.
            cancel();
        }
        if (receiver.isAlive()) {
            Utils.killThread(receiver);
            getConnectionManager().setJmsReceiveErrorOccurred(profile, true);
            summary.addMessage(name, "timed out after " + receivingThreadTimeout + " ms");
            setState(FAILED);
        }
        userInterface.updateTask(taskIndex, succeeded[0]);
    }

    /**
     * Takes the messages one at a time: each is stored, then the receive is
     * committed and the message registered as received.
     */
    private boolean receiveMessages(UserProfile profile, ProcessSummary summary) {
        String name = profile.getName();
        IMessaging messaging = profile.getMessaging();
        MessageStore store = profile.getMessageStore();
        MessageSpecManager manager = profile.getMessageSpecManager();
        try {
            URL receiveUrl = store.convertToURL(manager.getReceiveDirectory());
            while (!isCancelled()) {
                Message message = messaging.receiveMessage(receivingTimeout);
                // A null result means no message came within receivingTimeout, so the mailbox
                // counts as empty and the profile ends successfully.
                if (message == null) {
                    return true;
                }
                MessageProxy proxy = new MessageProxy();
                try {
                    proxy.fromMessage(message);
                    // Real-time messages are not stored here but are still committed, so they
                    // leave the router.
                    if (!RealtimeManager.isRealtimeMessage(proxy)) {
                        String filename = proxy.getFilename() == null ? "" : proxy.getFilename();
                        // A fresh message ID is put before the original filename, so two messages
                        // with the same filename get distinct files; a null filename leaves just
                        // the ID.
                        URL url = store.convertToURL(FileUtils.getPath(receiveUrl),
                                MessageProxy.createMessageID() + filename);
                        store.store(FileUtils.serialize(proxy), url);
                    }
                    messaging.commitRecv();
                } catch (Exception e) {
                    // Rolling back keeps the message on the router, and rethrowing ends this
                    // profile's receiving, so later messages wait for the next run.
                    messaging.rollbackRecv();
                    throw e;
                }
                userInterface.updateBytesReceived(proxy.getContentSize());
                summary.addSuccess(name, getType(proxy));
                getConnectionManager().registerFileReceived(profile, proxy);
            }
            // Reached only when the task is cancelled between messages.
            return true;
        } catch (Exception e) {
            getConnectionManager().setJmsReceiveErrorOccurred(profile, true);
            summary.addFailure(name);
            summary.addMessage(name, String.valueOf(e.getMessage()));
            logToErrorLog(name, e, getSessionID(profile), getUsername(profile));
            setState(FAILED);
            return false;
        }
    }
}
