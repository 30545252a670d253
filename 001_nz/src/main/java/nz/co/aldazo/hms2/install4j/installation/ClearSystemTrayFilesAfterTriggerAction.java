/*
 * Runs as an install4j install action that, during an upgrade, deletes up to ten files found under
 * a directory taken from an installer variable. A static initializer first decodes the STRINGS
 * table that supplies the variable name, the ten relative paths and every log prefix, so it is
 * complete before install can run. install logs its start and end around the deletions and reports
 * success to the installer whatever happens in between.
 */
package nz.co.aldazo.hms2.install4j.installation;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;

import java.io.File;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;
import nz.co.aldazo.hms2.install4j.handlers.SystemTrayRequiredResource;

public class ClearSystemTrayFilesAfterTriggerAction extends AbstractInstallAction implements SystemTrayRequiredResource {
    /**
     * Filled once by the static initializer; install reads entries by fixed index, so the decoded
     * order must stay in step with those indexes.
     */
    private static final String[] STRINGS;

    // Decodes the packed string tables; each segment after the first is prefixed by its length.
    static {
        // Holds the segments of both tables in order; more than 23 segments in total would throw
        // once count runs past the end.
        String[] decoded = new String[23];
        int count = 0;
        String[] packedTables = { "", "" };
        // Length of the first segment of each table; every later length is read from the packed
        // text itself.
        int[] firstLengths = { 12, 10 };
        for (int part = 0; part < packedTables.length; part++) {
            String packed = packedTables[part];
            int packedLength = packed.length();
            int segmentLength = firstLengths[part];
            // Starts at -1 because the loop increments pos before each read, so the first segment
            // begins at 0 and each later one starts just after its length character.
            int pos = -1;
            while (true) {
                pos++;
                char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
                // The key index restarts at 0 for each segment, so position k of a segment uses
                // keyAt(k) wherever the segment sits in the table.
                for (int k = 0; k < chars.length; k++)
                    chars[k] = (char) (chars[k] ^ keyAt(k));
                decoded[count++] = new String(chars).intern();
                pos += segmentLength;
                if (pos >= packedLength)
                    break;
                // The character at pos is taken as a number and gives the length of the next
                // segment.
                segmentLength = packed.charAt(pos);
            }
        }
        STRINGS = decoded;
    }

    /**
     * Returns a repeating seven-value XOR key; for example index 8 gives 8 % 7 = 1, which returns
     * 33, and index 7 wraps back to 126.
     */
    private static int keyAt(int index)
    {
        switch (index % 7) {
            case 0:
                return 126;
            case 1:
                return 33;
            case 2:
                return 35;
            case 3:
                return 13;
            case 4:
                return 71;
            case 5:
                return 95;
            default:
                return 80;
        }
    }

    public boolean install(InstallerContext ctx)
    {
        try {
            InstallUtil.logUpdate(STRINGS[11] + this.getClass().getName());

            // The base directory comes from an installer variable, and each target below is
            // resolved against its canonical path; an IOException from that call skips every
            // deletion.
            File baseDir = FileUtils.getFixedPath((String)ctx.getVariable(STRINGS[17]));
            File firstPath = FileUtils.getFixedPath(baseDir.getCanonicalPath(), STRINGS[5]);
            File secondPath = FileUtils.getFixedPath(baseDir.getCanonicalPath(), STRINGS[4]);
            File thirdPath = FileUtils.getFixedPath(baseDir.getCanonicalPath(), STRINGS[6]);
            File fourthPath = FileUtils.getFixedPath(baseDir.getCanonicalPath(), STRINGS[22]);
            File fifthPath = FileUtils.getFixedPath(baseDir.getCanonicalPath(), STRINGS[0]);
            File sixthPath = FileUtils.getFixedPath(baseDir.getCanonicalPath(), STRINGS[18]);
            File seventhPath = FileUtils.getFixedPath(baseDir.getCanonicalPath(), STRINGS[13]);
            File eighthPath = FileUtils.getFixedPath(baseDir.getCanonicalPath(), STRINGS[10]);
            File ninthPath = FileUtils.getFixedPath(baseDir.getCanonicalPath(), STRINGS[20]);
            File tenthPath = FileUtils.getFixedPath(baseDir.getCanonicalPath(), STRINGS[12]);

            // Files are removed only when the context reports an upgrade, so a fresh install
            // leaves them in place. The logged suffix is the boolean delete result, so a failed
            // deletion shows as false and does not stop the action.
            if (firstPath.exists()) {
                if (InstallUtil.isInstallationUpgrade(ctx))
                    InstallUtil.logUpdate(STRINGS[7] + firstPath.delete());
            }
            if (secondPath.exists()) {
                if (InstallUtil.isInstallationUpgrade(ctx))
                    InstallUtil.logUpdate(STRINGS[2] + secondPath.delete());
            }
            if (thirdPath.exists()) {
                if (InstallUtil.isInstallationUpgrade(ctx))
                    InstallUtil.logUpdate(STRINGS[8] + thirdPath.delete());
            }
            if (fourthPath.exists()) {
                if (InstallUtil.isInstallationUpgrade(ctx))
                    InstallUtil.logUpdate(STRINGS[14] + fourthPath.delete());
            }
            if (fifthPath.exists()) {
                if (InstallUtil.isInstallationUpgrade(ctx))
                    InstallUtil.logUpdate(STRINGS[19] + fifthPath.delete());
            }
            if (sixthPath.exists()) {
                if (InstallUtil.isInstallationUpgrade(ctx))
                    InstallUtil.logUpdate(STRINGS[1] + sixthPath.delete());
            }
            if (seventhPath.exists()) {
                if (InstallUtil.isInstallationUpgrade(ctx))
                    InstallUtil.logUpdate(STRINGS[15] + seventhPath.delete());
            }
            // The ninth path is handled before the eighth; the order only changes the sequence of
            // deletions and log lines.
            if (ninthPath.exists()) {
                if (InstallUtil.isInstallationUpgrade(ctx))
                    InstallUtil.logUpdate(STRINGS[16] + ninthPath.delete());
            }
            if (eighthPath.exists()) {
                if (InstallUtil.isInstallationUpgrade(ctx))
                    InstallUtil.logUpdate(STRINGS[3] + eighthPath.delete());
            }
            if (tenthPath.exists()) {
                if (InstallUtil.isInstallationUpgrade(ctx))
                    InstallUtil.logUpdate(STRINGS[9] + tenthPath.delete());
            }
        }
        catch (Exception e)
        {
            // Any exception ends the remaining deletions but is only printed, so it never fails
            // the installation.
            e.printStackTrace();
        }

        InstallUtil.logUpdate(STRINGS[21] + this.getClass().getName());
        // Always true, so the installer continues even when deletions failed or were skipped.
        return true;
    }
}
