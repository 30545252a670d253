/*
 * Removes an installed application's files during uninstallation. It reads names from a table of
 * strings that is filled when the class loads. It then deletes a single file and removes
 * components in the installation directory. On Windows, it clears directories that depend on the
 * installation type, deletes Startup and Programs menu shortcuts, removes many components and file
 * patterns, and cleans target folders below a nested path in the parent directory. On macOS, it
 * removes a separate set of components. A counter read from UninstallNTServiceDeinstallationAction
 * decides whether each loop stops early and whether the Windows branch returns before the macOS
 * check.
 */
package nz.co.aldazo.hms2.install4j.uninstallation;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractUninstallAction;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.windows.SpecialFolder;
import com.install4j.api.windows.WinFileSystem;

import java.io.File;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.install4j.handlers.DelayHandler;
import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;

public class RemoveInstallationAction extends AbstractUninstallAction {
    /**
     * Table of 66 entries that the static block fills once. Every name, variable key and suffix
     * used in uninstall is looked up here by a fixed index.
     */
    private static final String[] strings;

    // Two packed blocks of length-prefixed chunks; the first chunk of each block has a fixed length.
    static {
        // The count cursor advances once per chunk across both blocks, so the chunks of the two
        // blocks together must fit the 66 slots.
        String[] decoded = new String[66];
        int count = 0;
        String[] blocks = {"", ""};
        int[] firstChunkLengths = {8, 6};
        for (int block = 0; block < blocks.length; block++) {
            String data = blocks[block];
            int dataLength = data.length();
            int chunkLength = firstChunkLengths[block];
            // pos starts at -1 so that the pos++ at the top of the loop lands on 0 for the first
            // chunk. On later passes that increment skips the length character read at the bottom
            // of the loop.
            int pos = -1;
            while (true) {
                pos++;
                // Trace with first length 8: the chunk is [0,8) and pos becomes 8. If 8 <
                // dataLength, the character at 8 gives the next length n. The next pass sets pos
                // to 9 and reads [9, 9+n).
                decoded[count++] = decrypt(data.substring(pos, pos + chunkLength));
                pos += chunkLength;
                if (pos >= dataLength) {
                    break;
                }
                // A character's numeric value is used directly as the length of the next chunk.
                chunkLength = data.charAt(pos);
            }
        }
        strings = decoded;
    }

