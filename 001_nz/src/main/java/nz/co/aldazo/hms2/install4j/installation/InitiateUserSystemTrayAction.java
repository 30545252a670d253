/*
 * On Windows, during an unattended install whose installer-type variable equals a fixed table
 * entry, this install4j action replaces a set of tray files in the installation directory with
 * entries copied out of a jar, then sends one command through SystemTrayCommunicator. install
 * builds every target path and deletes each existing file. It then calls copyJarEntry per file,
 * which opens the jar, streams one named entry to disk and logs the outcome. Every variable name,
 * file name, entry name and log text comes from the messages table filled by the static
 * initializer. The action returns true on every path and reports failures only by logging them.
 */
package nz.co.aldazo.hms2.install4j.installation;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.client.SystemTrayCommunicator;
import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;
import nz.co.aldazo.hms2.install4j.handlers.SystemTrayRequiredResource;

public class InitiateUserSystemTrayAction extends AbstractInstallAction implements SystemTrayRequiredResource {

    @Override
    public boolean install(InstallerContext installerContext) {
        // A start marker and an end marker bracket every call, whether or not any work is done.
        InstallUtil.logUpdate(messages[19] + this.getClass().getName());

        // The variable may be unset, so it is null-checked before the comparison below.
        String installerType = (String) installerContext.getVariable(messages[21]);

        // All three conditions must hold; if any fails, no file is touched and the method goes
        // straight to the end marker and returns true.
        if (Util.isWindows() && (InstallUtil.isUnattended(installerContext) && installerType!=null &&
                installerType.equals(messages[4]))) {

            try {
                String installDir = (String) installerContext.getVariable(messages[22]);
                File currentPathFile = FileUtils.getFixedPath("");
                // The same jar path is passed to every copyJarEntry call, so each copy reopens
                // this one archive.
                File target = FileUtils.getFixedPath(currentPathFile.getAbsolutePath(), messages[18]);
                File trayApp = FileUtils.getFixedPath(installDir, messages[3]);
                File trayAppScreen = FileUtils.getFixedPath(installDir, messages[15]);
                File trayAppUnpaused = FileUtils.getFixedPath(installDir, messages[6]);
                File resetSessionScreen = FileUtils.getFixedPath(installDir, messages[26]);
                File alternateTrayApp2Screen = FileUtils.getFixedPath(installDir, messages[23]);
                File alternateTrayApp3Screen = FileUtils.getFixedPath(installDir, messages[25]);
                File alternateTrayApp4Screen = FileUtils.getFixedPath(installDir, messages[27]);

                File alternateTrayAppScreenUnpaused = FileUtils.getFixedPath(installDir, messages[7]);
                File alternateTrayAppPaused = FileUtils.getFixedPath(installDir, messages[24]);
                File trayAppPaused = FileUtils.getFixedPath(installDir, messages[14]);

                // Each resource is replaced by the copy taken from the installer jar

                //The system tray app file
                if (trayApp.exists()) {
                    // The delete result is ignored; if deletion fails, the existence check below
                    // is still true, the copy is skipped and the old file stays in place.
                    trayApp.delete();
                }
                // The re-check means a copy only happens when the slot is actually empty, never
                // over an existing file.
                if (!trayApp.exists()) {
                    copyJarEntry(installerContext, target, trayApp, messages[10]);
                }

                if (trayAppScreen.exists()) {
                    trayAppScreen.delete();
                }
                if (!trayAppScreen.exists()) {
                    copyJarEntry(installerContext, target, trayAppScreen, messages[11]);
                }

                if (trayAppUnpaused.exists()) {
                    trayAppUnpaused.delete();
                }
                if (!trayAppUnpaused.exists()) {
                    copyJarEntry(installerContext, target, trayAppUnpaused, messages[12]);
                }

                if (alternateTrayAppPaused.exists()) {
                    alternateTrayAppPaused.delete();
                }
                if (!alternateTrayAppPaused.exists()) {
                    copyJarEntry(installerContext, target, alternateTrayAppPaused, messages[31]);
                }

                if (trayAppPaused.exists()) {
                    trayAppPaused.delete();
                }
                if (!trayAppPaused.exists()) {
                    copyJarEntry(installerContext, target, trayAppPaused, messages[17]);
                }

                if (resetSessionScreen.exists()) {
                    resetSessionScreen.delete();
                }
                if (!resetSessionScreen.exists()) {
                    copyJarEntry(installerContext, target, resetSessionScreen, messages[13]);
                }

                if (alternateTrayApp2Screen.exists()) {
                    alternateTrayApp2Screen.delete();
                }
                if (!alternateTrayApp2Screen.exists()) {
                    copyJarEntry(installerContext, target, alternateTrayApp2Screen, messages[30]);
                }
                if (alternateTrayApp3Screen.exists()) {
                    alternateTrayApp3Screen.delete();
                }
                if (!alternateTrayApp3Screen.exists()) {
                    copyJarEntry(installerContext, target, alternateTrayApp3Screen, messages[0]);
                }
                if (alternateTrayApp4Screen.exists()) {
                    alternateTrayApp4Screen.delete();
                }
                if (!alternateTrayApp4Screen.exists()) {
                    copyJarEntry(installerContext, target, alternateTrayApp4Screen, messages[1]);
                }
                if (alternateTrayAppScreenUnpaused.exists()) {
                    alternateTrayAppScreenUnpaused.delete();
                }
                if (!alternateTrayAppScreenUnpaused.exists()) {
                    copyJarEntry(installerContext, target, alternateTrayAppScreenUnpaused, messages[28]);
                }

                // The command is sent only if the main tray file exists at this point, either
                // because its copy succeeded or because its old version could not be deleted.
                if (trayApp.exists()) {

                    SystemTrayCommunicator.sendCommand(messages[2]);

                    // This extra log line is written only for upgrades; the command above is sent
                    // either way.
                    if (InstallUtil.isInstallationUpgrade(installerContext)) {
                        InstallUtil.logUpdate(messages[8]);
                    }
                }
            } catch (Exception ex) {
                // An exception from path building or from sending the command skips the remaining
                // steps. Logging the error has its own guard and falls back to a stack trace, so
                // the action still reaches its return.
                try {
                    InstallUtil.loggingUpdateError(new String[]{ex.getMessage()});
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }

        InstallUtil.logUpdate(messages[5] + this.getClass().getName());
        return true;
    }

    /**
     * Copies a file from within the jar into the specified target file.
     *
     * @param installerContext the installation context
     * @param target           the jar filename
     * @param tagetFile        the target name
     * @param name             the name of the file in the jar.
     */
    private void copyJarEntry(InstallerContext installerContext, File target, File tagetFile, String name) {
        // Both streams start as null so that the finally block closes only the ones that were
        // actually opened.
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            JarFile jar = new JarFile(target);

            JarEntry entry = jar.getJarEntry(name);
            // When the named entry is absent, no target file is created; on upgrades only a log
            // line records the missing name.
            if (entry != null) {
                fos =
                        new FileOutputStream(tagetFile);
                is = jar.getInputStream(entry);
                // The buffer is sized from available(), and the loop keeps writing chunks until
                // read returns zero or -1.
                byte[] buf = new byte[is.available()];
                int length;
                while ((length = is.read(buf)) > 0) {
                    fos.write(buf, 0, length);
                }

                // On upgrades the log records the target path and whether the file now exists,
                // which confirms the write.
                if (InstallUtil.isInstallationUpgrade(installerContext)) {
                    InstallUtil.logUpdate(messages[9] + tagetFile.getAbsolutePath() + messages[29] + tagetFile.exists());
                }
            } else {
                if (InstallUtil.isInstallationUpgrade(installerContext)) {
                    InstallUtil.logUpdate("\t" + name + messages[16]);
                }
            }
        } catch (Exception exception) {
            // Errors such as an unreadable jar are logged with the entry name and then swallowed,
            // so install moves on to the next resource.
            try {
                InstallUtil.loggingUpdateError(new String[]{
                        messages[20] + name + messages[32] + exception.getMessage()
                });
            } catch (Exception ex1) {

            }
        } finally {
            // Exceptions thrown while closing are swallowed.
            try {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ex2) {

            }
        }
    }

    /**
     * Filled once by the static initializer and read only by fixed index, so each index must match
     * its position in the encoded blocks.
     */
    private static final String[] messages;

    // Decodes the XOR-encoded string table
    static {
        // There are 33 slots, and each decoded chunk fills the next one in order.
        String[] decoded = new String[33];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0014';
        int offset = -1;
        boolean lastPart = false;
        // offset starts at -1 and is incremented first, which skips the length character in front
        // of each chunk; the first chunk length is given directly.
        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                int key;
                // The XOR key cycles with the character position modulo 7; for example, position 8
                // gives 8 % 7 = 1 and key 125.
                switch (pos % 7) {
                    case 0:
                        key = 1;
                        break;
                    case 1:
                        key = 125;
                        break;
                    case 2:
                        key = 101;
                        break;
                    case 3:
                        key = 43;
                        break;
                    case 4:
                        key = 29;
                        break;
                    case 5:
                        key = 61;
                        break;
                    default:
                        key = 115;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            } while (pos < chars.length);
            decoded[count++] = new String(chars).intern();
            // After a chunk, offset points at the next chunk's length character, which is read
            // here; the increment at the top of the loop then steps past it.
            offset += chunkLength;
            if (offset < encodedLength) {
                chunkLength = encoded.charAt(offset);
                continue;
            }
            // The second block ends the loop once it is used up.
            if (lastPart) {
                break;
            }
            // The remaining strings come from a second encoded block
            lastPart = true;
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\f';
            offset = -1;
        }
        messages = decoded;
    }
}
