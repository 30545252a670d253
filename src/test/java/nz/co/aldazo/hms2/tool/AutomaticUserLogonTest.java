/*
 * Tests automatic logon at startup through the system profile. A logon handler's toggleAutoStartUp
 * and AutomaticUserLogonHelper write a users list and a passphrase setting for each user.
 * getUserLogonStatusList splits the profiled users into those to log on and those not to. setUp
 * points SystemProfile at a temporary file holding alice and bob, so every test starts from the
 * same stored profile.
 */
package nz.co.aldazo.hms2.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.tool.valueobjects.UserLogonAtStartup;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AutomaticUserLogonTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File systemProfile;
    private UserProfile alice;

    /** The logon handlers share the automatic logon of their base class. */
    private static class Handler extends AbstractLogonHandler {
        /**
         * Logon and logoff both return true; only the inherited toggleAutoStartUp is under test.
         */
        public boolean handleLogon(UserProfile user, String passphrase) {
            return true;
        }

        public boolean handleLogoff(UserProfile user) {
            return true;
        }
    }

    @Before
    public void setUp() throws IOException {
        systemProfile = new File(folder.getRoot(), "system.profile");
        SystemProfile.setFile(systemProfile);
        alice = new UserProfile("alice", new File(folder.getRoot(), "alice.profile"));
        SystemProfile.addUserProfile(alice);
        SystemProfile.addUserProfile(new UserProfile("bob", new File(folder.getRoot(), "bob.profile")));
        // Stored to the file, so tests that reload from it start with both users.
        SystemProfile.store();
    }

    @Test
    public void autoStartUpIsStoredAndTakenBack() throws Exception {
        new Handler().toggleAutoStartUp(true, alice, "secret");

        // Re-reads the profile from the file, so the checks below see what was stored.
        SystemProfile.setFile(systemProfile);
        SystemProfile.load();
        UserLogonAtStartup status = new AutomaticUserLogonHelper().getUserLogonStatusList();
        assertEquals("[alice]", status.getUsersToLogOn().toString());
        assertEquals("[bob]", status.getUsersNotToLogOn().toString());
        // The passphrase is kept under PASSPHRASE_SETTING_PREFIX followed by the user name.
        assertEquals("secret", SystemProfile.getProfileSetting(AutomaticUserLogonHelper.PASSPHRASE_SETTING_PREFIX + "alice"));

        new Handler().toggleAutoStartUp(false, alice, "secret");

        SystemProfile.setFile(systemProfile);
        SystemProfile.load();
        status = new AutomaticUserLogonHelper().getUserLogonStatusList();
        // After toggling off, nobody is listed to log on, both users fall in the other list, and
        // alice's passphrase setting is gone, so the default "" comes back.
        assertFalse(status.isUsersToLogOn());
        assertEquals("[alice, bob]", status.getUsersNotToLogOn().toString());
        assertEquals("", SystemProfile.getProfileSetting(AutomaticUserLogonHelper.PASSPHRASE_SETTING_PREFIX + "alice", ""));
    }

    @Test
    public void addingTwiceListsTheUserOnceAndKeepsTheLastPassphrase() {
        AutomaticUserLogonHelper helper = new AutomaticUserLogonHelper();
        helper.addUserLogonDataToSystemProfile(alice, "first");
        helper.addUserLogonDataToSystemProfile(alice, "second");

        // The users setting holds alice once rather than twice, and the second passphrase replaced
        // the first; bob still counts as not logging on.
        assertEquals("alice", SystemProfile.getProfileSetting(AutomaticUserLogonHelper.USERS_SETTING));
        assertEquals("second", SystemProfile.getProfileSetting(AutomaticUserLogonHelper.PASSPHRASE_SETTING_PREFIX + "alice"));
        assertTrue(helper.getUserLogonStatusList().isUsersNotToLogOn());
    }

    @Test
    public void usersNoLongerProfiledAreNotListed() {
        // carol has no user profile, so the listing drops her and keeps only alice.
        SystemProfile.setProfileSetting(AutomaticUserLogonHelper.USERS_SETTING, "carol,alice");

        UserLogonAtStartup status = new AutomaticUserLogonHelper().getUserLogonStatusList();

        assertEquals("[alice]", status.getUsersToLogOn().toString());
    }
}
