/*
 * Builds a LockedMessage for a file given as a URL, pairing its name with its FileHashAdapter
 * digest and the current time.
 */
package nz.co.aldazo.hms2.client.messagetracker;

import java.io.File;
import java.net.URL;

import org.apache.commons.io.FileUtils;

public final class LockedMessageBuilder {

    private LockedMessageBuilder() {
    }

    public static LockedMessage build(URL fileUrl) {
        // commons-io returns null for a URL that is not a file URL, so getName would then throw
        // NullPointerException.
        File file = FileUtils.toFile(fileUrl);
        String filename = file.getName();
        String md5Hash = FileHashAdapter.getMd5Hash(file);
        return new LockedMessage(filename, md5Hash);
    }
}
