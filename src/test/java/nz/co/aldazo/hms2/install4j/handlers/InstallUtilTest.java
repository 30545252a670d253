/*
 * Exercises the installer helper class on real files and on in-memory XML: emptying directories
 * with and without recursion, deleting files by include and exclude patterns, removing a whole
 * component tree, unescaping URLs, telling a silent upgrade from other runs, and reading a version
 * from two registry layouts. Each test builds its own files under a JUnit temporary folder or its
 * own dom4j documents, so no test depends on another. Install contexts are dynamic proxies that
 * answer only two questions, so any other call the code under test makes fails with
 * UnsupportedOperationException.
 */
package nz.co.aldazo.hms2.install4j.handlers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;

import nz.co.aldazo.hms2.exception.HelperException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallUtilTest {

    /**
     * A fresh directory is created before each test and deleted after it, so the deletions below
     * never touch real files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void cleaningKeepsTheDirectoryAndOnlyRecursiveCleaningRemovesSubdirectories() throws IOException {
        // The tree is logs/a.log plus logs/old/b.log, so it holds a plain file and a non-empty
        // subdirectory.
        File directory = folder.newFolder("logs");
        new File(directory, "a.log").createNewFile();
        File sub = new File(directory, "old");
        sub.mkdir();
        new File(sub, "b.log").createNewFile();

        // The path-string overload without recursion deletes a.log but leaves the subdirectory
        // "old" and its file in place.
        InstallUtil.cleanDirectory(directory.getAbsolutePath(), false);
        assertArrayEquals(new String[]{"old"}, directory.list());

        // The parent-and-name overload with recursion also removes "old" and b.log, yet keeps
        // "logs" itself, which is then empty.
        InstallUtil.cleanDirectory(folder.getRoot(), "logs", true);
        assertTrue(directory.isDirectory());
        assertEquals(0, directory.list().length);
    }

    @Test
    public void removeFilePatternDeletesIncludedFilesThatAreNotExcluded() throws IOException {
        File directory = folder.newFolder("install");
        for (String name : new String[]{"a.log", "keep.log", "a.txt"}) {
            new File(directory, name).createNewFile();
        }
        // A directory whose name matches "*.log" checks that the pattern deletion removes files
        // only.
        new File(directory, "dir.log").mkdir();

        // Each file is judged against both lists: a.log matches "*.log" and not "keep*", so it
        // goes; keep.log matches both, so the exclusion wins and it stays; a.txt matches no
        // inclusion and stays.
        InstallUtil.removeFilePattern(directory.getAbsolutePath(), new String[]{"*.log"}, new String[]{"keep*"});

        assertFalse(new File(directory, "a.log").exists());
        assertTrue(new File(directory, "keep.log").exists());
        assertTrue(new File(directory, "a.txt").exists());
        assertTrue(new File(directory, "dir.log").isDirectory());
    }

    @Test
    public void removeComponentDeletesAWholeTree() throws IOException {
        // Two names create the nested path jre/lib, so the component is a tree two levels deep
        // holding a file.
        File component = folder.newFolder("jre", "lib");
        new File(component, "rt.jar").createNewFile();

        InstallUtil.removeComponent(folder.getRoot(), "jre");

        assertFalse(new File(folder.getRoot(), "jre").exists());
    }

    @Test
    public void escapedUrlsOfAPropertiesFileAreUnescaped() {
        // The backslashes before the colons are the escapes a properties file puts there; a null
        // entry stays null at the same index.
        assertArrayEquals(new String[]{"https://gps.example:8401", null},
                InstallUtil.removeUnecessaryEscapeCharactersFromUrls(new String[]{"https\\://gps.example\\:8401", null}));
    }

    @Test
    public void onlyAnUnattendedUpdateIsASilentModeUpgrade() {
        // Only the context that is both unattended and an update counts; dropping either flag
        // gives false, and the uninstaller context is no upgrade even with both flags set.
        assertTrue(InstallUtil.isSilentModeUpgrade(context(InstallerContext.class, true, true)));
        assertFalse(InstallUtil.isSilentModeUpgrade(context(InstallerContext.class, false, true)));
        assertFalse(InstallUtil.isSilentModeUpgrade(context(InstallerContext.class, true, false)));
        assertFalse(InstallUtil.isInstallationUpgrade(context(UninstallerContext.class, true, true)));
    }

    @Test
    public void theHlkVersionIsReadFromTheInstallerOrTheOldInstallationEntry() throws HelperException {
        // The current layout keeps the version as an attribute of registry/installer; passing
        // false reads it from there.
        Document current = DocumentHelper.createDocument();
        current.addElement("registry").addElement("installer").addAttribute("version", "7.1.2");
        assertFalse(InstallUtil.isUsingOldHlkVersion(current));
        assertEquals("7.1.2", InstallUtil.getHlkVersion(current, false));

        // The old layout keeps it on registry/installations/installation, and passing true reads
        // that element instead.
        Document old = DocumentHelper.createDocument();
        old.addElement("registry").addElement("installations").addElement("installation").addAttribute("version", "6.4.10");
        assertTrue(InstallUtil.isUsingOldHlkVersion(old));
        assertEquals("6.4.10", InstallUtil.getHlkVersion(old, true));

        // Asking the old document for the current layout must throw HelperException rather than
        // return an empty version.
        try {
            InstallUtil.getHlkVersion(old, false);
            fail("a document without the version is rejected");
        } catch (HelperException expected) {
        }
    }

    /** A context of the given type that answers only whether it is unattended and an update. */
    private static Context context(Class<? extends Context> type, boolean unattended, boolean update) {
        // The proxy implements the requested context interface, so type checks on it behave like
        // those on a real installer or uninstaller context; only the two flag getters answer and
        // every other method throws.
        return (Context) Proxy.newProxyInstance(InstallUtilTest.class.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isUnattended":
                            return unattended;
                        case "isUpdateInstallation":
                            return update;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
