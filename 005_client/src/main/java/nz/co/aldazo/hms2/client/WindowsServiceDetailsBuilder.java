/*
 * Builds ServiceDetails for two services, taking names and path suffixes from a string table
 * decoded once at class load. Each path is an install directory with a table entry appended. The
 * no-argument variants find that directory on each call: the system profile file's folder if a
 * profile file exists, otherwise the working directory.
 */
package nz.co.aldazo.hms2.client;

import java.io.File;

import nz.co.aldazo.hms2.SystemProfile;

public class WindowsServiceDetailsBuilder {
    public static ServiceDetails getQuantumServiceDetails() {
        return getQuantumServiceDetails(getInstallDirectory());
    }

    public static ServiceDetails getHmsServiceDetails() {
        return getHmsServiceDetails(getInstallDirectory());
    }

    public static ServiceDetails getQuantumServiceDetails(String installDirectory) {
        // Plain concatenation: no separator is inserted between the directory and the table entry;
        // the last argument is always empty.
        return new ServiceDetails(serviceConfig[3], installDirectory + serviceConfig[4], serviceConfig[2], "");
    }

    public static ServiceDetails getHmsServiceDetails(String installDirectory) {
        return new ServiceDetails(serviceConfig[5], installDirectory + serviceConfig[1], serviceConfig[0], "");
    }

    private static String getInstallDirectory() {
        // Use the directory of the system profile file if there is one, else the working directory.
        if (SystemProfile.getFile() != null) {
            // For example, a profile file at /opt/app/x.properties gives /opt/app.
            return SystemProfile.getFile().getParentFile().getAbsolutePath();
        } else {
            // An empty path resolves against the working directory, so this returns that
            // directory's absolute path.
            return new File("").getAbsolutePath();
        }
    }

    /**
     * Decodes the packed string table. Each packed string holds masked entries;
     * its first entry has the given length and every later entry is preceded
     * by a character holding that entry's length.
     */
    private static String[] decodeStrings(int count, String firstPacked, int firstLength,
                                          String secondPacked, int secondLength) {
        String[] result = new String[count];
        int index = 0;
        String[] packed = {firstPacked, secondPacked};
        int[] lengths = {firstLength, secondLength};
        for (int part = 0; part < packed.length; part++) {
            String source = packed[part];
            int length = lengths[part];
            int position = 0;
            while (true) {
                // The index continues across both packed strings, so all six entries land in one
                // array in order.
                result[index++] = unmask(source.substring(position, position + length));
                position += length;
                if (position >= source.length()) {
                    break;
                }
                length = source.charAt(position);
                position++;
            }
        }
        return result;
    }

    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ maskFor(i));
        }
        return new String(chars).intern();
    }

    /**
     * Different keys from SystemTrayCommunicator, so the two tables decode differently; for
     * example, position 10 gives 10 % 7 = 3, hence 111.
     */
    private static int maskFor(int position) {
        switch (position % 7) {
            case 0:
                return 114;
            case 1:
                return 116;
            case 2:
                return 43;
            case 3:
                return 111;
            case 4:
                return 9;
            case 5:
                return 90;
            default:
                return 123;
        }
    }

    /**
     * Static methods can run during initialization, so this table is decoded at class load even
     * though it is declared last.
     */
    private static final String[] serviceConfig = decodeStrings(6, "", 15, "", 22);
}
