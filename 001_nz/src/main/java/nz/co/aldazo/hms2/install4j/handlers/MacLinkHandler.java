package nz.co.aldazo.hms2.install4j.handlers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

/**
 * Runs an external command to link files / folders.
 */

public final class MacLinkHandler {

    private static final String[] linkCommand;

    // The command parts are stored masked and unpacked when the class loads.
    static {
        String[] parts = new String[2];
        String packed = "";
        int count = 0;
        int length = 2;
        int index = -1;
        while (true) {
            index++;
            parts[count++] = unmask(packed.substring(index, index + length));
            index += length;
            if (index >= packed.length()) {
                break;
            }
            length = packed.charAt(index);
        }
        linkCommand = parts;
    }

    private MacLinkHandler() {
    }

    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 99;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 58;
                    break;
                case 4:
                    key = 70;
                    break;
                case 5:
                    key = 59;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Links a file unless the link already exists.
     *
     * @param target File to be linked.
     * @param link   where the link should be placed.
     * @return the execution command's return code, or 0 when the link already exists.
     */

    public static int createLink(String target, String link) throws IOException, InterruptedException {

        if (!new File(link).exists()) {
            Runtime rt = Runtime.getRuntime();
            Process symbolicProcess = rt.exec(new String[]{linkCommand[1], linkCommand[0], target, link});
            return symbolicProcess.waitFor();
        }
        return 0;
    }

    /**
     * Removes a linked file / folder.
     *
     * @param link path to the link.
     */

    public static void removeLink(String link) {
        File file = new File(link);
        // A link to a folder goes by itself: the folder keeps its files.
        if (Files.isSymbolicLink(file.toPath())) {
            file.delete();
        } else {
            FileUtils.deleteQuietly(file);
        }
    }
}
