/*
 * Tests finding the newest security backup of each kind in the backup directory named in the
 * system profile, and reading a properties manifest from inside a backup zip. backup writes a zip
 * with one manifest entry and then sets the file's last-modified time, so the test decides which
 * file is newest. The manifest records the file's own name, which shows which backup was opened.
 */
package nz.co.aldazo.hms2.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nz.co.aldazo.hms2.ApplicationDefaults;
import nz.co.aldazo.hms2.SystemProfile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GRAKeyManagerBackupTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File backup(String name, long modified) throws Exception {
        File file = new File(folder.getRoot(), name);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        zip.putNextEntry(new ZipEntry(GRAKeyManager.MANIFEST_ENTRY));
        zip.write(("created=" + name + "\ntype=system\n").getBytes());
        zip.closeEntry();
        zip.close();
        // The time is set after the stream is closed; writing the file would otherwise update it
        // again.
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void latestBackupOfEachKindIsFoundAndItsManifestRead() throws Exception {
        // The static profile is pointed at the temporary folder, and the backup directory is the
        // folder itself.
        SystemProfile.setFile(new File(folder.getRoot(), "system.profile"));
        SystemProfile.setProfileSetting(GRAKeyManager.BACKUP_DIRECTORY_SETTING, folder.getRoot().getPath());
        String system = ApplicationDefaults.DEFAULT_SECURITY_BACKUP_SYSTEM_PREFIX;
        String user = ApplicationDefaults.DEFAULT_SECURITY_BACKUP_USER_PREFIX;
        // Before any backup exists there is no latest system backup.
        assertNull(GRAKeyManager.getLatestSecuritySystemBackupFile());

        // Backups 2 and 4 and the user backup 3 are newer than 1; 3 and 4 are the newest, but 3 is
        // of the user kind and 4 is not a zip, so the newest system backup is 2.
        backup(system + " 1.zip", 1000000000000L);
        File newest = backup(system + " 2.zip", 1000000005000L);
        backup(user + " 3.zip", 1000000009000L);
        backup(system + " 4.txt", 1000000009000L);

        assertEquals(newest, GRAKeyManager.getLatestSecuritySystemBackupFile());
        // The latest backup of all is expected to be the user backup.
        assertEquals(user + " 3.zip", GRAKeyManager.getLatestSecurityBackupFile().getName());

        // With a properties entry the result is a map of its keys and values.
        Map manifest = (Map) GRAKeyManager.getManifestValue(newest.getPath(), GRAKeyManager.MANIFEST_ENTRY, null);
        assertEquals(system + " 2.zip", manifest.get("created"));
        Object none = new Object();
        // A missing entry returns the given default, the very same object.
        assertSame(none, GRAKeyManager.getManifestValue(newest.getPath(), "missing.properties", none));
    }
}
