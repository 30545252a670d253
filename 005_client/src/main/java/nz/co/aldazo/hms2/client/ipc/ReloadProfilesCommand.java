/*
 * Handles a reload-profiles request by flagging the system profile for reload and replying with a
 * new empty ReloadProfilesMessage.
 */
package nz.co.aldazo.hms2.client.ipc;

import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.SystemProfile;

public class ReloadProfilesCommand implements Command {
    @Override
    public Message execute(Message message) {
        // The incoming message is checked against ReloadProfilesMessage first, with
        // notInstanceMessage as the text handed to the check.
        Parameters.checkNotInstanceOf(message, ReloadProfilesMessage.class, notInstanceMessage);
        // The running client reloads the profiles before its next session
        SystemProfile.setReloadRequired();
        // The reply has no fields, so nothing from the request is carried over.
        return new ReloadProfilesMessage();
    }
    
    private static final String notInstanceMessage;
    
    // Decodes the XOR-encoded message string
    static {
        char[] chars = "".toCharArray();

        int index = 0;

        do {
            int key;
            // The key cycles through seven values by character position, so the eighth character
            // reuses the first key.
            switch (index % 7) {
            case 0:
                key = 109;
                break;
            case 1:
                key = 10;
                break;
            case 2:
                key = 116;
                break;
            case 3:
                key = 85;
                break;
            case 4:
                key = 29;
                break;
            case 5:
                key = 106;
                break;
            default:
                key = 124;
            }

            chars[index] = (char)(chars[index] ^ key);
            index++;
        } while (index < chars.length);

        notInstanceMessage = new String(chars).intern();
    }
}
