/*
 * Delivers the serialized proxies in each connected profile's HTTP send directory over one HTTP
 * client connection per profile. perform loops the profiles, and sendForProfile lists the files
 * chosen by createFilter, opens the client and sends them one by one. sendFile decides each file's
 * fate. A communication failure in sendFile is rethrown, so sendForProfile flags the profile's
 * HTTP connection as broken and stops its loop. Any other send failure moves only that file to the
 * HTTP send error directory.
 */
package nz.co.aldazo.hms2.client.task;

import java.net.URL;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.ProcessSummary;
import nz.co.aldazo.hms2.connection.global.HttpMessagingClient;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.messaging.HttpMapper;
import nz.co.aldazo.hms2.messaging.MessageFilter;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.messaging.MessageStore;

/**
 * Sends the processed messages waiting in the HTTP send directory of each
 * connected profile through the HTTP messaging server. A sent message is
 * removed and registered as sent; one the server refuses goes to the HTTP
 * send error directory.
 */
public class HttpSendTask extends AbstractTask {

    /**
     * Picks the files this task sends: the messages, not the acknowledgements.
     */
    protected MessageFilter createFilter(MessageStore store) {
        // HttpSendAcknowledgementTask overrides this with an acknowledgement filter and reuses the
        // rest of the sending.
        return new MessageProxyFilter(store);
    }

    @Override
    public void perform() {
        setCancelled(false);
        setState(PERFORMING);
        ProcessSummary summary = new ProcessSummary();
        UserProfile[] profiles = getActiveUserProfiles();
        for (int i = 0; i < profiles.length && !isCancelled(); i++) {
            if (getConnectionManager().isConnected(profiles[i])) {
                sendForProfile(profiles[i], summary);
            }
        }
        logProcessSummary(getClass().getName(), summary, null);
        if (isCancelled()) {
            setState(CANCELLED);
        } else if (getState() == PERFORMING) {
            setState(SUCCEEDED);
        }
    }

    private void sendForProfile(UserProfile profile, ProcessSummary summary) {
        String name = profile.getName();
        MessageStore store = profile.getMessageStore();
        MessageSpecManager manager = profile.getMessageSpecManager();
        URL[] files;
        URL errorUrl;
        try {
            // The error URL is resolved before sending, so a listing or path failure skips the
            // profile before any connection is opened.
            files = store.list(store.convertToURL(manager.getHttpSendDirectory()), createFilter(store));
            errorUrl = store.convertToURL(manager.getHttpSendErrorDirectory());
        } catch (Exception e) {
            summary.addMessage(name, String.valueOf(e.getMessage()));
            logToErrorLog(name, e, getSessionID(profile), getUsername(profile));
            setState(FAILED);
            return;
        }
        if (files.length == 0) {
            return;
        }
        int progress = userInterface.showIndentedProgress(name, files.length);
        HttpMessagingClient client = new HttpMessagingClient(profile);
        try {
            client.openConnection();
            // The loop also ends once the connection manager reports an HTTP connection error for
            // this profile, which the catch below sets on a communication failure.
            for (int i = 0; i < files.length && !isCancelled()
                    && !getConnectionManager().isHttpConnectionErrorOccurred(profile); i++) {
                sendFile(profile, client, store, files[i], errorUrl, summary);
                userInterface.updateProgress(progress);
            }
        } catch (Exception e) {
            // Reached when opening the connection fails, when sendFile rethrows a communication
            // failure, or when moving a refused file fails.
            getConnectionManager().setHttpConnectionErrorOccurred(profile, true);
            summary.addMessage(name, String.valueOf(e.getMessage()));
            logToErrorLog(name, e, getSessionID(profile), getUsername(profile));
            setState(FAILED);
        } finally {
            // The connection is closed on every path, even when opening it failed.
            client.closeConnection();
        }
    }

    private void sendFile(UserProfile profile, HttpMessagingClient client, MessageStore store, URL file,
            URL errorUrl, ProcessSummary summary) throws Exception {
        String name = profile.getName();
        MessageProxy proxy = null;
        try {
            proxy = (MessageProxy) FileUtils.deserialize(store.retrieve(file));
            // The proxy is sent with the profile's current messaging session ID in place of the
            // one stored with it.
            proxy.setSessionID(profile.getMessaging().getSessionID());
            client.sendMessage(HttpMapper.toHmsMessage(proxy));
        } catch (Exception e) {
            getConnectionManager().setHttpSendErrorOccurred(profile, true);
            summary.addFailure(name, proxy == null ? null : getType(proxy));
            logToErrorLog(name + ": " + FileUtils.getPath(file), e, getSessionID(profile), getUsername(profile));
            setState(FAILED);
            // A communication failure is rethrown, leaving the file in the send directory for a
            // later run.
            if (e instanceof CommunicationException) {
                throw e;
            }
            // Any other failure counts against this file only: it is moved out of the send
            // directory and the loop goes on to the next file.
            store.move(file, errorUrl);
            return;
        }
        // Removal, the byte count and registration happen only after sendMessage returned without
        // error.
        store.remove(file);
        userInterface.updateBytesSent(proxy.getContentSize());
        summary.addSuccess(name, getType(proxy));
        getConnectionManager().registerFileSent(profile, proxy);
    }
}
