package nz.co.aldazo.hms2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UserProfileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void settingsAreStoredInTheUsersFile() throws IOException {
        File file = new File(folder.getRoot(), "alice.profile");
        UserProfile alice = new UserProfile("alice", file);
        assertNull(alice.getProfileSetting("messaging.mailbox"));
        Properties settings = new Properties();
        settings.setProperty("messaging.mailbox", "alicebox");
        settings.setProperty("user.service", "true");
        alice.setProfileSettings(settings);
        alice.setProfileSetting("obsolete", "x");
        alice.setProfileSetting("obsolete", null);
        alice.store();

        UserProfile again = new UserProfile("alice", file);
        assertEquals("alicebox", again.getProfileSetting("messaging.mailbox"));
        assertNull(again.getProfileSetting("obsolete"));
        assertTrue(again.isServiceUser());
        assertEquals(2, again.getProfileSettings(ProfileConstants.ALL_SETTINGS).size());
    }

    @Test
    public void onlyAUserOfTheSystemWithAFileIsValid() throws IOException {
        SystemProfile.setFile(new File(folder.getRoot(), "none.profile"));
        UserProfile alice = new UserProfile("alice", new File(folder.getRoot(), "alice.profile"));
        assertFalse(alice.isValid());
        SystemProfile.addUserProfile(alice);
        assertFalse(alice.isValid());
        alice.store();
        assertTrue(alice.isValid());
        SystemProfile.removeUserProfile(alice);
        assertFalse(alice.isValid());
    }
}
