package nz.co.aldazo.hms2.client.task;

import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.exception.RestrictedFileException;

/**
 * A common base for process message type tasks.
 */
public abstract class ProcessTaskBase extends AbstractTask {

    protected String[] restrictedFiles;

    /**
     * Sets the restricted files.
     */
    public void setRestrictedFiles(String[] files) {
        restrictedFiles = files;
    }

    /**
     * Returns the restricted files.
     */
    public String[] getRestrictedFiles() {
        return restrictedFiles;
    }

    /**
     * Checks for a file being restricted.
     *
     * @param filename the name to check.
     * @throws nz.co.aldazo.hms2.exception.RestrictedFileException
     */
    protected void checkRestrictedFile(final String filename) throws
            RestrictedFileException {

        FileUtils.checkRestrictedFile(filename, restrictedFiles);
    }

    /**
     * Checks for a file being restricted, including the maximum filename length.
     *
     * @param filename the name to check.
     * @throws nz.co.aldazo.hms2.exception.RestrictedFileException
     */
    protected void checkRestrictedFileWithLength(final String filename)
            throws RestrictedFileException {

        FileUtils.checkRestrictedFile(filename, restrictedFiles, getFilenameMaxLength());
    }

    /**
     * Prefixes the filename with the sender name in parentheses, converted
     * from its .NET form, unless the filename already has that prefix.
     *
     * @param senderName the sender name.
     * @param filename the filename to map to the sender.
     * @return the mapped filename.
     */
    protected String getSenderPrefixedFilename(final String senderName,
            final String filename) {

        final String correctedSenderName = DotNetNaming.fromDotNetName(senderName);

        if (filename.startsWith("(" + correctedSenderName + ")")) {
            return filename;
        }

        return "(" + correctedSenderName + ")" + filename;
    }
}
