/*
 * Tests StartServiceMode, which switches a single user over to running as a service, against a
 * FakeService that only records calls. setUp gives SystemProfile a temporary file with alice as
 * its only user. A second user stops the switch, and a failed start rethrows and leaves
 * NOT_STARTED. A successful switch installs and starts the service and puts alice on the automatic
 * logon list. The last test checks that ServiceModeHelper follows the client mode setting.
 */
package nz.co.aldazo.hms2.tool.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.Client;
import nz.co.aldazo.hms2.client.exceptions.ServiceException;
import nz.co.aldazo.hms2.tool.AutomaticUserLogonHelper;
import nz.co.aldazo.hms2.tool.IServiceAdmin;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartServiceModeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private UserProfile alice;

    /** A service that only remembers what was done to it. */
    private static class FakeService implements IServiceAdmin {
        /**
         * Flags that the tests read directly; failStart makes start throw.
         */
        boolean installed, started, failStart;

        public void install() { installed = true; }
        public void uninstall() { installed = false; }
        public void start() throws ServiceException {
            if (failStart) throw new ServiceException("cannot start");
            started = true;
        }
        public void stop() { started = false; }
        public void startSystemTray() { }
        public boolean isInstalled() { return installed; }
        public boolean isStarted() { return started; }
        /**
         * Reports the same flag as isStarted.
         */
        public boolean isStartedForRunningService() { return started; }
    }

    @Before
    public void setUp() throws IOException {
        SystemProfile.setFile(new File(folder.getRoot(), "system.profile"));
        alice = new UserProfile("alice", new File(folder.getRoot(), "alice.profile"));
        // alice is the only profile unless a test adds another.
        SystemProfile.addUserProfile(alice);
    }

    @Test
    public void aSingleUserSwitchesToTheService() throws ServiceException {
        FakeService service = new FakeService();
        StartServiceMode switcher = new StartServiceMode(service, alice, "secret");

        // A successful switch also registers alice for automatic logon, which the last assertion
        // checks.
        switcher.doSwitch();

        assertEquals(StartServiceMode.Status.SERVICE_STARTED, switcher.getStatus());
        assertTrue(service.installed);
        assertTrue(service.started);
        assertEquals("[alice]", new AutomaticUserLogonHelper().getUserLogonStatusList().getUsersToLogOn().toString());
    }

    @Test
    public void severalUsersAreNotSwitched() throws ServiceException {
        SystemProfile.addUserProfile(new UserProfile("bob", new File(folder.getRoot(), "bob.profile")));
        FakeService service = new FakeService();
        StartServiceMode switcher = new StartServiceMode(service, alice, "secret");

        switcher.doSwitch();

        // With two profiles the status is MULTIPLE_EDIS, and the service is neither installed nor
        // started.
        assertEquals(StartServiceMode.Status.MULTIPLE_EDIS, switcher.getStatus());
        assertFalse(service.installed);
        assertFalse(service.started);
    }

    @Test
    public void aServiceThatDoesNotStartIsReported() {
        FakeService service = new FakeService();
        service.failStart = true;
        StartServiceMode switcher = new StartServiceMode(service, alice, "secret");
        try {
            // The ServiceException from start reaches the caller, and the status left behind is
            // NOT_STARTED.
            switcher.doSwitch();
            fail("the failed start is not reported");
        } catch (ServiceException e) {
            assertEquals(StartServiceMode.Status.NOT_STARTED, switcher.getStatus());
        }
    }

    @Test
    public void serviceModeFollowsTheClientMode() {
        ServiceModeHelper helper = new ServiceModeHelper();
        // With the setting unset the helper reports no service mode; NT_SERVICE turns it on, and
        // ATTENDED turns it off again.
        assertFalse(helper.isRunningInServiceMode());
        SystemProfile.setProfileSetting(ServiceModeHelper.CLIENT_MODE_SETTING, Client.Mode.NT_SERVICE.toString());
        assertTrue(helper.isRunningInServiceMode());
        SystemProfile.setProfileSetting(ServiceModeHelper.CLIENT_MODE_SETTING, Client.Mode.ATTENDED.toString());
        assertFalse(helper.isRunningInServiceMode());
    }
}
