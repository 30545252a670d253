/*
 * Checks how a UserProfile keeps its settings and decides whether it is valid. Settings changed in
 * memory reach the profile file through store(), and a second UserProfile reading the same file
 * sees the stored values. Validity depends on the static SystemProfile, which the second and third
 * tests point at a file in the temporary folder. The service-user case goes through
 * AutomaticUserLogonHelper writing logon data into that system profile.
 */
package nz.co.aldazo.hms2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import nz.co.aldazo.hms2.tool.AutomaticUserLogonHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UserProfileTest {

    /**
     * JUnit creates this folder fresh for each test and deletes it afterwards, so profile files
     * never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void settingsAreStoredInTheUsersFile() throws IOException {
        File file = new File(folder.getRoot(), "alice.profile");
        UserProfile alice = new UserProfile("alice", file);
        // A profile whose file does not exist yet answers null for an unknown key rather than
        // failing.
        assertNull(alice.getProfileSetting("a"));
        Properties settings = new Properties();
        settings.setProperty("a", "alicebox");
        settings.setProperty("b", "true");
        alice.setProfileSettings(settings);
        // Setting a key and then setting it to null removes it, so after the round trip "obsolete"
        // is gone and only a and b remain.
        alice.setProfileSetting("obsolete", "x");
        alice.setProfileSetting("obsolete", null);
        alice.store();

        // Reading the same file with a new instance shows the values went to disk through store(),
        // not just into the first object.
        UserProfile again = new UserProfile("alice", file);
        assertEquals("alicebox", again.getProfileSetting("a"));
        assertNull(again.getProfileSetting("obsolete"));
        assertEquals(2, again.getProfileSettings(ProfileConstants.ALL_SETTINGS).size());
    }

    @Test
    public void onlyAUserOfTheSystemWithAFileIsValid() throws IOException {
        // SystemProfile is static, so each test sets its file first; the file does not exist,
        // giving an empty system profile.
        SystemProfile.setFile(new File(folder.getRoot(), "none.profile"));
        UserProfile alice = new UserProfile("alice", new File(folder.getRoot(), "alice.profile"));
        // A profile is valid only once it is both registered in the system profile and stored to
        // its file; removing it makes it invalid again even though the file remains.
        assertFalse(alice.isValid());
        SystemProfile.addUserProfile(alice);
        assertFalse(alice.isValid());
        alice.store();
        assertTrue(alice.isValid());
        SystemProfile.removeUserProfile(alice);
        assertFalse(alice.isValid());
    }

    @Test
    public void usersLoggedOnByTheServiceAreServiceUsers() {
        SystemProfile.setFile(new File(folder.getRoot(), "none.profile"));
        UserProfile alice = new UserProfile("alice", new File(folder.getRoot(), "alice.profile"));
        UserProfile bob = new UserProfile("bob", new File(folder.getRoot(), "bob.profile"));
        // Only alice receives logon data, so bob stays a non-service user; the password text plays
        // no part in the check.
        new AutomaticUserLogonHelper().addUserLogonDataToSystemProfile(alice, "secret");
        assertTrue(alice.isServiceUser());
        assertFalse(bob.isServiceUser());
    }
}
