/*
 * Checks that a parameter built with the available message processors accepts only exact,
 * case-sensitive names from that list. A lower-case spelling, or a name outside the list, is
 * refused.
 */
package nz.co.aldazo.hms2.client.update.command;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import nz.co.aldazo.hms2.client.update.UpdateConstants;

import org.junit.Test;

public class CommandParameterTest {

    @Test
    public void aMessageProcessorOutsideTheAvailableOnesIsRefused() {
        CommandParameter processor = new CommandParameter("processor", UpdateConstants.AVAILABLE_MESSAGE_PROCESSORS);
        assertTrue(processor.isAllowedValue("HL7MessageProcessor"));
        assertFalse(processor.isAllowedValue("hl7messageprocessor"));
        assertFalse(processor.isAllowedValue("ShellMessageProcessor"));
    }
}
