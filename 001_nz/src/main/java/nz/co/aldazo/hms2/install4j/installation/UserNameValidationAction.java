/*
 * Checks the account name supplied through a system property before installation continues and
 * reports a rejected or missing name through InstallUtil's error dialogs. The static block first
 * fills the message table, then the character bounds used by isAllowedChar. install trims the name
 * with trimTrailingDot, tests every character through isValidUserName, and returns false on
 * rejection so the installer does not proceed.
 */
package nz.co.aldazo.hms2.install4j.installation;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;

import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;

public class UserNameValidationAction extends AbstractInstallAction {
    private static int AT;
    private static int FULLSTOP;
    private static int MINUS;
    private static final String[] messages;
    private static String USER_ACCOUNT_NAME;
    private static int SPACE;
    private static int UNDERSCORE;
    private static int digit0;
    private static int digit9;
    private static int lowerFirst;
    private static int lowerLast;
    private static int upperFirst;
    private static int upperLast;

    // Decodes the message table from its encoded blocks, then sets the character ranges.
    static {
        // Nine slots, one for each entry that the two blocks yield; a block holding more entries
        // would overflow this array.
        String[] decoded = new String[9];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        // Length of the first entry in the first block; each later length is read from the
        // character just after the previous entry.
        char partLength = 'c';
        int pos = -1;
        boolean secondBlock = false;
        // pos starts at -1 so that the increment skips the length character and lands on the first
        // character of the entry.
        while (true) {
            pos++;
            String part = data.substring(pos, pos + partLength);
            char[] chars = part.toCharArray();
            int length = chars.length;
            int k = 0;
            do {
                int key;
                // The key repeats every seven characters, so the character at index 8 uses key
                // 115, since 8 % 7 is 1.
                switch (k % 7) {
                    case 0:
                        key = 4;
                        break;
                    case 1:
                        key = 115;
                        break;
                    case 2:
                        key = 60;
                        break;
                    case 3:
                        key = 127;
                        break;
                    case 4:
                        key = 121;
                        break;
                    case 5:
                        key = 49;
                        break;
                    default:
                        key = 26;
                        break;
                }
                chars[k] = (char) (chars[k] ^ key);
                k++;
            } while (k < length);
            decoded[count++] = new String(chars).intern();
            // The character that follows an entry holds the next entry's length; reaching
            // dataLength ends the block instead.
            if ((pos += partLength) < dataLength) {
                partLength = data.charAt(pos);
                continue;
            }
            if (secondBlock) {
                break;
            }
            // Switches once to the second block, whose first entry is nine characters long;
            // secondBlock stops the loop after that block runs out.
            data = "";
            dataLength = ""
                    .length();
            partLength = '\t';
            pos = -1;
            secondBlock = true;
        }
        messages = decoded;
        // Code-point bounds for 'A' to 'Z', 'a' to 'z' and '0' to '9', followed by the single
        // allowed punctuation characters.
        UserNameValidationAction.upperFirst = 65;
        UserNameValidationAction.upperLast = 90;
        UserNameValidationAction.lowerFirst = 97;
        UserNameValidationAction.lowerLast = 122;
        UserNameValidationAction.digit0 = 48;
        UserNameValidationAction.digit9 = 57;
        UserNameValidationAction.SPACE = 32;
        UserNameValidationAction.MINUS = 45;
        UserNameValidationAction.FULLSTOP = 46;
        UserNameValidationAction.AT = 64;
        UserNameValidationAction.UNDERSCORE = 95;
        UserNameValidationAction.USER_ACCOUNT_NAME = UserNameValidationAction.messages[6];
    }

