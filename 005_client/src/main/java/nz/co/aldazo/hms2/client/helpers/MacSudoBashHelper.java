/*
 * Runs shell commands as the current user, or through sudo with a stored password. Each command
 * becomes a three-token argument array run by a fresh MacExecCommandUtil. One shared instance is
 * kept behind the synchronized getInstance and createInstance. createInstance keeps a password
 * only after isValidSudoPassword proves it by running a command through the same path.
 * executeSudoCommand reads ServiceException.stateFlag and, when it is set, flips
 * MacExecCommandUtil.singleLineMode, which changes how much output later calls capture in every
 * class that reads that flag.
 */
package nz.co.aldazo.hms2.client.helpers;

import java.io.IOException;

import net.zalnoren.common.lang.StringUtils;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.client.exceptions.ServiceException;

import org.apache.commons.lang.Validate;

public class MacSudoBashHelper
{
    /**
     * Set by createInstance when validation passes, or lazily by getInstance with no password.
     */
    private static MacSudoBashHelper instance;
    /**
     * Null when the instance comes from the no-argument constructor; string concatenation in
     * executeSudoCommand then inserts the text null.
     */
    private String password;
    private static final String[] decodedStrings;
    
    // Decodes the string table
    static {
        // Same scheme as MacExecCommandUtil with different keys. Both passes start with a chunk
        // length of 14.
        final String[] strings = new String[19];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        int chunkLength = 14;
        int position = -1;
        boolean secondPart = false;
        while (true) {
            ++position;
            final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0: {
                        key = 30;
                        break;
                    }
                    case 1: {
                        key = 114;
                        break;
                    }
                    case 2: {
                        key = 121;
                        break;
                    }
                    case 3: {
                        key = 28;
                        break;
                    }
                    case 4: {
                        key = 98;
                        break;
                    }
                    case 5: {
                        key = 119;
                        break;
                    }
                    default: {
                        key = 28;
                        break;
                    }
                }
                chars[index] = (char)(chars[index] ^ key);
                ++index;
            } while (index < chars.length);
            final String value = new String(chars).intern();
            strings[count++] = value;
            if ((position += chunkLength) < length) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            length = encoded.length();
            chunkLength = 14;
            position = -1;
            secondPart = true;
        }
        decodedStrings = strings;
    }
    
    public MacSudoBashHelper() {
        super();
    }
    
    /**
     * Validation runs a real process before the password is stored, so construction blocks until
     * that command ends. On failure it throws with table message 1.
     */
    public MacSudoBashHelper(final String sudoPassword) throws IOException {
        super();
        if (!this.isValidSudoPassword(sudoPassword)) {
            throw new IOException(MacSudoBashHelper.decodedStrings[1]);
        }
        this.password = sudoPassword;
    }
    
    public static synchronized MacSudoBashHelper getInstance() {
        if (MacSudoBashHelper.instance == null) {
            MacSudoBashHelper.instance = new MacSudoBashHelper();
        }
        return MacSudoBashHelper.instance;
    }
    
    /**
     * A failure is only logged, and the instance keeps its previous value. If that value is null,
     * a later getInstance creates one with no password.
     */
    public static synchronized void createInstance(final String sudoPassword) {
        try {
            MacSudoBashHelper.instance = new MacSudoBashHelper(sudoPassword);
        }
        catch (IOException e) {
            Debug.debug(MacSudoBashHelper.decodedStrings[5], e);
        }
    }
    
    public String getPassword() {
        return this.password;
    }
    
    /**
     * Returns true only when the command exits with 0. A null password makes Validate.notNull
     * throw IllegalArgumentException instead of returning false.
     */
    public boolean isValidSudoPassword(final String password) {
        final String[] strings = MacSudoBashHelper.decodedStrings;
        final int messageIndex = 9;
        Validate.notNull(password, strings[messageIndex]);
        // The password goes inside the third token, between two table strings. The first two
        // tokens are the same ones execute uses.
        final String[] commandTokens = { strings[18], strings[14], strings[6] + password + strings[17] };
        try {
            this.runCommand(commandTokens);
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }
    
    public String executeSudoCommand(final String command) throws IOException {
        // A null or blank command throws IllegalArgumentException before any process starts.
        Validate.isTrue(StringUtils.isNotBlank(command), MacSudoBashHelper.decodedStrings[3]);
        // Read before the run, so the flip below sets the opposite of the value at entry.
        final boolean singleLine = MacExecCommandUtil.singleLineMode;
        final String[] commandTokens = { MacSudoBashHelper.decodedStrings[7], MacSudoBashHelper.decodedStrings[4], MacSudoBashHelper.decodedStrings[2] + this.password + MacSudoBashHelper.decodedStrings[15] + command };
        final String output = this.runCommand(commandTokens);
        // The output is returned unchanged either way; only the shared flag differs.
        if (!ServiceException.stateFlag) {
            return output;
        }
        MacExecCommandUtil.singleLineMode = !singleLine;
        return output;
    }
    
    public String execute(final String command) throws IOException {
        Validate.isTrue(StringUtils.isNotBlank(command), MacSudoBashHelper.decodedStrings[12]);
        // The caller's command is appended to a table prefix in the third token.
        final String[] commandTokens = { MacSudoBashHelper.decodedStrings[18], MacSudoBashHelper.decodedStrings[14], MacSudoBashHelper.decodedStrings[0] + command };
        return this.runCommand(commandTokens);
    }
    
    /**
     * A new MacExecCommandUtil on each call; the only state carried between calls is its static
     * flag.
     */
    private String runCommand(final String[] commandTokens) throws IOException {
        return new MacExecCommandUtil().execCommand(commandTokens);
    }
    
    public boolean isAdminUser() {
        try {
            final String idOutput = this.execute(MacSudoBashHelper.decodedStrings[16]);
            // Blank first output means false with no second command. Otherwise the trimmed output
            // is placed inside the second command.
            if (StringUtils.isBlank(idOutput)) {
                return false;
            }
            final String uid = idOutput.trim();
            final String output = this.execute(MacSudoBashHelper.decodedStrings[13] + uid + "");
            // Any one of the three text tests is enough. An IOException from either command gives
            // false.
            return output != null && (output.contains(MacSudoBashHelper.decodedStrings[11]) || output.startsWith(MacSudoBashHelper.decodedStrings[10]) || output.endsWith(MacSudoBashHelper.decodedStrings[8]));
        }
        catch (IOException io) {
            return false;
        }
    }
}
