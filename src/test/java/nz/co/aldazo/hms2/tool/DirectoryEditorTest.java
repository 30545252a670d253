/*
 * Checks that DirectoryEditor lets only one message spec take the MDM01AU format, which it tracks
 * in the static mdm01auMessageSpecName.
 */
package nz.co.aldazo.hms2.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class DirectoryEditorTest {

    /**
     * The name is static, so each test clears it to keep it from leaking into other tests.
     */
    @After
    public void forgetTheMdm01auSpec() {
        DirectoryEditor.mdm01auMessageSpecName = null;
    }

    /** Selects a spec as MessageSpecEditor does; the load stops at MessageSpec, whose setting names are hidden. */
    private static void select(DirectoryEditor editor, String specName) {
        try {
            editor.load(new Properties(), specName);
        } catch (LinkageError hidden) {
            // MessageSpec fails when it is loaded
        }
    }

    @Test
    public void onlyOneSpecMayHaveTheMdm01auFormat() {
        DirectoryEditor editor = new DirectoryEditor();
        select(editor, "labs");
        assertTrue(editor.onMessageFormatChange(DirectoryEditor.MDM01AU_FORMAT));
        // Applying the change records labs as the spec that holds the format.
        editor.onItemChanged(Arrays.asList(DirectoryEditor.MDM01AU_FORMAT));
        assertEquals("labs", DirectoryEditor.mdm01auMessageSpecName);

        select(editor, "letters");
        // letters may not take the format that labs holds, but any other format is allowed.
        assertFalse(editor.onMessageFormatChange(DirectoryEditor.MDM01AU_FORMAT));
        assertTrue(editor.onMessageFormatChange("HL7"));

        select(editor, "labs");
        // Once labs moves to HL7 the format is free again, and letters may take it.
        editor.onItemChanged(Arrays.asList("HL7"));
        select(editor, "letters");
        assertTrue(editor.onMessageFormatChange(DirectoryEditor.MDM01AU_FORMAT));
    }
}
