/*
 * Writes a shortcut file with the mslinks library into a temporary folder, then checks that
 * JShellLinkZalnoRen reads its arguments, icon index and description back, and that loading an
 * absent shortcut fails.
 */
package nz.co.aldazo.hms2;

import static org.junit.Assert.assertEquals;

import java.io.File;

import mslinks.ShellLink;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JShellLinkZalnoRenTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void shortcutPropertiesAreLoaded() throws Exception {
        // a shortcut as Windows writes it (with its relative path, so that it can be written here)
        ShellLink fixture = new ShellLink();
        fixture.setTarget("C:\\Program Files\\Zalnoren\\HMS.exe");
        fixture.setRelativePath("HMS.exe");
        fixture.setWorkingDir("C:\\Program Files\\Zalnoren");
        fixture.setCMDArgs("-mode attended");
        fixture.getHeader().setIconIndex(2);
        fixture.setName("ZalnoRen Client");
        fixture.saveTo(new File(folder.getRoot(), "HMS.lnk").getPath());

        // The shortcut is saved as HMS.lnk but named HMS here, so the class is given the name
        // without its extension.
        JShellLinkZalnoRen link = new JShellLinkZalnoRen(folder.getRoot().getAbsolutePath(), "HMS");
        link.load();
        assertEquals("-mode attended", link.getArguments());
        assertEquals(2, link.getIconIndex());
        // The name written by mslinks is what comes back as the description.
        assertEquals("ZalnoRen Client", link.getDescription());
    }

    @Test(expected = IllegalStateException.class)
    public void missingShortcutFailsToLoad() {
        // No none.lnk exists in the fresh folder, so load must throw IllegalStateException.
        new JShellLinkZalnoRen(folder.getRoot().getAbsolutePath(), "none").load();
    }
}
