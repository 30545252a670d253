/*
 * Turns each stored received message into its deprocessed file. perform walks the active profiles,
 * and deprocessProfile lists the directory given by getSourceDirectory. For each entry,
 * deprocessFile deserializes it, runs it through its spec's processor, stores the content with
 * retries, archives it and queues any acknowledgement, and only then removes the source file. Any
 * exception before that removal goes to handleFailure. handleFailure either keeps the file through
 * keepPending, or moves it to the receive error directory and queues a negative acknowledgement.
 * The summary and the task state are shared by all these steps, and once a file sets FAILED the
 * state never returns to PERFORMING.
 */
package nz.co.aldazo.hms2.client.task;

import java.net.URL;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.ProcessSummary;
import nz.co.aldazo.hms2.connection.global.response.MessagingConstant;
import nz.co.aldazo.hms2.messaging.AcknowledgementProxy;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.messaging.MessageStore;
import nz.co.aldazo.hms2.processor.MessageProcessor;

import org.apache.commons.lang.StringUtils;

/**
 * Deprocesses the received messages of each active profile (decrypts,
 * decompresses and checks them with their message spec's processor) and
 * stores their content in the spec's deprocess directory, acknowledgements in
 * its acknowledgement directory, under the sender's prefix if the spec asks for
 * it and with a copy in its deprocess archive if enabled. The acknowledgement a message asks for is
 * queued for sending. A message that fails for a passing reason waits in the
 * receive pending directory; any other failure moves it to the receive error
 * directory and queues a negative acknowledgement.
 */
public class DeprocessTask extends ProcessTaskBase {

    /**
     * Returns the directory this task takes its messages from.
     */
    protected String getSourceDirectory(MessageSpecManager manager) {
        // DeprocessPendingTask overrides this to read the receive pending directory instead, so
        // both tasks share the rest of the flow.
        return manager.getReceiveDirectory();
    }

    @Override
    public void perform() {
        setCancelled(false);
        setState(PERFORMING);
        ProcessSummary summary = new ProcessSummary();
        UserProfile[] profiles = getActiveUserProfiles();
        // The cancel check stops before the next profile; a profile already started stops at its
        // next file.
        for (int i = 0; i < profiles.length && !isCancelled(); i++) {
            deprocessProfile(profiles[i], summary);
        }
        logProcessSummary(getClass().getName(), summary, null);
        // A cancel wins over every other outcome; otherwise SUCCEEDED is set only when no profile
        // or file set FAILED, because FAILED leaves the state off PERFORMING.
        if (isCancelled()) {
            setState(CANCELLED);
        } else if (getState() == PERFORMING) {
            setState(SUCCEEDED);
        }
    }

    private void deprocessProfile(UserProfile profile, ProcessSummary summary) {
        String name = profile.getName();
        MessageStore store = profile.getMessageStore();
        MessageSpecManager manager = profile.getMessageSpecManager();
        URL[] files;
        try {
            // If the directory cannot be listed, the whole profile is skipped and the task is
            // marked failed, but the next profile still runs.
            files = store.list(store.convertToURL(getSourceDirectory(manager)));
        } catch (Exception e) {
            summary.addMessage(name, String.valueOf(e.getMessage()));
            logToErrorLog(name, e, getSessionID(profile), getUsername(profile));
            setState(FAILED);
            return;
        }
        // No progress bar is shown for a profile with nothing to deprocess.
        if (files.length == 0) {
            return;
        }
        int progress = userInterface.showIndentedProgress(name, files.length);
        for (int i = 0; i < files.length && !isCancelled(); i++) {
            deprocessFile(profile, store, manager, files[i], summary);
            userInterface.updateProgress(progress);
        }
    }

