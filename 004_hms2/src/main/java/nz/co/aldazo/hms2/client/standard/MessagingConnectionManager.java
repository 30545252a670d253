/*
 * Keeps one messaging connection manager per user profile in a static table. Each is created on
 * first request and dropped by clearAll, which also closes any connection still open. Opening and
 * closing go through the profile's IMessaging: the connected flag is set only after an open
 * succeeds and cleared before a close. A cancel from another thread sets a flag that the opening
 * thread checks once its open returns. The error flags and the result counts belong to the
 * manager, so they last until clearAll drops it.
 */
package nz.co.aldazo.hms2.client.standard;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.connection.global.request.ConnectionResultDetailData;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.OperationFailedException;
import nz.co.aldazo.hms2.messaging.IMessaging;

/**
 * Holds the messaging connection of one user profile for a session: opens and
 * closes it, and keeps the session's error flags and counts for the profile.
 */
public class MessagingConnectionManager {

    /**
     * Keyed by profile and touched only under the class lock. Hashtable rejects a null key, so a
     * null profile makes getMessagingConnectionManager throw NullPointerException.
     */
    private static final Map managers = new Hashtable();

    private final UserProfile userProfile;

    /**
     * Volatile because cancelConnectionOperation may run on a different thread than
     * openConnection; the error flags below are plain fields.
     */
    private volatile boolean connected;
    private volatile boolean cancelled;

    private boolean jmsSendErrorOccurred;
    private boolean httpSendErrorOccurred;
    private boolean jmsReceiveErrorOccurred;
    private boolean httpReceiveErrorOccurred;
    private boolean gcsConnectionErrorOccurred;
    private boolean jmsConnectionErrorOccurred;
    private boolean httpConnectionErrorOccurred;

    /**
     * One instance per manager, handed out as is by getConnectionResultDetailData, so every caller
     * updates the same counts.
     */
    private final ConnectionResultDetailData connectionResultDetailData = new ConnectionResultDetailData();

    private MessagingConnectionManager(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    /**
     * Returns the manager of the profile, creating it on first use.
     */
    public static synchronized MessagingConnectionManager getMessagingConnectionManager(UserProfile userProfile) {
        // The method holds the class lock, so two threads asking at once for a new profile get the
        // same manager.
        MessagingConnectionManager manager = (MessagingConnectionManager) managers.get(userProfile);
        if (manager == null) {
            manager = new MessagingConnectionManager(userProfile);
            managers.put(userProfile, manager);
        }
        return manager;
    }

    /**
     * Closes the open connections and forgets all managers, so that the next
     * session starts afresh.
     */
    public static void clearAll() {
        List all;
        // The table is copied and cleared under the class lock, and the connections are closed
        // after the lock is released, so slow closes do not hold up getMessagingConnectionManager.
        synchronized (MessagingConnectionManager.class) {
            all = new ArrayList(managers.values());
            managers.clear();
        }
        for (Iterator i = all.iterator(); i.hasNext();) {
            MessagingConnectionManager manager = (MessagingConnectionManager) i.next();
            if (manager.isConnected()) {
                // A failure is swallowed so that the remaining managers are still closed.
                try {
                    manager.closeConnection();
                } catch (Exception e) {
                    // the connection is dropped anyway
                }
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void openConnection() throws ConnectionException, OperationFailedException {
        if (connected) {
            return;
        }
        // Cleared before opening, so a cancel left over from an earlier attempt does not abort
        // this one.
        cancelled = false;
        IMessaging messaging = userProfile.getMessaging();
        if (messaging == null) {
            throw new OperationFailedException("No messaging for " + userProfile.getName());
        }
        try {
            messaging.openConnection();
        } catch (ConnectionException e) {
            // The flag stays set after a later successful open; only
            // setJmsConnectionErrorOccurred(false) clears it.
            jmsConnectionErrorOccurred = true;
            throw e;
        }
        // A cancel that arrived while messaging.openConnection was running is seen only here: the
        // fresh connection is closed again and connected stays false.
        if (cancelled) {
            messaging.closeConnection();
            throw new OperationFailedException("Opening the messaging connection of " + userProfile.getName()
                + " was cancelled");
        }
        connected = true;
    }

    public void closeConnection() throws ConnectionException, OperationFailedException {
        if (!connected) {
            return;
        }
        IMessaging messaging = userProfile.getMessaging();
        if (messaging == null) {
            throw new OperationFailedException("No messaging for " + userProfile.getName());
        }
        // Cleared first, so the manager counts as disconnected even when the close below throws.
        connected = false;
        messaging.closeConnection();
    }

    /**
     * Tells whether the connection is open and still answers.
     */
    public boolean isReallyConnected() {
        IMessaging messaging = userProfile.getMessaging();
        // Short-circuits: the messaging is asked whether it still answers only when the manager
        // holds itself connected and a messaging exists.
        return connected && messaging != null && messaging.isReallyConnected();
    }

    /**
     * Stops an open or close under way in another thread.
     */
    public void cancelConnectionOperation() {
        // Set before closing, so an openConnection still in progress sees it once its open returns
        // and undoes that connection.
        cancelled = true;
        IMessaging messaging = userProfile.getMessaging();
        if (messaging != null) {
            messaging.closeConnection();
        }
        connected = false;
    }

    public boolean isJmsSendErrorOccurred() {
        return jmsSendErrorOccurred;
    }

    public void setJmsSendErrorOccurred(boolean isError) {
        jmsSendErrorOccurred = isError;
    }

    public boolean isHttpSendErrorOccurred() {
        return httpSendErrorOccurred;
    }

    public void setHttpSendErrorOccurred(boolean isError) {
        httpSendErrorOccurred = isError;
    }

    public boolean isJmsReceiveErrorOccurred() {
        return jmsReceiveErrorOccurred;
    }

    public void setJmsReceiveErrorOccurred(boolean isError) {
        jmsReceiveErrorOccurred = isError;
    }

    public boolean isHttpReceiveErrorOccurred() {
        return httpReceiveErrorOccurred;
    }

    public void setHttpReceiveErrorOccurred(boolean isError) {
        httpReceiveErrorOccurred = isError;
    }

    public boolean isGcsConnectionErrorOccurred() {
        return gcsConnectionErrorOccurred;
    }

    public void setGcsConnectionErrorOccurred(boolean isError) {
        gcsConnectionErrorOccurred = isError;
    }

    public boolean isJmsConnectionErrorOccurred() {
        return jmsConnectionErrorOccurred;
    }

    public void setJmsConnectionErrorOccurred(boolean isError) {
        jmsConnectionErrorOccurred = isError;
    }

    public boolean isHttpConnectionErrorOccurred() {
        return httpConnectionErrorOccurred;
    }

    public void setHttpConnectionErrorOccurred(boolean isError) {
        httpConnectionErrorOccurred = isError;
    }

    /**
     * Returns the counts of this session, sent with the disconnected
     * notification.
     */
    public ConnectionResultDetailData getConnectionResultDetailData() {
        return connectionResultDetailData;
    }
}
