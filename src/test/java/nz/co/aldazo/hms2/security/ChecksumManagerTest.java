/*
 * Tests computing a file's checksum as a hex string and validating the file against a checksum
 * file stored beside it, including a changed file and a missing checksum file.
 */
package nz.co.aldazo.hms2.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChecksumManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void checksumWrittenBesideAFileValidatesItUntilItChanges() throws Exception {
        File file = folder.newFile("backup.zip");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        // The checksum is 64 lower-case hex digits.
        String checksum = ChecksumManager.compute(file.getAbsolutePath());
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", checksum);

        File checksumFile = folder.newFile("backup.zip.sum");
        // The file holds the checksum in upper case and ends with a newline, so validation has to
        // ignore case and the line break.
        Files.write(checksumFile.toPath(), (checksum.toUpperCase() + "\n").getBytes(StandardCharsets.UTF_8));
        assertTrue(ChecksumManager.validate(file, checksumFile));

        // One changed byte is enough for validation to fail.
        Files.write(file.toPath(), "abd".getBytes(StandardCharsets.UTF_8));
        assertFalse(ChecksumManager.validate(file, checksumFile));
    }

    @Test
    public void fileWithoutChecksumIsNotValid() throws Exception {
        File file = folder.newFile("backup.zip");
        // A missing checksum file makes the file invalid rather than raising an exception.
        assertFalse(ChecksumManager.validate(file, new File(folder.getRoot(), "missing.sum")));
    }
}
