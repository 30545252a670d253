/*
 * Checks that WindowsExecHelper.runCommand returns the command's output with its newline, and
 * turns a non-zero exit into a ServiceException whose message carries the exit code.
 */
package nz.co.aldazo.hms2.client.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import nz.co.aldazo.hms2.client.exceptions.ServiceException;

import org.junit.Test;

public class WindowsExecHelperTest {
    @Test
    public void failingCommandThrowsWithItsExitCode() throws Exception {
        WindowsExecHelper helper = new WindowsExecHelper();

        assertEquals("ok\n", helper.runCommand("echo ok"));

        try {
            helper.runCommand("false");
            fail("A failing command must throw");
        } catch (ServiceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("exit code 1"));
        }
    }
}
