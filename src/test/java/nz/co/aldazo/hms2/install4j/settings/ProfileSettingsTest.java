/*
 * Tests how the installer's chosen values become the system profile of an installation.
 * SystemProfile is static and is pointed at a file inside the temporary folder before
 * ProfileSettings writes, so each test must set it first. One test upgrades from a previous
 * installation whose own profile supplies the old base directory and client version; the other is
 * a fresh install whose country comes from its environment details.
 */
package nz.co.aldazo.hms2.install4j.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import nz.co.aldazo.hms2.ApplicationDefaults;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.SystemProfile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProfileSettingsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theChosenSettingsAreWrittenIntoTheSystemProfileOfTheInstallation() throws IOException {
        // The previous installation's profile holds base directory /data/old and client version
        // 6.5.3, which the upgrade checks below read.
        File previousInstallation = folder.newFolder("previous");
        Properties previous = new Properties();
        previous.setProperty(ProfileSettings.BASE_DIRECTORY_SETTING, "/data/old");
        previous.setProperty(ProfileSettings.CLIENT_VERSION_SETTING, "6.5.3");
        PropertiesUtils.storeProfile(previous, new File(previousInstallation, "system.profile"));
        File installation = folder.newFolder("install");
        // The profile file is set before writeSystemProfile, which writes to whatever file
        // SystemProfile holds.
        SystemProfile.setFile(new File(installation, "system.profile"));

        // The base directory is given with a trailing slash, and the last argument, 1, is what
        // appears later as the installation type "1".
        ProfileSettings settings = new ProfileSettings("host1", "example.org", "/data/new/", "prod",
                folder.getRoot().getAbsolutePath(), installation.getAbsolutePath(), 1);
        settings.setPreviousInstallationDirectory(previousInstallation.getAbsolutePath());
        settings.setClientVersion("7.0.1");
        // The test expects the port at PROXY_SETTINGS[1] and no key at PROXY_SETTINGS[3], whose
        // argument is null, so null proxy values are left out of the file rather than written
        // empty.
        settings.setProxyEntry("proxy.example.org", "8080", "true", null, "false", null, null, null);
        settings.writeSystemProfile();

        // The trailing slash of "/data/new/" is dropped, and the old base directory comes from the
        // previous installation's profile.
        assertEquals("/data/new", settings.getBaseDirectory());
        assertEquals("/data/old", settings.getPreviousBaseDirectory());
        assertTrue(settings.isUpgradeFrom65AndAbove());

        Properties written = new Properties();
        // The file is loaded again from disk, so the checks see what was actually written.
        PropertiesUtils.loadProfile(written, new File(installation, "system.profile"));
        assertEquals("host1", written.getProperty(ProfileSettings.HOST_NAME_SETTING));
        assertEquals("/data/new", written.getProperty(ProfileSettings.BASE_DIRECTORY_SETTING));
        assertEquals("1", written.getProperty(ProfileSettings.INSTALLATION_TYPE_SETTING));
        assertEquals("7.0.1", written.getProperty(ProfileSettings.CLIENT_VERSION_SETTING));
        assertEquals("8080", written.getProperty(ProfileSettings.PROXY_SETTINGS[1]));
        assertFalse(written.containsKey(ProfileSettings.PROXY_SETTINGS[3]));
    }

    @Test
    public void aFreshInstallationIsNoUpgradeAndHasTheCountryOfItsEnvironment() throws IOException {
        File installation = folder.newFolder("fresh");
        SystemProfile.setFile(new File(installation, "system.profile"));
        // No previous installation directory is set, so there is nothing to upgrade from.
        ProfileSettings settings = new ProfileSettings("host1", "example.org", "/data", "prod",
                folder.getRoot().getAbsolutePath(), installation.getAbsolutePath(), 2);
        // The AU messaging connection factory is what the test expects to select the AU
        // installation country; the other environment details are null.
        settings.setEnvironmentSpecificDetails(ApplicationDefaults.AU_MESSAGING_CONNECTION_FACTORY, null, null, null,
                null, null, null);
        settings.writeSystemProfile();

        assertFalse(settings.isUpgradeFrom65AndAbove());
        assertEquals(ApplicationDefaults.INSTALLATION_COUNTRY_AU, settings.getCountry());
    }
}
