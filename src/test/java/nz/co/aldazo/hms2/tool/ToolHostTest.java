/*
 * Builds a ToolHost on the Swing event thread against a temporary system profile and checks its
 * tabs: six in all, with Advanced Options last and a SecurityTool tab showing text about where
 * that tool stopped in place of the tool itself.
 */
package nz.co.aldazo.hms2.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import nz.co.aldazo.hms2.SystemProfile;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolHostTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Depth-first search that returns the first JTabbedPane found, or null when there is none.
     */
    private static JTabbedPane findTabs(Container container) {
        for (Component c : container.getComponents()) {
            if (c instanceof JTabbedPane) return (JTabbedPane) c;
            if (c instanceof Container) {
                JTabbedPane tabs = findTabs((Container) c);
                if (tabs != null) return tabs;
            }
        }
        return null;
    }

    @Test
    public void theHostShowsEveryToolOrWhereItStopped() throws Exception {
        // Skips rather than fails on a machine without a display, where the window cannot be
        // built.
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        SystemProfile.setFile(new File(folder.getRoot(), "system.profile"));
        // A one-element array lets the anonymous Runnable hand the host back to the test thread.
        final ToolHost[] host = new ToolHost[1];
        // invokeAndWait builds the frame on the event thread and returns only once it exists.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                host[0] = new ToolHost();
            }
        });
        try {
            assertTrue(host[0] instanceof Frame);
            JTabbedPane tabs = findTabs(host[0].getContentPane());
            assertEquals(6, tabs.getTabCount());
            assertEquals("Advanced Options", tabs.getTitleAt(5));
            // the security tool keeps its strings hidden, so it stops when it is loaded
            assertEquals("SecurityTool", tabs.getTitleAt(0));
            String stopped = ((JTextArea) tabs.getComponentAt(0)).getText();
            // The shown text must name the SecurityTool class as the place where it failed.
            assertTrue(stopped, stopped.contains("in nz.co.aldazo.hms2.tool.SecurityTool."));
        } finally {
            // Disposes of the window even when an assertion fails.
            host[0].dispose();
        }
    }
}
