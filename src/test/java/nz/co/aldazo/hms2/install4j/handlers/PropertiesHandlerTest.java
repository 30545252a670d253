/*
 * Checks that the handler rewrites the client mode in a system profile file to the service mode
 * while keeping every other key, and that reading a value from a profile file that does not exist
 * throws IOException.
 */
package nz.co.aldazo.hms2.install4j.handlers;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.client.Client;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesHandlerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theClientModeIsSetToServiceAndTheOtherSettingsAreKept() throws IOException {
        File systemProfile = new File(folder.getRoot(), "system.profile");
        Properties settings = new Properties();
        settings.setProperty(PropertiesHandler.CLIENT_MODE_SETTING, Client.Mode.ATTENDED.toString());
        settings.setProperty("log.debug.enabled", "true");
        // The profile is written with the same utility the application uses, so the handler reads
        // a file in the real format.
        PropertiesUtils.storeProfile(settings, systemProfile);

        PropertiesHandler handler = new PropertiesHandler();
        // The change goes to the file on disk; the assertions read it back from the file rather
        // than from the handler's memory.
        handler.setClientModeToServiceInSystemProfile(systemProfile);

        assertEquals(Client.Mode.NT_SERVICE.toString(), handler.getProfileValue(systemProfile, PropertiesHandler.CLIENT_MODE_SETTING));
        assertEquals("true", handler.getProfileValue(systemProfile, "log.debug.enabled"));
    }

    @Test(expected = IOException.class)
    public void aMissingProfileFileIsAnError() throws IOException {
        // No file is created first, so the read has nothing to open.
        new PropertiesHandler().getProfileValue(new File(folder.getRoot(), "system.profile"), PropertiesHandler.CLIENT_MODE_SETTING);
    }
}
