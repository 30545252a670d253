/*
 * Static file helpers for the rest of the program: naming new files without clobbering existing
 * ones; creating, deleting and renaming files with typed exceptions; zipping and unzipping with an
 * optional marker entry and a checksum sidecar file; Java serialization and Deflate compression;
 * reading and writing through plain streams or NIO channels; copying trees; normalising paths;
 * matching names against restricted patterns; and managing Windows startup shortcuts. Zipping runs
 * from zipDirectoryWithChecksumFile through zipDirectory and createUniqueFile into zipFiles and
 * the recursive zipFilesInto. Unzipping runs from unzipFileWithChecksum or unzipFile into
 * unzipStream, which writes each entry through write and checkFileLock. Two pieces of static state
 * are shared by all methods: the lastUniqueTime clock used for timestamp names, and the
 * decodedStrings table that the static initializer fills and that supplies every message, entry
 * name and suffix.
 */
package nz.co.aldazo.hms2;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import nz.co.aldazo.hms2.exception.ExceedMaxLengthRestrictedFileException;
import nz.co.aldazo.hms2.exception.FileLockedException;
import nz.co.aldazo.hms2.exception.RestrictedFileException;
import nz.co.aldazo.hms2.exception.UnableToCreateException;
import nz.co.aldazo.hms2.exception.UnableToDeleteException;
import nz.co.aldazo.hms2.exception.UnableToRenameException;
import nz.co.aldazo.hms2.security.ChecksumManager;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.Validate;

/**
 * Only static members are used, so no instance state exists, and the private constructor blocks
 * creating one.
 */
public final class FileUtils {

    /**
     * Holds the last millisecond value used as a timestamp file name. It is read and written only
     * inside the synchronized createUniqueFile variants, which lock on the class, so two callers
     * can never be handed the same timestamp.
     */
    private static long lastUniqueTime;

    /**
     * Chunk size for the stream and reader copy loops. A quarter of it, 1024 bytes, is the
     * Deflater and Inflater work buffer.
     */
    private static final int BUFFER_SIZE = 4096;
    /**
     * Chunk size for the NIO read buffer and for jar entry extraction.
     */
    private static final int SMALL_BUFFER_SIZE = 2048;

    /**
     * Name of the marker entry that zipFilesInto adds and validateSignature looks for; it is bound
     * to table slot 21 at class load.
     */
    private static final String signatureEntryName;
    /**
     * Text appended to a file's absolute path to name its checksum sidecar; it is bound to table
     * slot 56 at class load.
     */
    private static final String checksumSuffix;

    // Decodes the length-prefixed, masked string table in two parts.
    static {
        // The table has 66 slots, matching the highest index read anywhere in the class, which is
        // 65.
        String[] decoded = new String[66];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        // The first pass starts with a fixed segment length and key. After each segment, the next
        // length is taken from the character that follows it.
        int segmentLength = 3;
        int position = -1;
        int key = 21;
        boolean secondPart = false;
        while (true) {
            position++;
            // Position is advanced before slicing, so each slice starts just after the length
            // character read on the previous round.
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles with period 7 over the character's index within the segment, so
                // the same character value decodes differently at different offsets.
                switch (index % 7) {
                    case 0:
                        mask = 27;
                        break;
                    case 1:
                        mask = 24;
                        break;
                    case 2:
                        mask = 86;
                        break;
                    case 3:
                        mask = 85;
                        break;
                    case 4:
                        mask = 100;
                        break;
                    case 5:
                        mask = 97;
                        break;
                    default:
                        mask = 107;
                        break;
                }
                // Each character is XORed with the pass key combined with the positional mask. XOR
                // is its own inverse, so this step both masks and unmasks.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Interning lets later equals and equalsIgnoreCase checks work on shared instances,
            // and entries land in the table in the order their segments appear.
            decoded[count++] = new String(chars).intern();
            position += segmentLength;
            if (position < encodedLength) {
                // The character read here is used as the numeric length of the next segment, not
                // as text.
                segmentLength = encoded.charAt(position);
                continue;
            }
            // The loop ends only after the second pass finishes. Its entries continue in the same
            // table after those of the first pass, because count is not reset.
            if (secondPart) {
                break;
            }
            secondPart = true;
            encoded = "";
            encodedLength = "".length();
            segmentLength = 2;
            position = -1;
            key = 74;
        }
        // The named fields are assigned after the table is complete, so they always read final
        // decoded values.
        decodedStrings = decoded;
        signatureEntryName = decoded[21];
        checksumSuffix = decoded[56];
    }

    /**
     * The private constructor keeps callers on the static API.
     */
    private FileUtils() {}