    private void deprocessFile(UserProfile profile, MessageStore store, MessageSpecManager manager, URL file,
            ProcessSummary summary) {
        String name = profile.getName();
        MessageProxy proxy = null;
        MessageProcessor processor = null;
        try {
            proxy = (MessageProxy) FileUtils.deserialize(store.retrieve(file));
            MessageSpec spec = manager.getMessageSpecByType(proxy.getApplicationType());
            // Without a spec no processor is built, so handleFailure moves the file to the error
            // directory without a negative acknowledgement.
            if (spec == null) {
                throw new IllegalArgumentException("No message spec for type " + proxy.getApplicationType());
            }
            processor = manager.createMessageProcessor(spec);
            processor.setConnectionClient(getConnectionManager().getConnectionClient(profile));
            processor.deprocess(proxy);

            // A message answering another one (non-blank response-to) is filed with the
            // acknowledgements even when it is not an AcknowledgementProxy.
            boolean acknowledgement = proxy instanceof AcknowledgementProxy
                || StringUtils.isNotBlank(proxy.getResponseTo());
            String directory = acknowledgement ? spec.getAcknowledgementDirectory() : spec.getDeprocessDirectory();
            String filename = proxy.getFilename();
            if (spec.isPrefixEnabled()) {
                filename = getSenderPrefixedFilename(proxy.getSender(), filename);
            }
            filename = new FilenameMapper().remapInvalidCharactersOnWindows(filename);
            checkRestrictedFile(filename);
            // If this store still fails after its retries, the source file goes to handleFailure
            // and is kept pending or moved.
            storeIncoming(store, store.convertToURL(directory, filename), proxy.getContent());
            if (spec.isDeprocessArchiveEnabled()) {
                // A failed archive copy is only noted and logged: the message still counts as
                // deprocessed.
                try {
                    store.store(proxy.getContent(), store.convertToURL(spec.getDeprocessArchiveDirectory(), filename));
                } catch (Exception e) {
                    summary.addMessage(name, getType(proxy), String.valueOf(e.getMessage()));
                    logToErrorLog(name + ": " + spec.getDeprocessArchiveDirectory(), e, getSessionID(profile),
                        getUsername(profile));
                }
            }

            // The acknowledgement is queued before the source is removed, so a failure here sends
            // the message through handleFailure even though its content was already stored.
            AcknowledgementProxy ack = processor.createAcknowledgement(proxy);
            if (ack != null) {
                queueForSending(store, manager, proxy, ack);
            }
        } catch (Exception e) {
            handleFailure(profile, store, manager, file, proxy, processor, e, summary);
            return;
        }
        // Removal comes only after every step above succeeded; a failure here is noted as a
        // message, not counted as a failure, and does not change the task state.
        try {
            store.remove(file);
            summary.addSuccess(name, getType(proxy));
            // The deprocess is registered with the connection manager only while isGcsConnected
            // reports the profile as connected.
            if (getConnectionManager().isGcsConnected(profile)) {
                getConnectionManager().registerFileDeprocess(profile, proxy);
            }
        } catch (Exception e) {
            summary.addMessage(name, getType(proxy), String.valueOf(e.getMessage()));
            logToErrorLog(name + ": " + FileUtils.getPath(file), e, getSessionID(profile), getUsername(profile));
        }
    }

    /**
     * Stores incoming content, trying again after the retry interval up to the
     * set number of attempts.
     */
    private void storeIncoming(MessageStore store, URL url, byte[] content) throws Exception {
        // A setting of zero or less still gives one attempt. Example: 3 attempts with a 2000 ms
        // interval store at about 0, 2000 and 4000 ms, and the third failure is thrown; the last
        // failure is never followed by a sleep.
        int attempts = Math.max(1, getIncomingStoreAttemps());
        for (int attempt = 1;; attempt++) {
            try {
                store.store(content, url);
                return;
            } catch (Exception e) {
                if (attempt >= attempts) {
                    throw e;
                }
                Thread.sleep(getIncomingStoreRetryInterval());
            }
        }
    }

    /**
     * Puts an acknowledgement in the send directory matching the way its
     * message came in.
     */
    private void queueForSending(MessageStore store, MessageSpecManager manager, MessageProxy message,
            AcknowledgementProxy ack) throws Exception {
        // The acknowledgement goes back the way its message came: a message received through HTTP
        // gets it in the HTTP send directory, any other in the send directory.
        String directory = MessagingConstant.MessagingType.HTTP.toString().equals(message.getMessagingInterface())
            ? manager.getHttpSendDirectory() : manager.getSendDirectory();
        // A null filename gets a fresh message ID so the queued file still has a name.
        String filename = ack.getFilename() == null ? MessageProxy.createMessageID() : ack.getFilename();
        // The whole proxy is serialized, the form in which HttpSendTask deserializes the files it
        // sends.
        store.store(FileUtils.serialize(ack), store.convertToURL(directory, filename));
    }

    private void handleFailure(UserProfile profile, MessageStore store, MessageSpecManager manager, URL file,
            MessageProxy proxy, MessageProcessor processor, Exception cause, ProcessSummary summary) {
        String name = profile.getName();
        // The proxy is null when the stored file could not be read, so the failure is counted
        // without a message type.
        summary.addFailure(name, proxy == null ? null : getType(proxy));
        summary.addMessage(name, String.valueOf(cause.getMessage()));
        logToErrorLog(name + ": " + FileUtils.getPath(file), cause, getSessionID(profile), getUsername(profile));
        setState(FAILED);
        try {
            // A passing error keeps the file for a retry and never queues a negative
            // acknowledgement.
            if (isTemporaryError(cause)) {
                keepPending(store, manager, file);
                return;
            }
            store.move(file, store.convertToURL(manager.getReceiveErrorDirectory()));
            // The processor exists only if the spec was found and the processor was built, so a
            // file that failed before that point is moved without a negative acknowledgement.
            if (processor != null) {
                AcknowledgementProxy nack = processor.createNegativeAcknowledgement(proxy, cause);
                if (nack != null) {
                    queueForSending(store, manager, proxy, nack);
                }
            }
        } catch (Exception e) {
            // A failure while moving the file or queueing the negative acknowledgement is only
            // logged; the original failure has already been counted.
            logToErrorLog(name + ": " + FileUtils.getPath(file), e, getSessionID(profile), getUsername(profile));
        }
    }

    /**
     * Leaves a message that failed for a passing reason for the deprocess
     * pending task.
     */
    protected void keepPending(MessageStore store, MessageSpecManager manager, URL file) throws Exception {
        store.move(file, store.convertToURL(manager.getReceivePendingDirectory()));
    }
}
