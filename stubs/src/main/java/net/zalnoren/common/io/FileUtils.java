// Stand-in for the maker's net.zalnoren.common.io.FileUtils: not served by any registry; only the
// member this project calls, handing the work on to commons-io.
package net.zalnoren.common.io;

import java.io.File;
import java.io.IOException;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Moves a file into a directory.
     *
     * @throws IOException the file could not be moved there
     */
    public static void moveFile(File file, File directory) throws IOException {
        org.apache.commons.io.FileUtils.moveFileToDirectory(file, directory, true);
    }
}
