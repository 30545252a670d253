/*
 * Checks the Launcher class loader. Classes that it loads from the test's own class location
 * report it as their loader, while Launcher itself resolves to the already loaded class, and its
 * moveFile replaces a target file.
 */
package nz.co.aldazo.hms2.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LauncherTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The update code checks that it runs under the very Launcher class of the startup. */
    @Test
    public void classesLoadedUnderTheLauncherSeeItAsTheirLoader() throws Exception {
        // Launcher's own code location, which the new Launcher searches for CommandFactory.
        URL classes = Launcher.class.getProtectionDomain().getCodeSource().getLocation();
        Launcher launcher = new Launcher(new URL[] { classes });
        try {
            Class loaded = launcher.loadClass("nz.co.aldazo.hms2.client.update.command.CommandFactory");
            assertSame(launcher, loaded.getClassLoader());
            assertTrue(loaded.getClassLoader() instanceof Launcher);
            // Launcher itself is not loaded again: the same Class object as the test's comes back.
            assertSame(Launcher.class, launcher.loadClass(Launcher.class.getName()));
        } finally {
            launcher.close();
        }
    }

    @Test
    public void moveFileReplacesTheTarget() throws Exception {
        File source = folder.newFile("new.jar");
        Files.write(source.toPath(), "new".getBytes());
        File target = folder.newFile("old.jar");
        Files.write(target.toPath(), "old".getBytes());
        Launcher launcher = new Launcher(new URL[0]);

        assertTrue(launcher.moveFile(source, target));
        assertFalse(source.exists());
        assertEquals("new", new String(Files.readAllBytes(target.toPath())));
        // The source is gone after the first move, so a second move reports false.
        assertFalse(launcher.moveFile(source, target));
        launcher.close();
    }
}
