/*
 * Checks that getMessagingConnectionManager returns one shared manager per profile and that
 * closing a connection keeps its error flag. It also checks that clearAll drops the cached
 * managers, so the next lookup builds a new manager with no error flag set.
 */
package nz.co.aldazo.hms2.client.standard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import nz.co.aldazo.hms2.UserProfile;

import org.junit.Test;

public class MessagingConnectionManagerTest {

    /** The error flags of one session must not carry over into the next. */
    @Test
    public void clearAllStartsTheNextSessionAfresh() throws Exception {
        // The profile file is never written here; the profile object serves only to look up the
        // manager.
        UserProfile profile = new UserProfile("alice", new File("alice.profile"));
        MessagingConnectionManager manager = MessagingConnectionManager.getMessagingConnectionManager(profile);
        assertSame(manager, MessagingConnectionManager.getMessagingConnectionManager(profile));
        manager.setJmsSendErrorOccurred(true);
        manager.closeConnection();
        // Closing disconnects but the send error flag survives, so clearAll is what starts the
        // next session without it.
        assertTrue(manager.isJmsSendErrorOccurred());
        assertFalse(manager.isConnected());

        MessagingConnectionManager.clearAll();

        MessagingConnectionManager next = MessagingConnectionManager.getMessagingConnectionManager(profile);
        assertNotSame(manager, next);
        assertFalse(next.isJmsSendErrorOccurred());
    }
}