    public boolean install(InstallerContext context) {
        try {
            boolean breakFlag = MacVersion.breakFlag;
            InstallUtil.logUpdate(UserNameValidationAction.messages[7] + this.getClass().getName());
            // The property name comes from message entry 6, so the name is read from JVM system
            // properties, not from installer variables.
            String accountName = System.getProperty(UserNameValidationAction.USER_ACCOUNT_NAME);
            // A null, empty or whitespace-only name takes the missing-name path further down.
            if (accountName != null && accountName.trim().length() != 0) {
                if (this.isValidUserName(accountName)) {
                    InstallUtil.logUpdate(UserNameValidationAction.messages[1] + this.getClass().getName());
                    return true;
                }

                // The first line embeds the rejected name between two message fragments; the
                // second line is a fixed message.
                String[] messages = new String[2];
                messages[0] = UserNameValidationAction.messages[2] + accountName + UserNameValidationAction.messages[8];
                messages[1] = UserNameValidationAction.messages[3];
                // On an upgrade, displayErrorMessage is tried first, and displayError runs only if
                // it throws while MacVersion.breakFlag is set.
                if (InstallUtil.isInstallationUpgrade(context)) {
                    try {
                        InstallUtil.displayErrorMessage(InstallUtil.isUnattended(context), messages);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        if (breakFlag) {
                            InstallUtil.displayError(InstallUtil.isUnattended(context), messages);
                        }
                    }
                }
                else {
                    InstallUtil.displayError(InstallUtil.isUnattended(context), messages);
                }

                InstallUtil.logUpdate(UserNameValidationAction.messages[1] + this.getClass().getName());
                return false;
            }

            // Missing-name messages; both lines come from the table and never include the property
            // value.
            String[] messages = new String[2];
            messages[0] = UserNameValidationAction.messages[4];
            messages[1] = UserNameValidationAction.messages[0];
            if (InstallUtil.isInstallationUpgrade(context)) {
                try {
                    InstallUtil.displayErrorMessage(InstallUtil.isUnattended(context), messages);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    if (breakFlag) {
                        InstallUtil.displayError(InstallUtil.isUnattended(context), messages);
                    }
                }
            }
            else {
                InstallUtil.displayError(InstallUtil.isUnattended(context), messages);
            }

            InstallUtil.logUpdate(UserNameValidationAction.messages[5] + this.getClass().getName());
            return false;
        }
        catch (Throwable undeclared) {
            // Any throwable, checked or not, leaves install unchanged instead of being wrapped.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Accepts ASCII letters, digits, space, '-', '.', '@' and '_'; for example 'é' (233) matches
     * none of the tests and gives false.
     */
    private boolean isAllowedChar(char ch) {
        boolean allowed = true;
        if (UserNameValidationAction.upperFirst <= ch && ch <= UserNameValidationAction.upperLast) {
            return allowed;
        }

        if (UserNameValidationAction.lowerFirst <= ch && ch <= UserNameValidationAction.lowerLast) {
            return allowed;
        }

        if (UserNameValidationAction.digit0 <= ch && ch <= UserNameValidationAction.digit9) {
            return allowed;
        }

        if (UserNameValidationAction.SPACE == ch) {
            return allowed;
        }

        if (UserNameValidationAction.MINUS == ch) {
            return allowed;
        }

        if (UserNameValidationAction.FULLSTOP == ch) {
            return allowed;
        }

        if (UserNameValidationAction.AT == ch) {
            return allowed;
        }

        if (UserNameValidationAction.UNDERSCORE == ch) {
            return allowed;
        }

        return false;
    }

    /**
     * The result is true only if every character checked passes isAllowedChar.
     */
    private boolean isValidUserName(String accountName) {
        String name = this.trimTrailingDot(accountName);
        boolean breakFlag = MacVersion.breakFlag;
        boolean valid = true;
        char[] chars = name.toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
            // The AND keeps one rejected character from being cancelled by later allowed ones; the
            // loop does not exit early on a failure.
            valid &= this.isAllowedChar(chars[i]);
            i++;
            // When MacVersion.breakFlag is set, only the first character is checked.
            if (breakFlag) {
                break;
            }
        }

        return valid;
    }

    /**
     * On Windows a name of two or more characters loses its last character before it is checked; a
     * one-character name is kept as it is.
     */
    String trimTrailingDot(String name) {
        if (name.length() > 1 && name.endsWith("") && Util.isWindows()) {
            name = name.substring(0, name.length() - 1);
        }

        return name;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
