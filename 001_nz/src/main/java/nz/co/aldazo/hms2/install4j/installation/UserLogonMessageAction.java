package nz.co.aldazo.hms2.install4j.installation;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;

public class UserLogonMessageAction extends AbstractInstallAction {
    private static final String[] messages;

    // Decodes the message table from its encoded blocks.
    static {
        String[] decoded = new String[8];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char partLength = '\u0005';
        int pos = -1;
        boolean secondBlock = false;
        while (true) {
            pos++;
            String part = data.substring(pos, pos + partLength);
            char[] chars = part.toCharArray();
            int length = chars.length;
            int k = 0;
            do {
                int key;
                switch (k % 7) {
                    case 0:
                        key = 16;
                        break;
                    case 1:
                        key = 76;
                        break;
                    case 2:
                        key = 125;
                        break;
                    case 3:
                        key = 3;
                        break;
                    case 4:
                        key = 62;
                        break;
                    case 5:
                        key = 39;
                        break;
                    default:
                        key = 108;
                        break;
                }
                chars[k] = (char) (chars[k] ^ key);
                k++;
            } while (k < length);
            decoded[count++] = new String(chars).intern();
            if ((pos += partLength) < dataLength) {
                partLength = data.charAt(pos);
                continue;
            }
            if (secondBlock) {
                break;
            }
            data = "";
            dataLength = ""
                    .length();
            partLength = '\n';
            pos = -1;
            secondBlock = true;
        }
        messages = decoded;
    }

    public boolean install(InstallerContext context) {
        boolean breakFlag = MacVersion.breakFlag;
        InstallUtil.logUpdate(UserLogonMessageAction.messages[5] + this.getClass().getName());

        try {
            UserProfile[] profiles = SystemProfile.getUserProfiles();
            boolean loggedOn = true;
            for (int i = 0; i < profiles.length; i++) {
                if (!profiles[i].isServiceUser()) {
                    loggedOn = false;
                    if (!breakFlag) {
                        break;
                    }
                }

                if (breakFlag) {
                    break;
                }
            }

            if (loggedOn) {
                context.setVariable(UserLogonMessageAction.messages[2], UserLogonMessageAction.messages[4]);
            }
            if (!loggedOn || breakFlag) {
                context.setVariable(UserLogonMessageAction.messages[7], UserLogonMessageAction.messages[0]);
            }

            InstallUtil.logUpdate(UserLogonMessageAction.messages[6] + this.getClass().getName());
            return true;
        }
        catch (Throwable e) {
            try {
                InstallUtil.getAdminUpdateErrorLog().log(UserLogonMessageAction.messages[3], e);
            }
            catch (Exception e1) {
                e1.printStackTrace();
            }

            InstallUtil.logUpdate(UserLogonMessageAction.messages[1] + this.getClass().getName());
            return false;
        }
    }
}
