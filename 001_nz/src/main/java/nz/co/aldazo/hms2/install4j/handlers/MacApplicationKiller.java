/*
 * Mac variant of AbstractApplicationKiller: it supplies the executable extension held in
 * executableExtension and stops a matching running process by passing the command text to
 * Install4jProcessUtils.stopMacApplication.
 */
package nz.co.aldazo.hms2.install4j.handlers;

import com.install4j.api.context.Context;

/**
 * Terminates a running Mac instance of the application.
 */

public class MacApplicationKiller extends AbstractApplicationKiller {

    // Stored masked and unmasked when the class loads.
    private static final String executableExtension = unmask("");

    public MacApplicationKiller(Context context) {
        super(context);
    }

    /**
     * Reverses the character masking by XOR-ing each char with a key picked by its position modulo
     * 7, so the seven keys repeat every seven chars; XOR undoes itself, and intern returns the
     * pooled copy.
     */
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 88;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 43;
                    break;
                case 4:
                    key = 2;
                    break;
                case 5:
                    key = 67;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    protected String getExecutableExtension() {
        return executableExtension;
    }

    @Override
    protected void terminateRunningApplication(String commandToFind) {
        // A new helper is made on each call, so no state carries over between terminations.
        Install4jProcessUtils install4jProcessUtils = new Install4jProcessUtils();
        install4jProcessUtils.stopMacApplication(commandToFind);
    }
}
