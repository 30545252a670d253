/*
 * Locates files named by URLs and reads text files, keeping only lines that begin with one of a
 * list of prefixes and returning them as bytes. getFileFromUrl resolves a URL to an existing
 * regular file by trying a URL-decoded path first and then the raw path. readLines opens the file
 * and hands the reader to readFilteredLines, which asks matchesAnyPrefix about each line. The
 * class shares a static base directory and a static string table that the static initializer fills
 * once; that table also fixes the line separator appended after each kept line.
 */
package nz.co.aldazo.hms2.processor.dataaccess;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.exception.HMSException;

public class FileHandler {

    /**
     * Shared by every instance and changed only through the static accessors; the static
     * initializer starts it as an empty string.
     */
    private static String baseDirectory;

    private static final String lineSeparator;
    private static final String pathSeparator;
    /**
     * Filled only by the static initializer. Index 0 feeds pathSeparator, index 1 names the
     * charset for URL decoding, index 2 names the system property holding the line separator, and
     * index 3 starts the not-found message.
     */
    private static final String[] strings;

    public File getFileFromUrl(URL url) throws FileNotFoundException, UnsupportedEncodingException {
        final String baseFilePath = getBaseDirectory();
        // The decoded form is tried first, so percent escapes in the URL are turned back into
        // characters before the file system is asked.
        File attemptedLocation = FileUtils.getFixedPath(URLDecoder.decode(FileUtils.getPath(url), strings[1]));
        if (isExistingFile(attemptedLocation))
            return attemptedLocation;

        // Falls back to the path exactly as the URL gives it, for file names that really contain
        // percent sequences.
        attemptedLocation = FileUtils.getFixedPath(FileUtils.getPath(url));
        if (isExistingFile(attemptedLocation)) {
            if (HMSException.getLevel() == 0)
                setBaseDirectory("");
            return attemptedLocation;
        }

        // Reached when neither form names an existing regular file; the message carries the URL's
        // full external form.
        throw new FileNotFoundException(strings[3] + url.toExternalForm());
    }

    public byte[] readLines(File file, List<String> filters) throws IOException {
        final String baseFilePath = getBaseDirectory();
        BufferedReader reader = openReader(file);
        byte[] lines;
        try {
            lines = readFilteredLines(filters, reader);
        } finally {
            reader.close();
        }
        if (baseFilePath == null) {
            int level = HMSException.getLevel();
            level++;
            HMSException.setCounter(level);
        }
        return lines;
    }

    /**
     * Reads until readLine returns null at end of input and appends each kept line plus
     * lineSeparator. With a non-null base directory, filters ["MSH"] and the lines "MSH|a" and
     * "PID|b", the result is "MSH|a" followed by one separator. The text becomes bytes in the
     * platform default charset.
     */
    private byte[] readFilteredLines(List<String> filters, BufferedReader reader) throws IOException {
        final String baseFilePath = getBaseDirectory();
        final StringBuilder info = new StringBuilder();
        String line = reader.readLine();
        while (isNotNull(line)) {
            if (matchesAnyPrefix(line, filters))
                info.append(line).append(lineSeparator);
            line = reader.readLine();
            if (baseFilePath == null)
                break;
        }
        return info.toString().getBytes();
    }

    /**
     * Returns true at the first filter the line starts with. An empty filter list yields false, so
     * readFilteredLines then keeps no lines.
     */
    private boolean matchesAnyPrefix(String line, List<String> filters) {
        final String baseFilePath = getBaseDirectory();
        for (String filter : filters) {
            if (line.startsWith(filter))
                return true;
            if (baseFilePath == null)
                break;
        }
        return false;
    }

    private boolean isNotNull(String line) {
        return line != null;
    }

    private BufferedReader openReader(File file) throws FileNotFoundException {
        // FileReader decodes the file with the platform default charset.
        return new BufferedReader(new FileReader(file));
    }

    /**
     * Rejects directories as well as missing paths, so a URL that points at a folder falls through
     * to the next attempt or to the exception.
     */
    private boolean isExistingFile(File attemptedLocation) {
        return attemptedLocation.exists() && attemptedLocation.isFile();
    }

    public static void setBaseDirectory(String baseDirectory) {
        FileHandler.baseDirectory = baseDirectory;
    }

    public static String getBaseDirectory() {
        return baseDirectory;
    }

    static {
        setBaseDirectory("");
        // Decodes the packed string table: each segment is prefixed by its length and XOR-masked
        String[] decoded = new String[4];
        // Each segment's characters are XORed with key ^ mask. The first segment's length is
        // preset, and after the first packed block is used up, the loop resets its position and
        // switches to a second block with its own key and starting length.
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int segmentLength = 5;
        int key = 13;
        int position = -1;
        boolean secondBlock = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 77;
                        break;
                    case 1:
                        mask = 111;
                        break;
                    case 2:
                        mask = 77;
                        break;
                    case 3:
                        mask = 6;
                        break;
                    case 4:
                        mask = 77;
                        break;
                    case 5:
                        mask = 19;
                        break;
                    default:
                        mask = 30;
                        break;
                }
                // The mask is picked by index mod 7, so index 7 uses the same mask as index 0.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += segmentLength;
            if (position < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }
            if (secondBlock)
                break;
            packed = "";
            packedLength = packed.length();
            segmentLength = 14;
            key = 23;
            position = -1;
            secondBlock = true;
        }
        // pathSeparator and lineSeparator are final, so they can be assigned only here, after the
        // whole table is decoded.
        strings = decoded;
        pathSeparator = strings[0];
        lineSeparator = System.getProperty(strings[2]);
    }
}
