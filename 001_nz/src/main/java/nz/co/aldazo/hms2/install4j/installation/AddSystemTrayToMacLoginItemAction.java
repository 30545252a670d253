/*
 * Install action that adds the system tray item to the current Mac user's login items and logs a
 * message before and after the work. It takes a target directory from an installer variable, using
 * a second variable when the first is blank, together with the absolute installation directory,
 * and passes both to MacLoginItemHelper. STRINGS is filled by the static initializer before
 * install can run.
 */
package nz.co.aldazo.hms2.install4j.installation;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;

import net.zalnoren.common.lang.StringUtils;

import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;
import nz.co.aldazo.hms2.tool.helpers.MacLoginItemHelper;

/**
 *  This class adds the tray item to the user's login items
 */
public class AddSystemTrayToMacLoginItemAction extends AbstractInstallAction {

    // encoded text used by this action, decoded once when the class loads
    private static final String[] STRINGS;

    static {
        String[] decoded = new String[4];
        int count = decodeChunks("", 9, decoded, 0);
        decodeChunks("", 12, decoded, count);
        STRINGS = decoded;
    }

    // splits the encoded text into length-prefixed chunks and decodes each one into the target array
    private static int decodeChunks(String encoded, int firstLength, String[] target, int count) {
        int position = 0;
        int chunkLength = firstLength;

        while (true) {
            target[count++] = decode(encoded.substring(position, position + chunkLength));
            position += chunkLength;

            if (position >= encoded.length()) {
                return count;
            }

            chunkLength = encoded.charAt(position);
            position++;
        }
    }

    /**
     * Each char is XORed with a position-based key and the result is interned. The do-while runs
     * its body before the check, so it expects a non-empty chunk.
     */
    private static String decode(String chunk) {
        char[] chars = chunk.toCharArray();
        int index = 0;

        do {
            chars[index] = (char) (chars[index] ^ keyAt(index));
            index++;
        } while (index < chars.length);

        return new String(chars).intern();
    }

    /**
     * index modulo 7 picks one of seven fixed keys, so index 9 gets the same key as index 2 (113).
     */
    private static int keyAt(int index) {
        switch (index % 7) {
            case 0:
                return 2;
            case 1:
                return 15;
            case 2:
                return 113;
            case 3:
                return 12;
            case 4:
                return 118;
            case 5:
                return 111;
            default:
                return 116;
        }
    }

    @Override
    public boolean install(InstallerContext context) {
        InstallUtil.logUpdate(STRINGS[0] + this.getClass().getName());

        String targetDirectory = getTargetDirectory(context);
        String installationDirectoryPath = getInstallationDirectoryPath(context);

        MacLoginItemHelper macLoginItemHelper = new MacLoginItemHelper();
        // install returns true on every path that finishes. An exception from the helper
        // propagates out of install instead of producing false.
        macLoginItemHelper.addSystemTrayItemForUser(targetDirectory, installationDirectoryPath);

        InstallUtil.logUpdate(STRINGS[3] + this.getClass().getName());
        return true;
    }

    private String getTargetDirectory(InstallerContext context) {
        String targetDirectory = (String) context.getVariable(STRINGS[2]);

        // When the first value is blank, the second variable is returned with no check of its own.
        if (StringUtils.isBlank(targetDirectory)) {
            targetDirectory = (String) context.getVariable(STRINGS[1]);
        }

        return targetDirectory;
    }

    private String getInstallationDirectoryPath(InstallerContext context) {
        return context.getInstallationDirectory().getAbsolutePath();
    }
}
