/*
 * Removes from file names every match of a stored regular expression when running on Windows, and
 * leaves names unchanged on other systems. A static initializer builds the pattern table once at
 * class load by splitting a packed string into length-prefixed chunks and XOR-decoding each one.
 * The remapping method then reads the table's second entry.
 */
package nz.co.aldazo.hms2.client.task;

import org.apache.commons.lang.SystemUtils;

public class FilenameMapper {

    private static final String invalidCharPatterns[];
    private static final String defaultPattern;

    static {
        // Decodes the packed pattern strings, chunk by chunk
        String[] patterns = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // The first chunk length is 12; each later length is read from the character just after
        // the previous chunk.
        char chunkLength = '\f';
        int offset = -1;
        while (true) {
            // Offset starts at -1, so this step lands on 0 first and afterwards skips the length
            // character.
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                int key;
                // The key cycles through seven values by position within the chunk, restarting at
                // each chunk.
                switch (index % 7) {
                    case 0:
                        key = 40;
                        break;
                    case 1:
                        key = 23;
                        break;
                    case 2:
                        key = 76;
                        break;
                    case 3:
                        key = 120;
                        break;
                    case 4:
                        key = 55;
                        break;
                    case 5:
                        key = 73;
                        break;
                    default:
                        key = 55;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            } while (index < chars.length);
            patterns[count++] = new String(chars).intern();
            // Decoding stops once the next offset reaches the end of the packed string.
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
            } else {
                break;
            }
        }
        invalidCharPatterns = patterns;
        defaultPattern = invalidCharPatterns[0];
    }
    
    public String remapInvalidCharactersOnWindows(String filename){
        if (SystemUtils.IS_OS_WINDOWS){
            // On Windows a null name becomes an empty string, while other systems get null back
            // unchanged.
            if (filename == null){
                return "";    
            } else {
                // replaceAll treats the entry as a regex and deletes every match.
                return filename.replaceAll(invalidCharPatterns[1], "");    
            }
        } else {
            return filename;
        }
    }
}
