/*
 * Checks that UpdatePackageUrl takes the version from the folder holding the package file, and
 * gives null when the package has no folder above it.
 */
package nz.co.aldazo.hms2.client.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URL;

import org.junit.Test;

public class UpdatePackageUrlTest {

    @Test
    public void theVersionIsTheFolderOfThePackage() throws Exception {
        assertEquals("3.2.1", new UpdatePackageUrl(new URL("https://updates.example/hms/3.2.1/package.zip")).getVersion());
        assertNull(new UpdatePackageUrl(new URL("https://updates.example/package.zip")).getVersion());
    }
}
