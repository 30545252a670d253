/*
 * Checks that the launch daemon plist built from ServiceDetails labels the job with the service
 * name, runs the executable with the configuration file as its argument, starts at load, and
 * XML-escapes the ampersand in the path.
 */
package nz.co.aldazo.hms2.client;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MacLaunchDaemonFileCreatorTest {
    @Test
    public void daemonRunsTheServiceWithItsConfigurationEscaped() {
        ServiceDetails details = new ServiceDetails("HMSService", "/Applications/R&D Client/HMSService",
                "HMSService.conf", "");

        String plist = new MacLaunchDaemonFileCreator(details).create();

        // The whole plist is the assertion message, so a failure shows the generated text; the
        // expected fragments also fix its tabs and newlines.
        assertTrue(plist, plist.contains("<key>Label</key>\n\t<string>HMSService</string>"));
        assertTrue(plist, plist.contains("<string>/Applications/R&amp;D Client/HMSService</string>\n"
                + "\t\t<string>HMSService.conf</string>\n\t</array>"));
        assertTrue(plist, plist.contains("<key>RunAtLoad</key>\n\t<true/>"));
    }
}
