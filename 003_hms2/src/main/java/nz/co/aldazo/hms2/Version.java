/*
 * Splits a dot-separated version string into up to five text parts (major, minor, service pack,
 * build number, update pack) and joins them back in three formats. The constructor cuts one part
 * off the front at each stage and stops at the first stage with no further dot, so later fields
 * stay null. The join methods stop at the first blank part, so a missing minor hides everything
 * after it. The constructor's error messages come from a two-entry strings table built once in the
 * static initializer.
 */
package nz.co.aldazo.hms2;

import org.apache.commons.lang.StringUtils;

public class Version {
    private static final String[] strings;

    static {
        // decodes the string table from length-prefixed chunks
        String[] decoded = new String[2];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '$';
        int position = -1;
        int key = 69;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 65;
                        break;
                    case 1:
                        mask = 17;
                        break;
                    case 2:
                        mask = 67;
                        break;
                    case 3:
                        mask = 119;
                        break;
                    case 4:
                        mask = 39;
                        break;
                    case 5:
                        mask = 19;
                        break;
                    default:
                        mask = 59;
                        break;
                }
                // Each char is XORed with key ^ mask, and the mask cycles with index % 7.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < encodedLength) {
                // The next chunk's length is the char after the current chunk; there is only one
                // part, so running out of text ends the loop.
                chunkLength = encoded.charAt(position);
                continue;
            }
            break;
        }
        strings = decoded;
    }

    /**
     * Used both to split in the constructor and to join in the output methods.
     */
    private static final char SEPARATOR = '.';
    private String           major;
    private String           minor;
    private String           servicePack;
    private String           buildNumber;
    /**
     * Set only by the constructor, and of the methods shown only getFullVersion reads it.
     */
    private String           updatePack;

    /**
     * For example, "1.2.3.4.5" sets major 1, minor 2, servicePack 3, buildNumber 4 and updatePack
     * 5, while "1.2" sets only major and minor. Empty parts are kept, so "1..2" gives minor "" and
     * servicePack "2".
     */
    public Version(String completeVersion) {
        String marker = UserProfile.getMarker();
        Parameters.checkEmptyString(completeVersion, strings[1]);
        completeVersion = completeVersion.trim();
        int separatorIndex = completeVersion.indexOf(SEPARATOR);

        // A leading dot such as ".1" is rejected, and because whitespace is trimmed first, " .1"
        // is rejected too.
        if (separatorIndex == 0) {
            throw new IllegalArgumentException(strings[0]);
        }
        if (separatorIndex != -1) {
            major = completeVersion.substring(0, separatorIndex);
            completeVersion = completeVersion.substring(separatorIndex + 1);
            // With a null marker, each stage stores the text after the dot in the current field
            // and stops, so "1.2" leaves major as "2".
            if (marker == null) {
                major = completeVersion;
                return;
            }
        } else {
            major = completeVersion;
            return;
        }

        separatorIndex = completeVersion.indexOf(SEPARATOR);
        if (separatorIndex != -1) {
            minor = completeVersion.substring(0, separatorIndex);
            completeVersion = completeVersion.substring(separatorIndex + 1);
            if (marker == null) {
                minor = completeVersion;
                return;
            }
        } else {
            minor = completeVersion;
            return;
        }

        separatorIndex = completeVersion.indexOf(SEPARATOR);
        if (separatorIndex != -1) {
            servicePack = completeVersion.substring(0, separatorIndex);
            completeVersion = completeVersion.substring(separatorIndex + 1);
            if (marker == null) {
                servicePack = completeVersion;
                return;
            }
        } else {
            servicePack = completeVersion;
            return;
        }

        separatorIndex = completeVersion.indexOf(SEPARATOR);
        if (separatorIndex != -1) {
            buildNumber = completeVersion.substring(0, separatorIndex);
            // Everything after the fourth dot goes into updatePack without further splitting, so
            // "1.2.3.4.5.6" gives "5.6".
            updatePack = completeVersion.substring(separatorIndex + 1);
            if (marker == null) {
                buildNumber = completeVersion;
            }
        } else {
            buildNumber = completeVersion;
        }
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public String getMajor() {
        return major;
    }

    public void setMinor(String minor) {
        this.minor = minor;
    }

    public String getMinor() {
        return minor;
    }

    public void setServicePack(String servicePack) {
        this.servicePack = servicePack;
    }

    public String getServicePack() {
        return servicePack;
    }

    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    /**
     * Joins parts with no separators, so parts 1, 2 and 3 give "123"; the build number is never
     * included.
     */
    public String getCompactVersionWithoutBuildNumber() {
        String buffer = "";

        buffer = major;

        if (StringUtils.isBlank(minor))
            return buffer;
        buffer = buffer + minor;

        if (StringUtils.isBlank(servicePack))
            return buffer;
        buffer = buffer + servicePack;

        return buffer;
    }

    /**
     * Parts up to servicePack are joined without dots, then the build number follows a dot, so 1,
     * 2, 3 and 4 give "123.4". A blank servicePack returns before the build number is checked.
     */
    public String getCompactVersionWithoutUpdatePack() {
        String buffer = "";

        buffer = major;

        if (StringUtils.isBlank(minor))
            return buffer;
        buffer = buffer + minor;

        if (StringUtils.isBlank(servicePack))
            return buffer;
        buffer = buffer + servicePack;

        if (StringUtils.isBlank(buildNumber))
            return buffer;
        buffer = buffer + SEPARATOR + buildNumber;

        return buffer;
    }

    /**
     * Joins up to all five parts with dots, for example "1.2.3.4.5". The first blank part ends the
     * output, so a blank minor yields just the major.
     */
    public String getFullVersion() {
        String buffer = "";

        buffer = major;

        if (StringUtils.isBlank(minor))
            return buffer;
        buffer = buffer + SEPARATOR + minor;

        if (StringUtils.isBlank(servicePack))
            return buffer;
        buffer = buffer + SEPARATOR + servicePack;

        if (StringUtils.isBlank(buildNumber))
            return buffer;
        buffer = buffer + SEPARATOR + buildNumber;

        if (StringUtils.isBlank(updatePack))
            return buffer;
        buffer = buffer + SEPARATOR + updatePack;

        return buffer;
    }

}
