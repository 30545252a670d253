/*
 * Drives the static SystemProfile through real files in a temporary folder. Every test first
 * points it at a file with setFile and relies on that to start from the file's contents. Settings
 * and user entries are written with store and read back with load or, where no load is called, on
 * the first lookup.
 */
package nz.co.aldazo.hms2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import nz.co.aldazo.hms2.exception.ProfileException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystemProfileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void storedSettingsAndUsersAreLoadedBack() throws IOException {
        File file = new File(folder.getRoot(), "system.profile");
        SystemProfile.setFile(file);
        // No file exists yet at that path, so there are no users.
        assertEquals(0, SystemProfile.getUserProfiles().length);

        SystemProfile.setProfileSetting("log.debug.enabled", "true");
        UserProfile alice = new UserProfile("alice", new File(folder.getRoot(), "alice.profile"));
        // Only alice's own profile file is written; bob is listed by name and path without one.
        alice.store();
        SystemProfile.addUserProfile(alice);
        SystemProfile.addUserProfile(new UserProfile("bob", new File(folder.getRoot(), "bob.profile")));
        SystemProfile.store();

        // Pointing at the same file again and loading reads back what store wrote, with users in
        // the order they were added.
        SystemProfile.setFile(file);
        SystemProfile.load();
        assertEquals("true", SystemProfile.getProfileSetting("log.debug.enabled"));
        UserProfile[] users = SystemProfile.getUserProfiles();
        assertEquals(2, users.length);
        assertEquals("alice", users[0].getName());
        assertEquals("bob", users[1].getName());
        assertEquals(alice.getFile(), users[0].getFile());
        // An unknown name yields null rather than an exception.
        assertNull(SystemProfile.getUserProfileByName("carol"));
    }

    @Test
    public void userProfilePathsAreTakenFromTheProfileDirectory() throws IOException {
        File file = new File(folder.getRoot(), "system.profile");
        Properties settings = new Properties();
        // Users are stored as numbered pairs, user.name.N with user.profile.N, and the profile
        // path here is relative.
        settings.setProperty("user.name.1", "alice");
        settings.setProperty("user.profile.1", "alice.profile");
        PropertiesUtils.storeProfile(settings, file);

        SystemProfile.setFile(file);
        // The relative path is resolved against the system profile's folder, and no load call
        // comes before this lookup.
        assertEquals(new File(folder.getRoot(), "alice.profile"), SystemProfile.getUserProfileByName("alice").getFile());
    }

    @Test
    public void onlyLoggedOnUsersAreActive() throws IOException {
        SystemProfile.setFile(new File(folder.getRoot(), "none.profile"));
        UserProfile alice = new UserProfile("alice", new File(folder.getRoot(), "alice.profile"));
        UserProfile bob = new UserProfile("bob", new File(folder.getRoot(), "bob.profile"));
        SystemProfile.addUserProfile(alice);
        SystemProfile.addUserProfile(bob);
        // Only bob is marked active, so only he is returned, as the very same instance.
        bob.setActive(true);

        UserProfile[] active = SystemProfile.getActiveUserProfiles();
        assertEquals(1, active.length);
        assertSame(bob, active[0]);
    }

    @Test
    public void allSettingsAreGivenOnlyForTheSentinel() {
        SystemProfile.setFile(new File(folder.getRoot(), "none.profile"));
        SystemProfile.setProfileSetting("a", "1");
        SystemProfile.setProfileSetting("b", "2");

        // The ALL_SETTINGS sentinel gives every setting; an empty list gives none.
        assertEquals(2, SystemProfile.getProfileSettings(ProfileConstants.ALL_SETTINGS).size());
        assertEquals(0, SystemProfile.getProfileSettings(new String[0]).size());
        // Named keys that are absent are skipped, so asking for b and missing gives one entry.
        Properties one = SystemProfile.getProfileSettings(new String[] { "b", "missing" });
        assertEquals(1, one.size());
        assertEquals("2", one.getProperty("b"));
    }

    @Test
    public void saveByOtherCodeRequiresReload() throws IOException {
        File file = new File(folder.getRoot(), "system.profile");
        SystemProfile.setFile(file);
        SystemProfile.setProfileSetting("a", "1");
        SystemProfile.store();
        // A store by SystemProfile itself leaves nothing to reload.
        assertFalse(SystemProfile.isReloadRequired());

        // an update command rewrites the system profile file
        Properties onFile = new Properties();
        PropertiesUtils.loadProfile(onFile, file);
        onFile.setProperty("a", "2");
        PropertiesUtils.storeProfile(onFile, file);
        // A rewrite through PropertiesUtils changes the file behind SystemProfile, which then
        // reports that a reload is required.
        assertTrue(SystemProfile.isReloadRequired());

        SystemProfile.load();
        // Loading clears the flag and picks up the new value 2.
        assertFalse(SystemProfile.isReloadRequired());
        assertEquals("2", SystemProfile.getProfileSetting("a"));

        // Passing true as the second argument of store leaves a reload required even after this
        // save.
        SystemProfile.store(false, true);
        assertTrue(SystemProfile.isReloadRequired());
    }

    @Test
    public void installedModulesOnFileAreKeptUnlessFeatureProfile() throws IOException {
        File file = new File(folder.getRoot(), "system.profile");
        Properties settings = new Properties();
        // The file lists two modules with a space after the comma; the list read back is trimmed.
        settings.setProperty("installed.modules", "client, tray");
        PropertiesUtils.storeProfile(settings, file);
        SystemProfile.setFile(file);

        SystemProfile.setProfileSetting("installed.modules", "client");
        // A plain store keeps the file's installed.modules, so the in-memory value client alone
        // does not replace client, tray.
        SystemProfile.store();
        SystemProfile.load();
        assertArrayEquals(new String[] { "client", "tray" }, SystemProfile.getInstalledModulesProfile());

        SystemProfile.setProfileSetting("installed.modules", "client");
        // With true as the first argument the in-memory value is written, and only client remains.
        SystemProfile.store(true, false);
        SystemProfile.load();
        assertArrayEquals(new String[] { "client" }, SystemProfile.getInstalledModulesProfile());
    }

    @Test
    public void alteredProfileIsRefused() throws IOException {
        File file = new File(folder.getRoot(), "system.profile");
        Properties settings = new Properties();
        settings.setProperty("a", "1");
        PropertiesUtils.storeProfile(settings, file);
        // Appending b=2 after the stored content alters the file outside storeProfile.
        FileOutputStream out = new FileOutputStream(file, true);
        out.write("b=2\n".getBytes("ISO-8859-1"));
        out.close();

        SystemProfile.setFile(file);
        try {
            // Reading a setting loads the altered file and must fail with ProfileException.
            SystemProfile.getProfileSetting("a");
            fail("an altered profile was read");
        } catch (ProfileException expected) {
        }
    }
}
