/*
 * Checks that CommandFactory refuses a command line with only a name and no bracketed values. It
 * throws a CommandException whose message names the command, so the bad line can be found.
 */
package nz.co.aldazo.hms2.client.update.command;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import nz.co.aldazo.hms2.exception.CommandException;

import org.junit.Test;

public class CommandFactoryTest {

    @Test
    public void aLineWithoutValuesIsRefused() {
        try {
            CommandFactory.getInstance().createCommand("StopQuantum", new File("."), "1.0");
            fail("a line without brackets is no command");
        } catch (CommandException e) {
            assertTrue(e.getMessage().contains("StopQuantum"));
        }
    }
}
