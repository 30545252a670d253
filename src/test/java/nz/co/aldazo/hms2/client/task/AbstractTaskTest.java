/*
 * Checks that a task reads its rejected-message options from the user's profile settings and that
 * cancel sets its abort flag. DeprocessTask serves as the concrete task whose fields are read.
 */
package nz.co.aldazo.hms2.client.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import nz.co.aldazo.hms2.UserProfile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AbstractTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theUsersSettingsKeepRejectedMessagesAndCancelAborts() {
        UserProfile alice = new UserProfile("alice", new File(folder.getRoot(), "alice.profile"));
        Properties settings = new Properties();
        settings.setProperty("message.rejected.store", "true");
        alice.setProfileSettings(settings);

        DeprocessTask task = new DeprocessTask();
        task.loadRejectedMessageSettings(alice);
        // Only message.rejected.store is set, so outgoingNackEnabled stays false. The abort flag
        // starts false and turns true only after cancel.
        assertTrue(task.storeRejectedMessage);
        assertFalse(task.outgoingNackEnabled);
        assertFalse(task.abortRequested);
        task.cancel();
        assertTrue(task.abortRequested);
    }
}