    /**
     * Unlike the two-argument overload, this one creates a missing directory, including its
     * parents, and rejects a path that is an existing regular file, before choosing the name. The
     * boolean argument is not read.
     */
    public static synchronized File createUniqueFile(File directory, String name, boolean unusedFlag) throws IOException {
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                throw new IOException(decodedStrings[43] + directory.getAbsolutePath());
            }
        } else if (directory.isFile()) {
            throw new IOException(decodedStrings[16] + directory.getAbsolutePath());
        }
        return createUniqueFile(directory, name);
    }

    /**
     * The sidecar is a sibling path rather than a separate directory. For example, a zip at
     * /data/a.zip gets its checksum at /data/a.zip followed by the suffix.
     */
    public static File getChecksumFile(File file) {
        return new File(file.getAbsolutePath() + "" + checksumSuffix);
    }

    /**
     * Tries a non-blocking exclusive lock on the channel of the stream about to be written. The
     * lock is held until the stream is closed, which write does in its finally block.
     */
    private static void checkFileLock(File file, FileOutputStream stream) throws IOException {
        FileChannel channel = stream.getChannel();
        try {
            FileLock lock = channel.tryLock();
            if (lock == null) {
                throw new IOException(decodedStrings[45] + file.getAbsolutePath());
            }
        } catch (IOException e) {
            // Both a null lock and a lock failure end here, so the problem is only logged through
            // Debug and the caller goes on to write.
            Debug.debug(decodedStrings[49] + file.getAbsolutePath());
        }
    }

    /**
     * Only builds a File handle under an existing directory; nothing is created on disk. An empty
     * name or a null directory is rejected by the Parameters checks.
     */
    public static synchronized File createFile(File directory, String name) throws java.io.FileNotFoundException {
        Parameters.checkNullPointer(directory, File.class, decodedStrings[61]);
        Parameters.checkEmptyString(name, decodedStrings[28]);
        if (!directory.exists()) {
            throw new java.io.FileNotFoundException(decodedStrings[11] + directory.getAbsolutePath());
        }
        return new File(directory, name);
    }

    /**
     * Returns a path that does not exist yet, but it does not create the file, so another process
     * could still take the name before the caller writes to it.
     */
    public static synchronized File createUniqueFile(File directory, String name) throws java.io.FileNotFoundException {
        File result;
        Parameters.checkNullPointer(directory, File.class, decodedStrings[61]);
        if (!directory.exists()) {
            throw new java.io.FileNotFoundException(decodedStrings[46] + directory.getAbsolutePath());
        }
        if (name == null || "".equals(name.trim())) {
            // With no usable name, this busy-waits until the clock moves past the last value
            // handed out. A second call within the same millisecond therefore gets the next
            // millisecond, never a repeat.
            while (true) {
                long now = System.currentTimeMillis();
                if (now != lastUniqueTime) {
                    lastUniqueTime = now;
                    result = new File(directory, String.valueOf(now));
                    if (!result.exists()) break;
                }
            }
        } else {
            result = new File(directory, name);
            if (!result.exists()) return result;
            int dotIndex = name.lastIndexOf('.');
            // The split happens at the last dot unless it is the final character. For example,
            // report.txt gives report plus .txt, archive. keeps the whole name with no extension,
            // and .bashrc gives an empty base plus .bashrc.
            String baseName = ((dotIndex == -1) || (dotIndex == (name.length() - 1))) ? name : name.substring(0, dotIndex);
            String extension = ((dotIndex == -1) || (dotIndex == (name.length() - 1))) ? "" : name.substring(dotIndex);
            int counter = 2;
            do {
                // Numbering starts at 2, so the first clash on report.txt yields report2.txt, then
                // report3.txt, and so on until a free name is found.
                result = new File(directory, baseName + "" + counter++ + "" + extension);
                if (!result.exists()) break;
            } while (true);
        }
        return result;
    }

    /**
     * Follows the same steps as createUniqueFile and produces the same base, number and extension
     * candidates, so the same inputs give the same names.
     */
    public static synchronized File createUniqueFile2(File directory, String name) throws java.io.FileNotFoundException {
        File result;
        Parameters.checkNullPointer(directory, File.class, decodedStrings[61]);
        if (!directory.exists()) {
            throw new java.io.FileNotFoundException(decodedStrings[46] + directory.getAbsolutePath());
        }
        if (name == null || "".equals(name.trim())) {
            while (true) {
                long now = System.currentTimeMillis();
                if (now != lastUniqueTime) {
                    lastUniqueTime = now;
                    result = new File(directory, String.valueOf(now));
                    if (!result.exists()) break;
                }
            }
        } else {
            result = new File(directory, name);
            if (!result.exists()) return result;
            int counter = 2;
            int dotIndex = name.lastIndexOf('.');
            String baseName = ((dotIndex == -1) || (dotIndex == (name.length() - 1))) ? name : name.substring(0, dotIndex);
            String extension = ((dotIndex == -1) || (dotIndex == (name.length() - 1))) ? "" : name.substring(dotIndex);
            do {
                result = new File(directory, baseName + counter++ + extension);
                if (!result.exists()) break;
            } while (true);
        }
        return result;
    }

    /**
     * An existing directory, or even an existing file at that path, returns without error. A
     * mkdirs failure or a SecurityException becomes UnableToCreateException.
     */
    public static void createDirectory(File directory) throws UnableToCreateException {
        Parameters.checkNullPointer(directory, File.class, decodedStrings[20]);
        if (directory.exists()) return;
        try {
            if (!directory.mkdirs()) {
                throw new UnableToCreateException(decodedStrings[1] + directory.getAbsolutePath());
            }
            // This is applied only to the leaf directory that was requested, not to intermediate
            // parents that mkdirs may also have created.
            updatePermissionsOnMac(directory);
        } catch (SecurityException e) {
            throw new UnableToCreateException(decodedStrings[24] + directory.getAbsolutePath(), e);
        }
    }

    /**
     * On macOS only, grants read and write access to all users rather than only the owner, because
     * the second argument false widens the permission beyond the owner. On other systems it does
     * nothing.
     */
    public static void updatePermissionsOnMac(File file) {
        if (SystemUtils.IS_OS_MAC) {
            file.setWritable(true, false);
            file.setReadable(true, false);
        }
    }

    /**
     * A missing file is treated as already deleted. File.delete fails on a non-empty directory,
     * which surfaces here as UnableToDeleteException.
     */
    public static void delete(File file) throws UnableToDeleteException {
        Parameters.checkNullPointer(file, File.class, decodedStrings[9]);
        if (!file.exists()) return;
        try {
            if (!file.delete()) {
                throw new UnableToDeleteException(decodedStrings[37] + file.getAbsolutePath());
            }
        } catch (SecurityException e) {
            throw new UnableToDeleteException(decodedStrings[4] + file.getAbsolutePath(), e);
        }
    }

    /**
     * The preconditions are a source that exists and a target that does not. The rename itself is
     * File.renameTo, whose false result, for example across file systems, is turned into an
     * exception.
     */
    public static void rename(File source, File target) throws UnableToRenameException {
        Parameters.checkNullPointer(source, File.class, decodedStrings[31]);
        Parameters.checkNullPointer(target, File.class, decodedStrings[32]);
        if (!source.exists()) {
            throw new UnableToRenameException(decodedStrings[14] + source.getAbsolutePath());
        }
        if (target.exists()) {
            throw new UnableToRenameException(decodedStrings[25] + target.getAbsolutePath());
        }
        try {
            if (!source.renameTo(target)) {
                throw new UnableToRenameException(decodedStrings[12] + source.getAbsolutePath());
            }
        } catch (SecurityException e) {
            throw new UnableToRenameException(decodedStrings[59] + source.getAbsolutePath(), e);
        }
    }

    /**
     * Strips the scheme by cutting at the first colon of the full URL text, then applies two
     * table-driven prefix rules to the remainder.
     */
    public static String getPath(URL url) {
        String path;
        Parameters.checkNullPointer(url, URL.class, decodedStrings[42]);
        String urlString = url.toString();
        path = urlString.substring(urlString.indexOf(':') + 1);
        // For protocols starting with table slot 9 and paths starting with slot 50, the path is
        // returned with all forward slashes turned into backslashes, and the later rule is
        // skipped.
        if (url.getProtocol().startsWith(decodedStrings[9])) {
            if (path.startsWith(decodedStrings[50])) {
                return path.replace('/', '\\');
            }
        }
        if (!path.startsWith(decodedStrings[19])) return path;
        // A path that is exactly two characters and matches the slot-19 prefix has no path part
        // left, so an empty string is returned.
        if (path.length() == 2) {
            return "";
        }
        // The search begins at index 2, so the authority text after the two leading characters is
        // dropped up to the next slash, and that slash is kept. If no slash follows, the result is
        // empty.
        int slashIndex = path.indexOf('/', 2);
        path = ((slashIndex == -1) ? "" : path.substring(slashIndex));
        return path;
    }

    /**
     * Builds an absolute path, then lets ChecksumManager compare the file against its sibling
     * checksum file from getChecksumFile.
     */
    public static boolean validateFileChecksum(String path) throws IOException {
        File file = getFixedPath(path);
        return ChecksumManager.validate(file, getChecksumFile(file));
    }

    /**
     * Only the presence of the marker entry counts; its contents are not read. Opening a file that
     * is not a zip throws before the check.
     */
    public static boolean validateSignature(String path) throws IOException {
        boolean signed = false;
        ZipFile zipFile = new ZipFile((new File(path)));
        if (zipFile.getEntry(signatureEntryName) != null) signed = true;
        zipFile.close();
        return signed;
    }

    /**
     * Builds an in-memory zip from a list of File objects and returns its bytes. Entries use only
     * the bare file name, so two files with the same name in different folders produce duplicate
     * entry names.
     */
    public static byte[] zipAvailableFiles(List files) throws IOException {
        FileInputStream input = null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ZipOutputStream zipOutput = new ZipOutputStream(output);
        try {
            Iterator cntrl = files.iterator();

            File tfile = null;

            while (cntrl.hasNext()) {

                tfile = (File) cntrl.next();

                try {
                    input = new FileInputStream(tfile);
                } catch (Exception ex) {
                    // Files that cannot be opened, such as missing or unreadable ones, are
                    // silently left out of the archive instead of failing the whole zip.
                    continue;
                }

                // Add ZIP entry to output stream.
                zipOutput.putNextEntry(new ZipEntry(tfile.getName()));

                // Copy the file contents into the entry.
                try {
                    transfer(input, zipOutput);
                } finally {
                    // Each file stream is closed right after its copy, so at most one source file
                    // is open at a time.
                    IOUtils.closeQuietly(input);
                }
                zipOutput.closeEntry();
            }
            // finish writes the zip central directory into the byte buffer. toByteArray must come
            // after it, or the returned bytes would not be a complete archive.
            zipOutput.finish();
            return output.toByteArray();
        } finally {
            IOUtils.closeQuietly(zipOutput);
        }
    }

    /**
     * The archive is written first and its checksum computed from the finished file, so the
     * checksum covers the final bytes. The sidecar path is the zip path plus table slot 60, and
     * the text is written in the charset named by slot 54.
     */
    public static File zipDirectoryWithChecksumFile(String sourceDirectory, String targetDirectory, String zipName, boolean includeRoot, boolean recursive, boolean addSignature) throws IOException {
        File zipFile = zipDirectory(sourceDirectory, targetDirectory, zipName, includeRoot, recursive, addSignature, null, null);
        String checksum = ChecksumManager.compute(zipFile.getAbsolutePath());
        org.apache.commons.io.FileUtils.writeStringToFile(new File(zipFile.getAbsolutePath() + "" + decodedStrings[60]), checksum, decodedStrings[54]);
        return zipFile;
    }

    /**
     * Both directories are made absolute and must already exist as directories. The zip name
     * passes through createUniqueFile, so an existing archive in the target is never overwritten;
     * a numbered name is used instead.
     */
    public static File zipDirectory(String sourceDirectory, String targetDirectory, String zipName, boolean includeRoot, boolean recursive, boolean addSignature, File extraFile, StringBuffer extraContent) throws IOException {
        File[] filesToZip;
        Validate.notEmpty(sourceDirectory, decodedStrings[36]);
        Validate.notEmpty(targetDirectory, decodedStrings[34]);
        File source = getFixedPath(sourceDirectory);
        if (!source.isDirectory()) {
            throw new IllegalArgumentException(decodedStrings[22] + sourceDirectory);
        }
        File target = getFixedPath(targetDirectory);
        if (!target.isDirectory()) {
            throw new IllegalArgumentException(decodedStrings[62] + targetDirectory);
        }
        // With includeRoot, the source directory itself becomes the single top-level item, so its
        // contents are packed only when recursive is true.
        if (includeRoot) {
            filesToZip = new File[]{source};
        } else {
            filesToZip = source.listFiles();
        }
        return zipFiles(filesToZip, createUniqueFile(target, zipName).getAbsolutePath(), recursive, addSignature, extraFile, extraContent);
    }

    public static File zipFiles(File[] files, String zipPath) throws IOException {
        return zipFiles(files, zipPath, false, false, null, null);
    }

    /**
     * Opens the destination stream and hands the work to zipFilesInto. Closing the ZipOutputStream
     * also closes the file stream and writes the central directory, so the returned file is
     * complete.
     */
    public static File zipFiles(File[] files, String zipPath, boolean recursive, boolean addSignature, File extraFile, StringBuffer extraContent) throws IOException {
        ZipOutputStream zipOutput = null;
        FileOutputStream fileOutput = null;
        File zipFile = getFixedPath(zipPath);
        fileOutput = new FileOutputStream(zipFile);
        zipOutput = new ZipOutputStream(fileOutput);
        zipFilesInto(files, zipOutput, null, recursive, addSignature, extraFile, extraContent);
        zipOutput.close();
        return zipFile;
    }


    /**
     * Writes each item under a name built from the parent prefix. Directories get an entry and are
     * descended only when recursive is true; files are always copied. The marker and extra entries
     * are added after the loop.
     */
    private static void zipFilesInto(File[] files, ZipOutputStream zipOutput, String parentName, boolean recursive, boolean addSignature, File extraFile, StringBuffer extraContent) throws IOException {
        Validate.notNull(zipOutput, decodedStrings[44]);
        String prefix;
        if (StringUtils.isNotEmpty(parentName)) {
            prefix = parentName;
        } else {
            prefix = "";
        }
        boolean signatureFound = false;
        for (int index = 0; index < files.length; index++) {
            File embeddedZip = files[index];
            String currentName;
            InputStream input = null;
            try {
                if (embeddedZip.isDirectory()) {
                    currentName = prefix + embeddedZip.getName() + "";
                } else {
                    currentName = prefix + embeddedZip.getName();
                }
                // The check ignores case, so an existing file whose name matches the marker stops
                // a duplicate marker entry from being added later.
                if (signatureEntryName.equalsIgnoreCase(currentName)) {
                    signatureFound = true;
                }
                // Without recursion, a directory gets no entry at all, and only plain files at
                // this level are stored.
                if (recursive || embeddedZip.isFile()) {

                    zipOutput.putNextEntry(new ZipEntry(currentName));
                    if (embeddedZip.isFile()) {
                        input = new FileInputStream(embeddedZip);
                        transfer(input, zipOutput);
                    }
                }
            } finally {
                IOUtils.closeQuietly(input);
            }
            // This runs for every item, including directories skipped above. ZipOutputStream
            // treats closeEntry with no open entry as a no-op.
            zipOutput.closeEntry();
            if (embeddedZip.isDirectory()) {
                if (recursive) {
                    // Nested calls always pass addSignature false and no extra file, so the marker
                    // and the extra entry can only be added at the top level.
                    zipFilesInto(embeddedZip.listFiles(), zipOutput, currentName, recursive, false, null, null);
                }
            }
        }
        // The marker is an empty entry, so its presence is the whole signal that validateSignature
        // later checks.
        if (addSignature) {
            if (!signatureFound) {
                zipOutput.putNextEntry(new ZipEntry(signatureEntryName));
                transfer(new ByteArrayInputStream("".getBytes()), zipOutput);
                zipOutput.closeEntry();
            }
        }

        // Both arguments are needed together: extraFile supplies only the entry name, through
        // getPath, and extraContent supplies the bytes, encoded in the platform default charset.
        if ((extraFile != null) && (extraContent != null)) {
            zipOutput.putNextEntry(new ZipEntry(extraFile.getPath()));
            byte[] barr = extraContent.toString().getBytes();
            zipOutput.write(barr, 0, barr.length);
            transfer(new ByteArrayInputStream("".getBytes()), zipOutput);
            zipOutput.closeEntry();
        }
    }

    /**
     * The checksum is checked before anything is extracted, so a mismatched or missing sidecar
     * leaves the target directory untouched. The exception message names both the zip and the
     * sidecar paths.
     */
    public static void unzipFileWithChecksum(String zipPath, String targetDirectory) throws IOException {
        File zipFile = getFixedPath(zipPath);
        File checksumFile = getChecksumFile(zipFile);
        if (validateFileChecksum(zipPath)) {
            unzipFile(zipFile, getFixedPath(targetDirectory));
        } else {
            throw new IOException(decodedStrings[65] + zipFile.getAbsolutePath() + decodedStrings[63] + checksumFile.getAbsolutePath());
        }
    }

    /**
     * With checkSignature, an archive lacking the marker entry is refused before extraction
     * starts.
     */
    public static void unzipFile(String zipPath, String targetDirectory, boolean checkSignature) throws IOException {
        if (checkSignature) {
            if (!validateSignature(zipPath)) {
                throw new IOException(decodedStrings[51] + zipPath);
            }
        }
        unzipFile(getFixedPath(zipPath), getFixedPath(targetDirectory));
    }

    public static void unzipFile(String zipPath, String targetDirectory) throws IOException {
        unzipFile(getFixedPath(zipPath), getFixedPath(targetDirectory));
    }

    /**
     * The FileInputStream opened here is closed by unzipStream when it closes the wrapping
     * ZipInputStream.
     */
    public static void unzipFile(File zipFile, File targetDirectory) throws IOException {
        Validate.isTrue(zipFile.exists(), decodedStrings[3] + zipFile.getAbsolutePath());
        FileInputStream input = new FileInputStream(zipFile);
        unzipStream(targetDirectory, input);
    }

    /**
     * Extracts entries into an existing directory and always closes the input stream at the end,
     * so the caller must not reuse it afterwards.
     */
    public static void unzipStream(File targetDirectory, InputStream input) throws IOException {
        Validate.isTrue(input != null, decodedStrings[26]);
        Validate.isTrue(targetDirectory.exists(), decodedStrings[57] + targetDirectory.getAbsolutePath());
        ZipInputStream zipInput = new ZipInputStream(input);
        ZipEntry entry = null;
        try {
            while ((entry = zipInput.getNextEntry()) != null) {
                String zipEntryName = entry.getName();
                // Three table-driven name filters skip whole entries: names that start with slot
                // 27, and names that contain slot 55 or slot 15.
                if (!zipEntryName.startsWith(decodedStrings[27])) {
                    if (!entry.getName().contains(decodedStrings[55])) {
                        if (!entry.getName().contains(decodedStrings[15])) {
                            String targetPath = targetDirectory + File.separator + entry.getName();
                            File targetFile = new File(targetPath);
                            // Entries that would resolve outside the target directory, through ..
                            // segments or an absolute name, are skipped rather than raising an
                            // error, and extraction goes on with the next entry.
                            if (!isWithinDirectory(targetDirectory, targetFile)) {
                                continue;
                            }
                            if (entry.isDirectory()) {
                                org.apache.commons.io.FileUtils.forceMkdir(targetFile);
                                targetFile.setLastModified(entry.getTime());
                            } else {
                                if (!targetFile.getParentFile().exists()) {
                                    org.apache.commons.io.FileUtils.forceMkdir(targetFile.getParentFile());
                                }
                                // An entry whose name matches slot 17, ignoring case, gets its
                                // parent folders created but its content is never written out.
                                if (!decodedStrings[17].equalsIgnoreCase(entry.getName())) {
                                    // IOUtils.toByteArray reads only to the end of the current
                                    // entry, because ZipInputStream reports end of stream at each
                                    // entry boundary. The write goes through the same lock-checked
                                    // path as write.
                                    FileUtils.write(IOUtils.toByteArray(zipInput), targetFile);
                                    targetFile.setLastModified(entry.getTime());
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            IOUtils.closeQuietly(zipInput);
        }
    }

    /**
     * Returns one ByteArrayOutputStream per entry, in archive order, with no entry names kept.
     * Directory entries appear as empty buffers, and the input stream is closed when done.
     */
    public static List unzipFile(InputStream input) throws IOException {
        ByteArrayOutputStream entryOutput = null;
        List entries = new ArrayList();
        ZipInputStream zipInput = new ZipInputStream(input);
        int read = -1;
        try {
            while (zipInput.getNextEntry() != null) {
                entryOutput = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                // Each read stops at the end of the current entry, so one buffer collects exactly
                // one entry's bytes.
                while ((read = zipInput.read(buffer)) != -1) {
                    entryOutput.write(buffer, 0, read);
                }
                entries.add(entryOutput);
            }
        } finally {
            IOUtils.closeQuietly(zipInput);
        }
        return entries;
    }

    /**
     * Copies until end of stream in 4096-byte chunks. Neither stream is closed or flushed, so the
     * caller owns both.
     */
    public static void transfer(InputStream input, OutputStream output) throws IOException {
        Parameters.checkNullPointer(input, InputStream.class, decodedStrings[18]);
        Parameters.checkNullPointer(output, OutputStream.class, decodedStrings[47]);
        byte[] buffer = new byte[BUFFER_SIZE];

        int read;
        while ((read = input.read(buffer, 0, buffer.length)) != -1) {
            output.write(buffer, 0, read);
        }
    }

    /**
     * This is the character version of the byte transfer: 4096-char chunks, with neither side
     * closed or flushed.
     */
    public static void transfer(Reader reader, Writer writer) throws IOException {
        Parameters.checkNullPointer(reader, Reader.class, decodedStrings[64]);
        Parameters.checkNullPointer(writer, Writer.class, decodedStrings[0]);
        char[] buffer = new char[BUFFER_SIZE];
        int read;
        while ((read = reader.read(buffer, 0, buffer.length)) != -1) {
            writer.write(buffer, 0, read);
        }
    }

    /**
     * The instanceof check fails fast on a non-serializable top-level object. A non-serializable
     * object found deeper in the graph is reported by prefixing the owner class name to the
     * stream's own message.
     */
    private static void writeObject(Object object, OutputStream output) throws IOException {
        if (!(object instanceof Serializable)) {
            throw new NotSerializableException(decodedStrings[2] + object.getClass().getName() + decodedStrings[13]);
        }
        ObjectOutput objectOutput = new ObjectOutputStream(output);
        try {
            objectOutput.writeObject(object);
        } catch (NotSerializableException e) {
            throw new NotSerializableException(object.getClass().getName() + decodedStrings[23] + e.getMessage());
        }
    }

    /**
     * The whole object graph is serialized into memory, so memory use grows with the size of the
     * object graph.
     */
    public static byte[] serialize(Object object) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        writeObject(object, output);
        output.close();
        return output.toByteArray();
    }

    /**
     * Reads exactly one object from the bytes. ClassNotFoundException is passed on when the class
     * of the stored object cannot be loaded.
     */
    public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        Parameters.checkNullPointer(data, byte[].class, decodedStrings[40]);
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        Object res = readObject2(input);
        input.close();
        return res;
    }

    /**
     * Returns raw zlib-format Deflate output. An empty array is returned as the same instance, not
     * a copy, which also lets decompress pass it back unchanged.
     */
    public static byte[] compress(byte[] data) throws IOException {
        Parameters.checkNullPointer(data, byte[].class, decodedStrings[40]);
        if (data.length == 0) return data;
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE / 4];
        // Each deflate call fills up to 1024 bytes, and the loop ends once all input has been
        // consumed and flushed, because finish was called before the loop.
        while (!deflater.finished()) {
            output.write(buffer, 0, deflater.deflate(buffer));
        }
        output.close();
        // end frees the Deflater's native memory. It is reached only on success; an exception
        // inside the loop skips it.
        deflater.end();
        return output.toByteArray();
    }

    /**
     * This is the inverse of compress: it expects zlib-format input and returns the original
     * bytes, and an empty array comes back as the same instance.
     */
    public static byte[] decompress(byte[] data) throws DataFormatException, IOException {
        Parameters.checkNullPointer(data, byte[].class, decodedStrings[7]);
        if (data.length == 0) return data;
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE / 4];
        while (!inflater.finished()) {
            output.write(buffer, 0, inflater.inflate(buffer));
        }
        output.close();
        inflater.end();
        return output.toByteArray();
    }

    /**
     * Overwrites the file. The stream is closed even if serialization fails, which can leave a
     * partly written file.
     */
    public static void serialize(Object object, File file) throws IOException {
        Parameters.checkNullPointer(file, File.class, decodedStrings[9]);
        FileOutputStream output = new FileOutputStream(file);
        try {
            writeObject(object, output);
        } finally {
            output.close();
        }
    }

    /**
     * The ObjectInputStream is not closed here; the callers close the underlying stream instead.
     */
    private static Object readObject2(InputStream input) throws ClassNotFoundException, IOException {
        ObjectInputStream objectInput = new ObjectInputStream(input);
        return objectInput.readObject();
    }

    /**
     * A missing path or a directory is reported as FileNotFoundException before any stream is
     * opened.
     */
    public static Object deserialize(File file) throws IOException, ClassNotFoundException {
        Parameters.checkNullPointer(file, File.class, decodedStrings[38]);
        if (!file.exists() || file.isDirectory()) {
            throw new java.io.FileNotFoundException(decodedStrings[6] + file.getAbsolutePath());
        }
        FileInputStream input = new FileInputStream(file);
        try {
            return readObject2(input);
        } finally {
            input.close();
        }
    }

    /**
     * Reads a whole file into memory. Read failures whose message contains table slot 33 become
     * FileLockedException, carrying the original as the cause.
     */
    public static byte[] read(File file) throws IOException, FileLockedException {
        FileInputStream input = null;
        Parameters.checkNullPointer(file, File.class, decodedStrings[9]);
        if (!file.exists() || file.isDirectory()) {
            throw new java.io.FileNotFoundException(decodedStrings[30] + file.getAbsolutePath());
        }
        // The size is cast to int, so it is only valid below 2 GB. It serves as the initial buffer
        // capacity and to size the read chunk.
        int length = (int) file.length();
        if (length == 0) return new byte[0];
        ByteArrayOutputStream toq = new ByteArrayOutputStream(length);
        try {
            input = new FileInputStream(file);
            // The chunk is the smaller of the file size and 4096 bytes. For example, a 1000-byte
            // file uses a 1000-byte buffer, and a 10000-byte file reads in 4096-byte pieces.
            byte[] buffer = new byte[(length < BUFFER_SIZE) ? length : BUFFER_SIZE];
            int read;
            try {
                while ((read = input.read(buffer, 0, buffer.length)) != -1) {
                    toq.write(buffer, 0, read);
                }
            } finally {
                toq.close();
            }
        } catch (IOException toe) {
            if (toe.getMessage().contains(decodedStrings[33])) {
                throw new FileLockedException(decodedStrings[39] + file.getAbsolutePath(), toe);
            }
        } finally {
            // Close failures are ignored here so that they cannot mask the read result or the
            // exception being thrown.
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                }
            }
        }
        return toq.toByteArray();
    }

    /**
     * Reads the first bytes of a file, at most maxBytes of them.
     */
    public static byte[] getBytesFromFile(File file, int maxBytes) throws IOException {
        FileInputStream input = new FileInputStream(file);
        try {
            return input.readNBytes(maxBytes);
        } finally {
            input.close();
        }
    }

    /**
     * Creates a new empty file in the system's temporary directory.
     */
    public static File createTemporaryFile() {
        try {
            return File.createTempFile("hms", ".tmp");
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Does the same job as read, but through a FileChannel with a 2048-byte heap buffer. It has no
     * locked-file translation, so every IOException passes straight to the caller.
     */
    public static byte[] nioRead(File file) throws IOException {
        FileInputStream input = null;
        Parameters.checkNullPointer(file, File.class, decodedStrings[9]);
        if (!file.exists() || file.isDirectory()) {
            throw new java.io.FileNotFoundException(decodedStrings[30] + file.getAbsolutePath());
        }
        int length = (int) file.length();
        if (length == 0) return new byte[0];
        ByteArrayOutputStream toq = new ByteArrayOutputStream(length);
        try {
            input = new FileInputStream(file);
            FileChannel channel = input.getChannel();
            ByteBuffer buffer = ByteBuffer.allocate(SMALL_BUFFER_SIZE);
            try {
                while (true) {
                    // clear resets the position before each read. That way position afterwards
                    // equals the number of bytes just read, and exactly that many are copied.
                    buffer.clear();
                    if (channel.read(buffer) == -1) break;
                    toq.write(buffer.array(), 0, buffer.position());
                }
            } finally {
                toq.close();
                channel.close();
            }
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                }
            }
        }
        return toq.toByteArray();
    }

    /**
     * Decodes with FileReader's platform default charset. The file's byte length is only the
     * initial capacity, since the number of characters can be smaller.
     */
    public static char[] readChars(File file) throws IOException {
        FileReader reader = null;
        Parameters.checkNullPointer(file, File.class, decodedStrings[9]);
        if (!file.exists() || file.isDirectory()) {
            throw new java.io.FileNotFoundException(decodedStrings[30] + file.getAbsolutePath());
        }
        int length = (int) file.length();
        if (length == 0) return new char[0];
        CharArrayWriter writer = new CharArrayWriter(length);
        try {
            reader = new FileReader(file);
            // The same min(size, 4096) chunk rule as read applies, measured in chars.
            char[] buffer = new char[(length < BUFFER_SIZE) ? length : BUFFER_SIZE];
            int read;
            try {
                while ((read = reader.read(buffer, 0, buffer.length)) != -1) writer.write(buffer, 0, read);
            } finally {
                writer.close();
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return writer.toCharArray();
    }

    /**
     * Inherits readChars' default-charset decoding and its not-found checks.
     */
    public static String readString(File file) throws IOException {
        return new String(readChars(file));
    }

    /**
     * The stream opened here is closed by the InputStream overload when its reader closes.
     */
    public static String[] readLines(File file) throws IOException {
        return readLines(new FileInputStream(file));
    }

    /**
     * Returns the non-blank lines in order, decoded with the platform default charset. The input
     * stream is always closed.
     */
    public static String[] readLines(InputStream input) throws IOException {
        InputStreamReader streamReader = new InputStreamReader(input);
        LineNumberReader lineReader = new LineNumberReader(streamReader);
        List lines = new ArrayList();
        try {
            String line = lineReader.readLine();
            while (line != null) {
                // Lines made only of whitespace are dropped, but kept lines are stored untrimmed.
                if (line.trim().length() > 0) {
                    lines.add(line);
                }
                line = lineReader.readLine();
            }
        } finally {
            try {
                lineReader.close();
            } catch (IOException fe) {
            }
        }
        return (String[]) lines.toArray(new String[0]);
    }

    /**
     * Overwrites the file, going through the lock-checked byte path.
     */
    public static void write(byte[] data, File file) throws IOException {
        write(data, file, false);
    }

    /**
     * Writes the whole array with a single channel write, without the lock check that write
     * performs.
     */
    public static void nioWrite(byte[] data, File file, boolean append) throws IOException {
        Parameters.checkNullPointer(data, byte[].class, decodedStrings[40]);
        Parameters.checkNullPointer(file, File.class, decodedStrings[9]);
        FileOutputStream output = new FileOutputStream(file.getAbsolutePath(), append);
        FileChannel channel = output.getChannel();
        ByteBuffer buffer = ByteBuffer.wrap(data);
        try {
            // A blocking FileChannel writes all remaining bytes of the buffer in this one call.
            channel.write(buffer);
        } finally {
            channel.close();
            output.close();
        }
    }

    public static void write(char[] data, File file) throws IOException {
        writeChars(data, file, false);
    }

    public static void append(byte[] data, File file) throws IOException {
        write(data, file, true);
    }

    public static void append(char[] data, File file) throws IOException {
        writeChars(data, file, true);
    }

    /**
     * Opens in append or truncate mode as requested, attempts an exclusive lock, and then writes
     * the whole array. Closing the stream releases the lock.
     */
    public static void write(byte[] data, File file, boolean append) throws IOException {
        FileOutputStream output = null;
        Parameters.checkNullPointer(data, byte[].class, decodedStrings[40]);
        Parameters.checkNullPointer(file, File.class, decodedStrings[9]);
        output = new FileOutputStream(file.getAbsolutePath(), append);
        try {
            // The lock attempt must follow opening the stream, because it needs that stream's
            // channel, and must come before writing.
            checkFileLock(file, output);
            output.write(data);
        } finally {
            output.close();
        }
    }

    /**
     * Encodes with FileWriter's platform default charset and has no lock check, unlike the byte
     * path.
     */
    private static void writeChars(char[] data, File file, boolean append) throws IOException {
        Parameters.checkNullPointer(data, char[].class, decodedStrings[29]);
        Parameters.checkNullPointer(file, File.class, decodedStrings[9]);
        FileWriter writer = new FileWriter(file.getAbsolutePath(), append);
        try {
            writer.write(data);
        } finally {
            writer.close();
        }
    }

    /**
     * Recursively mirrors the source tree into the target, creating folders as needed and
     * overwriting same-named files. Each copied item takes the source's modification time.
     */
    public static void copyDirectory(File source, File target) throws IOException {
        // Get list of files and directories in the current dir.
        File[] currentFiles = source.listFiles();
        if (!target.exists()) {
            target.mkdirs();
        }

        File indiFile;

        for(File currentFile: currentFiles) {
        	indiFile = currentFile;
            // If we have a directory, create directory and copy to it.
            String currentFileName = indiFile.getName();
            // Create destination file.
            File sourceFile = new File(target, currentFileName);
            if (indiFile.isDirectory()) {
                if (!sourceFile.exists()) {
                    sourceFile.mkdirs();
                }
                copyDirectory(indiFile, sourceFile);
            } else {
                copy(indiFile, sourceFile);
            }
            // This runs after a subdirectory has been filled, because writing files into a
            // directory would change its timestamp again.
            sourceFile.setLastModified(indiFile.lastModified());
        }
    }

    /**
     * Overwrites or creates the target and then sets its modification time to the source's. Close
     * failures on either stream are ignored.
     */
    public static void copy(File source, File target) throws IOException {
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            input = new FileInputStream(source);
            output = new FileOutputStream(target);
            // Save timestamp of old file.
            long lastModified = source.lastModified();
            byte[] buffer = new byte[1024];
            int read = 0;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            // The timestamp is captured before copying and applied afterwards, so the target ends
            // with the source's time rather than the time of the copy.
            target.setLastModified(lastModified);
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
            }
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * The path is resolved against the JVM working directory into an absolute File; it is not
     * canonicalised, so .. segments remain.
     */
    public static File getFixedPath(String path) {
        return new File(new File(path).getAbsolutePath());
    }

    public static File getFixedPath(String parent, String child) {
        return new File(new File(parent, child).getAbsolutePath());
    }

    public static File getFixedPath(File parent, String child) {
        return new File(new File(parent, child).getAbsolutePath());
    }

    /**
     * Returns the absolute form of the path with forward slashes.
     */
    public static String getForwardSlashAbsoluteFolderPath(String path) {
        return toForwardSlashPath(getFixedPath(path));
    }

    public static String getForwardSlashAbsoluteFolderPath(String b1, String b2) {
        return toForwardSlashPath(getFixedPath(b1, b2));
    }

    /**
     * Backslashes are replaced so that Windows paths share one separator style with other
     * platforms.
     */
    private static String toForwardSlashPath(File file) {
        String path = file.getAbsolutePath().replace('\\', '/');
        while ((path.endsWith(""))
                || (path.endsWith(""))) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * The length check runs first, so an overlong name throws the more specific
     * ExceedMaxLengthRestrictedFileException before any pattern is tried. A null name skips the
     * length check.
     */
    public static void checkRestrictedFile(String name, String[] restrictedNames, int restrictedLength) throws RestrictedFileException {
        if ((name != null) && (name.length() > restrictedLength)) {
            throw new ExceedMaxLengthRestrictedFileException(decodedStrings[35] + restrictedLength + decodedStrings[5] + name);
        }
        checkRestrictedFile(name, restrictedNames);
    }

    /**
     * Each pattern is either an exact name or one that contains a single wildcard star. The first
     * match throws RestrictedFileException with the pattern and the name.
     */
    public static void checkRestrictedFile(String name, String[] restrictedNames) throws RestrictedFileException {
        if (restrictedNames.length == 0) return;
        String lowerName = name.toLowerCase();
        boolean restricted = false;
        String restrictedEntry = null;
        String prefix = null;
        String suffix = null;
        int wildcardIndex = -1;
        for (int index = 0; index < restrictedNames.length; index++) {
            restrictedEntry = restrictedNames[index];
            // Null or empty patterns are skipped, so a list containing only such entries restricts
            // nothing.
            if ((restrictedEntry == null) || (restrictedEntry.isEmpty())) continue;
            prefix = null;
            suffix = null;
            // Only the first star splits the pattern. For example, log*.txt gives prefix log and
            // suffix .txt, and matches logs-2.txt.
            wildcardIndex = restrictedEntry.indexOf('*');
            if (wildcardIndex == 0) {
                prefix = "";
                suffix = restrictedEntry.substring(1);
            } else if (wildcardIndex == restrictedEntry.length() - 1) {
                prefix = restrictedEntry.substring(0,
                        restrictedEntry.length() - 1);
                suffix = "";
            } else if (wildcardIndex != -1) {
                prefix = restrictedEntry.substring(0, wildcardIndex);
                suffix = restrictedEntry.substring(wildcardIndex + 1);
            }
            // Exact patterns compare ignoring case. Wildcard parts are matched as written against
            // the lower-cased name, so for example *.exe matches Setup.EXE, while *.EXE matches
            // nothing.
            if (wildcardIndex == -1) {
                if (lowerName.equalsIgnoreCase(restrictedEntry)) {
                    restricted = true;
                }
            } else if (wildcardIndex == 0) {
                if (lowerName.endsWith(suffix)) {
                    restricted = true;
                }
            } else if (wildcardIndex == restrictedEntry.length() - 1) {
                if (lowerName.startsWith(prefix)) {
                    restricted = true;
                }
            } else if ((lowerName.startsWith(prefix)) && (lowerName.endsWith(suffix))) {
                restricted = true;
            }
            // Because restricted is never reset, the first match throws at once and later patterns
            // are not examined.
            if (restricted) {
                throw new RestrictedFileException(decodedStrings[10] + restrictedEntry + decodedStrings[53] + lowerName);
            }
        }
    }

    /**
     * Windows only: saves a shortcut to path in the per-user or the all-users startup folder. On
     * other systems it does nothing.
     */
    public static void addStartupItem(String path, String iconLocation, String name, String workingDirectory, boolean forAllUsers) {
        if (Environment.windowsOs) {
            JShellLinkZalnoRen shortcut = new JShellLinkZalnoRen();
            String folder;
            if (forAllUsers) {
                folder = getFixedPath(Environment.WINDOWS_COMMON_STARTUP_FOLDER).getAbsolutePath();
            } else {
                folder = getFixedPath(Environment.WINDOWS_STARTUP_FOLDER).getAbsolutePath();
            }
            shortcut.setFolder(folder);
            shortcut.setIconLocation(iconLocation);
            shortcut.setPath(path);
            shortcut.setWorkingDirectory(workingDirectory);
            shortcut.setName(name);
            shortcut.setForAllUser(forAllUsers);
            shortcut.save();
        }
    }

    /**
     * Builds the shortcut path from the chosen startup folder, the name and a table suffix.
     * Because delete treats a missing file as already gone, removing a shortcut that was never
     * added succeeds.
     */
    public static void deleteStartupItem(String name, boolean forAllUsers) throws UnableToDeleteException {
        if (Environment.windowsOs) {
            File shortcutFile = null;
            if (forAllUsers) {
                shortcutFile = getFixedPath(Environment.WINDOWS_COMMON_STARTUP_FOLDER + "" + name + decodedStrings[48]);
            } else {
                shortcutFile = getFixedPath(Environment.WINDOWS_STARTUP_FOLDER + "" + name + decodedStrings[41]);
            }
            delete(shortcutFile);
        }
    }

    /**
     * Extracts every entry of a jar into targetDirectory, which is created with mkdir if missing,
     * so only its last path level is created. Any entry path that would escape the target raises
     * an IOException.
     */
    public static void unjarFile(URL url, File targetDirectory) throws IOException {
        if (url == null) {
            throw new IOException(decodedStrings[8]);
        }
        if (targetDirectory == null) {
            throw new IOException(decodedStrings[58]);
        }
        if (!targetDirectory.exists()) {
            targetDirectory.mkdir();
        }
        JarFile jarFile = null;
        InputStream input = null;
        // The cast requires a jar: URL; any other scheme raises ClassCastException here.
        JarURLConnection connection = (JarURLConnection) url.openConnection();
        // With caching off, the connection returns a JarFile used by this call alone, so closing
        // it below does not affect other users of the same jar.
        connection.setUseCaches(false);
        try {
            jarFile = connection.getJarFile();
            Enumeration entries = jarFile.entries();
            JarEntry entry = null;
            while (entries.hasMoreElements()) {
                entry = (JarEntry) entries.nextElement();
                String entryName = entry.getName();
                // Entries with a folder part get their parent directories created first, so that
                // expand can open the file.
                int slashIndex = entryName.lastIndexOf('/');
                if (slashIndex >= 0) {
                    File entryDirectory = new File(targetDirectory, entryName.substring(0, slashIndex));
                    if (!isWithinDirectory(targetDirectory, entryDirectory)) {
                        throw new IOException("Entry is outside the target directory: " + entryName);
                    }
                    entryDirectory.mkdirs();
                }

                if (!entryName.endsWith("")) {
                    input = jarFile.getInputStream(entry);
                    expand(input, targetDirectory, entryName);
                    input.close();
                    input = null;
                }
            }
            jarFile.close();
            // The handles are set to null after a normal close, so the finally block does not
            // close them a second time.
            jarFile = null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable e) {
                }
            }
            if (jarFile != null) {
                try {
                    jarFile.close();
                } catch (Throwable e) {
                }
            }

        }
    }

    /**
     * Writes one entry under ft after confirming that the resolved path stays inside ft. The
     * caller closes the input stream.
     */
    protected static void expand(InputStream tmp, File ft, String entryName) throws IOException {

        File tempFile = getFixedPath(ft, entryName);
        if (!isWithinDirectory(ft, tempFile)) {
            throw new IOException("Entry is outside the target directory: " + entryName);
        }
        BufferedOutputStream output = new BufferedOutputStream(
                new FileOutputStream(tempFile));
        int read = 0;
        byte[] data = new byte[SMALL_BUFFER_SIZE];
        // The loop stops at any non-positive read count; for an InputStream that means end of
        // stream, since a read into a non-empty buffer blocks rather than returning zero.
        while ((read = tmp.read(data)) > 0) {
            output.write(data, 0, read);
        }
        output.close();
    }

    /**
     * Canonical paths resolve .. segments and symbolic links before comparison, so a target
     * outside the directory cannot slip past by spelling.
     */
    private static boolean isWithinDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath();
        String path = file.getCanonicalPath();
        // The trailing separator stops look-alike siblings from matching. For example, base
        // /tmp/out accepts /tmp/out/a but rejects /tmp/outside.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

	/**
	 * This is the table filled by the static initializer. Every message, marker name and suffix in
	 * the class is read from it by a fixed index, so the order of its entries must not change.
	 */
	private static final String[] decodedStrings;

}
