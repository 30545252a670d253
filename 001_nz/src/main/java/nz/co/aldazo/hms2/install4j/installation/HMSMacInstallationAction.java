/*
 * On macOS, copies a shell script from a fixed location into a temporary file and runs it through
 * a sudo helper, passing the install directory and a build-time password as shell-quoted
 * arguments. install checks the platform, reads and validates both values, then calls
 * createTempScriptCopy, runPrivilegedScript and buildCommand in that order. All literal text comes
 * from the STRINGS table, which is filled once in the static block. Any exception along the way is
 * logged and turns into a false result.
 */
package nz.co.aldazo.hms2.install4j.installation;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import nz.co.aldazo.hms2.client.helpers.MacSudoBashHelper;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class HMSMacInstallationAction extends AbstractInstallAction {

    private static final String SCRIPT_FILENAME;
    private static final String INSTALLATION_ENV;
    private static final String ADMIN_USER_PASS;
    private static final long serialVersionUID = 1L;
    private static final String[] STRINGS;

    static {
        // Seventeen slots hold the output of both decodeChunks calls; the second call starts
        // writing at the index the first one returns.
        String[] strings = new String[17];
        int count = decodeChunks("", '\r', strings, 0);
        decodeChunks("", '\u0015', strings, count);
        STRINGS = strings;
        // These constants are only aliases into STRINGS, so they must be assigned after the table
        // is filled.
        INSTALLATION_ENV = STRINGS[10];
        SCRIPT_FILENAME = STRINGS[15];
        ADMIN_USER_PASS = STRINGS[0];
    }

    // Decodes XOR-masked chunks; each chunk after the first is preceded by a char holding its length
    private static int decodeChunks(String data, int firstLength, String[] target, int index) {
        // The caller supplies the first chunk's length; each later length is read from the char
        // just before its chunk.
        int length = firstLength;
        int position = 0;
        while (true) {
            char[] chars = data.substring(position, position + length).toCharArray();
            int i = 0;
            do {
                // The mask is chosen by position within the chunk modulo seven, so positions 0 and
                // 7 get the same value, and it restarts at zero for every chunk.
                chars[i] = (char) (chars[i] ^ mask(i));
                i++;
            } while (i < chars.length);
            target[index++] = new String(chars).intern();
            position += length;
            // Returning the next free index lets a second call continue filling the same array.
            if (position >= data.length()) {
                return index;
            }
            length = data.charAt(position);
            position++;
        }
    }

    private static int mask(int index) {
        switch (index % 7) {
            case 0:
                return 74;
            case 1:
                return 30;
            case 2:
                return 29;
            case 3:
                return 79;
            case 4:
                return 96;
            case 5:
                return 89;
            default:
                return 28;
        }
    }

    @Override
    public boolean install(InstallerContext context) throws UserCanceledException {
        if (!Util.isMacOS()) {
            return false;
        }

        try {
            String installDirectory = (String) context.getVariable(STRINGS[2]);
            // The password comes from a compiler variable, fixed when the installer is built,
            // while the install directory is read at run time.
            String rootPassword = context.getCompilerVariable(STRINGS[14]);
            
            // A failed check throws IllegalArgumentException, which the catch below logs before
            // returning false.
            Validate.notNull(installDirectory, STRINGS[3]);
            Validate.isTrue(StringUtils.isNotBlank(rootPassword), STRINGS[6]);
            
            File tempScript = createTempScriptCopy();
            runPrivilegedScript(rootPassword, tempScript, installDirectory);
            
            return true;
        } catch (Exception ex) {
            Util.logError(ex.toString(), STRINGS[16]);
            return false;
        }
    }

    private void runPrivilegedScript(String rootPassword, File scriptFile, String installDirectory) throws IOException {
        new MacSudoBashHelper().execute(buildCommand(scriptFile, installDirectory, rootPassword));
    }

    private File createTempScriptCopy() throws IOException {
        byte[] scriptContent = IOUtils.toByteArray(new FileInputStream(new File(STRINGS[7], STRINGS[8])));
        File tempScript = File.createTempFile(STRINGS[1] + System.currentTimeMillis(), STRINGS[11]);
        Files.write(Paths.get(tempScript.getAbsolutePath()), scriptContent);
        // The file is removed only when the JVM exits, so it still exists while the helper runs
        // it.
        tempScript.deleteOnExit();
        return tempScript;
    }

    private String buildCommand(File file, String installDirectory, String password) {
        StringBuilder buffer = new StringBuilder();
        // Spaces in the parent path are replaced with STRINGS[12] rather than quoted, the file
        // name is appended twice, and only the last two arguments go through quoteShellArgument.
        buffer.append(STRINGS[4])
                .append(file.getParent().replaceAll(" ", STRINGS[12]))
                .append(STRINGS[9])
                .append(STRINGS[5])
                .append(file.getName())
                .append(STRINGS[13])
                .append(file.getName())
                .append(" ").append(quoteShellArgument(installDirectory))
                .append(" ").append(quoteShellArgument(password));

        return buffer.toString();
    }

    private static String quoteShellArgument(String value) {
        // Each single quote becomes close-quote, escaped quote, reopen, so it's becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