    /**
     * Turns one chunk into a table entry by XOR-ing each character with one of seven keys. The key
     * is chosen by the character's position modulo 7, so the key sequence repeats every seven
     * characters.
     */
    private static String decrypt(String chunk) {
        char[] chars = chunk.toCharArray();
        int index = 0;
        // The do-while touches index 0 before checking the length, so each chunk must hold at
        // least one character.
        do {
            int key;
            // Example: position 9 gives 9 % 7 = 2, so that character is XOR-ed with 16. Position
            // 13 gives 6, which falls to the default key 112.
            switch (index % 7) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 67;
                    break;
                case 4:
                    key = 50;
                    break;
                case 5:
                    key = 2;
                    break;
                default:
                    key = 112;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        // Interning makes equal entries share one String instance.
        return new String(chars).intern();
    }

    /**
     * Runs the removal steps in a fixed order. Every path that reaches a return gives true, so the
     * caller never receives a failure result from this method.
     */
    public boolean uninstall(UninstallerContext uninstallerContext) {
        String programsFolderName = uninstallerContext.getCompilerVariable(strings[23]);
        String programsSubfolderName = uninstallerContext.getCompilerVariable(strings[24]);
        // Read once at entry. A nonzero value makes each loop below handle at most one entry and
        // stops the Windows branch from returning early.
        int loopGuard = UninstallNTServiceDeinstallationAction.loopGuard;
        String mainShortcutName = uninstallerContext.getCompilerVariable(strings[59]);
        String secondShortcutName = uninstallerContext.getCompilerVariable(strings[44]);
        String thirdShortcutName = uninstallerContext.getCompilerVariable(strings[9]);
        String fourthShortcutName = uninstallerContext.getCompilerVariable(strings[43]);
        // The installation type may be null. Each comparison below checks for null first, so a
        // missing variable simply skips the type-specific cleanup.
        String installType = (String) uninstallerContext.getVariable(strings[12]);
        File obsoleteFile = FileUtils.getFixedPath(uninstallerContext.getInstallationDirectory(), strings[65]);
        if (obsoleteFile.exists()) {
            // The result of delete is ignored, so a file that cannot be removed does not stop the
            // uninstall.
            obsoleteFile.delete();
        }
        File installationDirectory = uninstallerContext.getInstallationDirectory();
        InstallUtil.removeComponent(FileUtils.getFixedPath(installationDirectory, strings[0]), strings[60]);
        if (Util.isWindows()) {
            // This base directory controls both type-specific cleanups below. Each cleanup also
            // needs its own subfolder to exist.
            File baseDirectory = FileUtils.getFixedPath(uninstallerContext.getInstallationDirectory(), strings[64]);
            if (baseDirectory.exists() && installType != null && installType.equals(strings[36])) {
                File cleanupDirectory = FileUtils.getFixedPath(baseDirectory, strings[11]);
                if (cleanupDirectory.exists()) {
                    File[] entries = cleanupDirectory.listFiles();
                    int length = entries.length;
                    int index = 0;
                    while (index < length) {
                        InstallUtil.cleanDirectory(entries[index].getAbsolutePath(), true);
                        ++index;
                        // When the counter is nonzero, the shared DelayHandler.controlFlag is
                        // flipped and the loop ends after the first entry.
                        if (loopGuard != 0) {
                            DelayHandler.controlFlag = !DelayHandler.controlFlag;
                            break;
                        }
                    }
                }
            }
            // Uses the same installation type as the check at the later full-directory cleanup, so
            // that type gets both steps.
            if (baseDirectory.exists() && installType != null && installType.equals(strings[14])) {
                File cleanupDirectory = FileUtils.getFixedPath(baseDirectory, strings[63]);
                if (cleanupDirectory.exists()) {
                    File[] entries = cleanupDirectory.listFiles();
                    int length = entries.length;
                    int index = 0;
                    while (index < length) {
                        InstallUtil.cleanDirectory(entries[index].getAbsolutePath(), true);
                        // This loop breaks before incrementing, while the previous loop breaks
                        // after it. Either way only one entry is cleaned when the counter is
                        // nonzero.
                        if (loopGuard != 0) break;
                        ++index;
                    }
                }
            }
            // The Startup shortcut's file name is the main shortcut name plus a fixed suffix taken
            // from the table.
            File startupShortcut = FileUtils.getFixedPath(WinFileSystem.getSpecialFolder(SpecialFolder.STARTUP, true),
                    mainShortcutName + strings[22]);
            if (startupShortcut.exists()) {
                startupShortcut.delete();
            }
            File programsFolder = FileUtils.getFixedPath(WinFileSystem.getSpecialFolder(SpecialFolder.PROGRAMS, true),
                    programsFolderName);
            if (programsFolder.exists()) {
                File programsSubfolder = FileUtils.getFixedPath(programsFolder, programsSubfolderName);
                if (programsSubfolder.exists()) {
                    File[] entries = programsSubfolder.listFiles();
                    int length = entries.length;
                    int index = 0;
                    while (index < length) {
                        File entry = entries[index];
                        if (entry.exists()) {
                            entry.delete();
                        }
                        ++index;
                        if (loopGuard != 0) break;
                    }
                    // Deleting a directory with File.delete succeeds only when it is empty, so its
                    // entries are removed first.
                    programsSubfolder.delete();
                }
                // A single suffix is shared by the four shortcut names, each resolved directly in
                // the Programs folder.
                String suffix = strings[38];
                File shortcut = FileUtils.getFixedPath(programsFolder, mainShortcutName + suffix);
                if (shortcut.exists()) {
                    shortcut.delete();
                }
                if ((shortcut = FileUtils.getFixedPath(programsFolder, secondShortcutName + suffix)).exists()) {
                    shortcut.delete();
                }
                if ((shortcut = FileUtils.getFixedPath(programsFolder, thirdShortcutName + suffix)).exists()) {
                    shortcut.delete();
                }
                if ((shortcut = FileUtils.getFixedPath(programsFolder, fourthShortcutName + suffix)).exists()) {
                    shortcut.delete();
                }
            }
            if (installType != null && installType.equals(strings[14])) {
                // Only runs for the installation type matched above. The compiler variable passed
                // here selects what cleanDirectory works on inside the installation directory.
                InstallUtil.cleanDirectory(uninstallerContext.getInstallationDirectory(), uninstallerContext.getCompilerVariable(strings[46]), true);
            }
            InstallUtil.removeComponent(uninstallerContext.getInstallationDirectory(), strings[39]);
            InstallUtil.removeComponent(uninstallerContext.getInstallationDirectory(), strings[53]);
            InstallUtil.removeComponent(uninstallerContext.getInstallationDirectory(), strings[42]);
            InstallUtil.removeComponent(uninstallerContext.getInstallationDirectory(), strings[54]);
            InstallUtil.removeComponent(uninstallerContext.getInstallationDirectory(), strings[52]);
            InstallUtil.removeComponent(uninstallerContext.getInstallationDirectory(), strings[34]);
            InstallUtil.removeComponent(uninstallerContext.getInstallationDirectory(), strings[61]);
            InstallUtil.removeComponent(uninstallerContext.getInstallationDirectory(), strings[8]);
            InstallUtil.removeComponent(uninstallerContext.getInstallationDirectory(), strings[3]);
            InstallUtil.removeComponent(uninstallerContext.getInstallationDirectory(), strings[28]);
            InstallUtil.removeComponent(uninstallerContext.getInstallationDirectory(), strings[18]);
            InstallUtil.removeComponent(uninstallerContext.getInstallationDirectory(), strings[31]);
            InstallUtil.removeComponent(uninstallerContext.getInstallationDirectory(), strings[55]);
            InstallUtil.removeComponent(uninstallerContext.getInstallationDirectory(), strings[15]);
            // The exclude list is empty, so every file matching any include pattern is removed.
            String[] excludePatterns = new String[0];
            String[] includePatterns = new String[]{strings[25], strings[45], strings[37], strings[16], strings[40], strings[49], strings[48], strings[19], strings[2]};
            InstallUtil.removeFilePattern(uninstallerContext.getInstallationDirectory().getAbsolutePath(), includePatterns, excludePatterns);
            // These three removals act on the parent of the installation directory, not on the
            // installation directory itself.
            InstallUtil.removeComponent(uninstallerContext.getInstallationDirectory().getParentFile(), strings[26]);
            InstallUtil.removeComponent(uninstallerContext.getInstallationDirectory().getParentFile(), strings[33]);
            InstallUtil.removeComponent(uninstallerContext.getInstallationDirectory().getParentFile(), strings[10]);
            File parentDirectory = uninstallerContext.getInstallationDirectory().getParentFile();
            // Joins four table entries under the parent directory into one nested path. listFiles
            // returns null when that path is not a readable directory, and the check below guards
            // against that.
            File[] entries = FileUtils.getFixedPath(parentDirectory + File.separator + strings[27] + File.separator + strings[4]
                    + File.separator + strings[32] + File.separator + strings[17]).listFiles();
            if (entries != null) {
                int length = entries.length;
                int index = 0;
                while (index < length) {
                    File entry = entries[index];
                    // A plain file is deleted and the block is left at once when the counter is
                    // zero. Otherwise control falls through to the directory check, which a file
                    // that was just deleted no longer passes.
                    handleEntry: {
                        if (entry.isFile()) {
                            entry.delete();
                            if (loopGuard == 0) break handleEntry;
                        }
                        if (entry.isDirectory()) {
                            File entryDirectory = FileUtils.getFixedPath(entry.getAbsolutePath());
                            if (entryDirectory.exists()) {
                                File firstTarget = FileUtils.getFixedPath(entryDirectory, strings[13]);
                                File secondTarget = FileUtils.getFixedPath(entryDirectory, strings[51]);
                                File thirdTarget = FileUtils.getFixedPath(entryDirectory, strings[29]);
                                File fourthTarget = FileUtils.getFixedPath(entryDirectory, strings[56]);
                                File fifthTarget = FileUtils.getFixedPath(entryDirectory, strings[35]);
                                File sixthTarget = FileUtils.getFixedPath(entryDirectory, strings[57]);
                                File seventhTarget = FileUtils.getFixedPath(entryDirectory, strings[41]);
                                File eighthTarget = FileUtils.getFixedPath(entryDirectory, strings[47]);
                                File ninthTarget = FileUtils.getFixedPath(entryDirectory, strings[58]);
                                File tenthTarget = FileUtils.getFixedPath(entryDirectory, strings[21]);
                                // Each of the ten named subfolders is cleaned only if present, so
                                // entries with only some of them are still handled.
                                if (firstTarget.exists()) {
                                    InstallUtil.cleanDirectory(firstTarget.getAbsolutePath(), true);
                                }
                                if (secondTarget.exists()) {
                                    InstallUtil.cleanDirectory(secondTarget.getAbsolutePath(), true);
                                }
                                if (thirdTarget.exists()) {
                                    InstallUtil.cleanDirectory(thirdTarget.getAbsolutePath(), true);
                                }
                                if (fourthTarget.exists()) {
                                    InstallUtil.cleanDirectory(fourthTarget.getAbsolutePath(), true);
                                }
                                if (fifthTarget.exists()) {
                                    InstallUtil.cleanDirectory(fifthTarget.getAbsolutePath(), true);
                                }
                                if (sixthTarget.exists()) {
                                    InstallUtil.cleanDirectory(sixthTarget.getAbsolutePath(), true);
                                }
                                if (seventhTarget.exists()) {
                                    InstallUtil.cleanDirectory(seventhTarget.getAbsolutePath(), true);
                                }
                                if (eighthTarget.exists()) {
                                    InstallUtil.cleanDirectory(eighthTarget.getAbsolutePath(), true);
                                }
                                if (ninthTarget.exists()) {
                                    InstallUtil.cleanDirectory(ninthTarget.getAbsolutePath(), true);
                                }
                                if (tenthTarget.exists()) {
                                    InstallUtil.cleanDirectory(tenthTarget.getAbsolutePath(), true);
                                }
                                // The entry directory is deleted last. File.delete succeeds only
                                // after the cleaning above has left it empty.
                                if (entryDirectory.exists()) {
                                    entryDirectory.delete();
                                }
                            }
                        }
                    }
                    // A nonzero counter stops the loop after the first entry.
                    if (loopGuard != 0) break;
                    ++index;
                }
            }
            // With the counter at zero, Windows uninstalls finish here and the macOS check is
            // never reached.
            if (loopGuard == 0) {
                return true;
            }
        }
        // Reached on non-Windows systems, or on Windows when the counter is nonzero. Removes eight
        // components from the installation directory.
        if (Util.isMacOS()) {
            InstallUtil.removeComponent(uninstallerContext.getInstallationDirectory(), strings[20]);
            InstallUtil.removeComponent(uninstallerContext.getInstallationDirectory(), strings[30]);
            InstallUtil.removeComponent(uninstallerContext.getInstallationDirectory(), strings[6]);
            InstallUtil.removeComponent(uninstallerContext.getInstallationDirectory(), strings[1]);
            InstallUtil.removeComponent(uninstallerContext.getInstallationDirectory(), strings[5]);
            InstallUtil.removeComponent(uninstallerContext.getInstallationDirectory(), strings[7]);
            InstallUtil.removeComponent(uninstallerContext.getInstallationDirectory(), strings[50]);
            InstallUtil.removeComponent(uninstallerContext.getInstallationDirectory(), strings[62]);
        }
        return true;
    }
}
