/*
 * Checks every user profile at startup and asks for any missing keystore passphrase. main handles
 * an early-exit flag, registers a launcher startup listener, applies the saved or system look and
 * feel, then calls checkUserProfiles and exits the JVM. For each profile that is not a service
 * user, checkUserProfiles shows an error if the keystores are missing; otherwise, if no passphrase
 * is held, it calls promptForPassphrase. A valid passphrase is written both to the in-memory
 * profile and to its properties file. Every message, title and setting key is an entry of STRINGS,
 * which the static initializer fills before main runs.
 */
package nz.co.aldazo.hms2.tool;

import com.install4j.api.launcher.StartupNotification;

import java.awt.GridLayout;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import nz.co.aldazo.hms2.CommandLineArguments;
import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.gui.LookAndFeelChangeManager;
import nz.co.aldazo.hms2.security.GRAKeyManager;

import org.apache.commons.lang.ArrayUtils;

public class UserServiceLogonApplication {

    /**
     * The shown code never makes this frame visible; it is only the parent passed to the dialogs.
     */
    private JFrame ownerFrame = new JFrame();

    /**
     * Runs sequentially on the calling thread, so each dialog blocks until it is dismissed before
     * the next profile is examined.
     */
    private void checkUserProfiles() {
        // load up each profile
        for (UserProfile userProfile: SystemProfile.getUserProfiles()) {
            // get name of system
            String nzoaSystemName = userProfile.getProfileSetting(STRINGS[22]);
            try {
                // actual name of system
                nzoaSystemName = DotNetNaming.fromDotNetName(nzoaSystemName);
                if (!userProfile.isServiceUser()) {
                    // if not a service user, check bothKeystoresExist on key manager is ok
                    GRAKeyManager manager = userProfile.getGRAKeyManager();
                    if (!manager.isBothKeystoresExist()) {
                        // keystore(s) missing, tell the user and skip this profile
                        String[] message = new String[] {
                            STRINGS[27]
                                + userProfile.getName()
                                + STRINGS[42]
                                + nzoaSystemName
                                + STRINGS[13],
                            STRINGS[7],
                            " ",
                            STRINGS[41],
                            STRINGS[20],
                            STRINGS[30],
                            STRINGS[31],
                            STRINGS[34],
                            " ",
                            STRINGS[23],
                            STRINGS[8],
                        };
                        JOptionPane.showMessageDialog(ownerFrame, message, STRINGS[3], JOptionPane.ERROR_MESSAGE);
                        // Skips the passphrase check for this profile, since there is no keystore
                        // to validate it against.
                        continue;
                    }
                    // ArrayUtils.isEmpty is true for both a null and a zero-length array, so
                    // either case leads to a prompt.
                    if (ArrayUtils.isEmpty(userProfile.getPassphrase())) {
                        // prompt user for passphrase
                        promptForPassphrase(userProfile);
                    }
                }
            } catch (Exception ex) {
                // Any exception from one profile is logged and reported, and the loop then moves
                // on to the remaining profiles.
                Log.getDefaultUpdateErrorLog().log(STRINGS[32], ex);
                String[] message = new String[] {
                    STRINGS[5]
                    + userProfile.getName()
                    + STRINGS[35]
                    + nzoaSystemName
                    + STRINGS[11],
                    STRINGS[10]
                };
                JOptionPane.showMessageDialog(ownerFrame, message, STRINGS[36], JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Shows a modal prompt and keeps asking until a passphrase passes isValidSignaturePassphrase
     * or the user cancels; only a valid passphrase is saved.
     */
    private void promptForPassphrase(UserProfile profile) {
        String nzoaSystemName = DotNetNaming.fromDotNetName(profile.getProfileSetting(STRINGS[0]));
        GRAKeyManager keyManager = profile.getGRAKeyManager();
        // GridLayout fills its cells row by row in the order they are added, giving three rows of
        // a label followed by its value or the password field.
        JPanel panel = new JPanel(new GridLayout(3, 2, 5, 5));
        JLabel label1 = new JLabel(STRINGS[9]);
        JLabel label1value = new JLabel(profile.getName());
        panel.add(label1);
        panel.add(label1value);
        JLabel label2 = new JLabel(STRINGS[12]);
        JLabel label2value = new JLabel(nzoaSystemName);
        panel.add(label2);
        panel.add(label2value);
        panel.add(new JLabel(STRINGS[38]));

        profile.getProfileSetting(STRINGS[21]);

        final JPasswordField keystorePassphraseField = new JPasswordField();
        panel.add(keystorePassphraseField);
        try {
            // The request runs on the event dispatch thread, and this thread waits for it;
            // interruption or invocation failures are ignored.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    keystorePassphraseField.requestFocus();
                }
            });
        } catch (Exception ex) {
            // focus is only a convenience, ignore failures
        }

        int result = JOptionPane.showConfirmDialog(
                ownerFrame,
                panel,
                STRINGS[36],
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        // Cancel and closing the window both give a result other than OK_OPTION, so both reach the
        // else branch.
        if (result == JOptionPane.OK_OPTION) {
            String passphrase = new String(keystorePassphraseField.getPassword());
            if (keyManager.isValidSignaturePassphrase(passphrase.toCharArray())) {
                profile.setProfileSetting(STRINGS[4], passphrase);
                profile.setProfileSetting(STRINGS[39], STRINGS[14]);

                Properties properties;
                try {
                    properties = new Properties();
                    // Loading the whole file before setting the keys and storing it again keeps
                    // the file's other properties.
                    PropertiesUtils.loadProfile(properties, profile.getFile());
                    properties.setProperty(STRINGS[4], passphrase);
                    properties.setProperty(STRINGS[15], STRINGS[2]);
                    PropertiesUtils.storeProfile(properties, profile.getFile());
                } catch (IOException ex) {
                    String message = new StringBuilder()
                        .append(STRINGS[28])
                        .append(profile.getName())
                        .append(STRINGS[40])
                        .toString();
                    JOptionPane.showMessageDialog(ownerFrame, message, STRINGS[36], JOptionPane.ERROR_MESSAGE);
                }
            } else {
                JOptionPane.showMessageDialog(null, STRINGS[17], STRINGS[36], JOptionPane.ERROR_MESSAGE);
                // Each wrong passphrase adds another nested call, so repeated attempts deepen the
                // stack until a valid entry or a cancel.
                promptForPassphrase(profile);
            }
        } else {
            String[] message = new String[] {
                STRINGS[5]
                + profile.getName()
                + STRINGS[35]
                + nzoaSystemName
                + STRINGS[16],
                STRINGS[33],
                STRINGS[26],
            };
            JOptionPane.showMessageDialog(ownerFrame, message, STRINGS[36], JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Every path ends in System.exit(0), including the flag check, the startup listener and the
     * normal end after the checks.
     */
    public static void main(String[] arguments) {
        CommandLineArguments args = new CommandLineArguments(arguments);
        // This exit happens before the listener is registered and before any window or look and
        // feel is set up.
        if (args.getBooleanArgument(STRINGS[18])) {
            System.exit(0);
        }
        registerStartupListener();
        // set look and feel to last saved
        String laf = SystemProfile.getProfileSetting(STRINGS[25]);
        // An unset or empty saved value falls back to the platform look and feel.
        if (laf == null || laf.equals("")) {
            LookAndFeelChangeManager.setSystemLookAndFeel();
        } else {
            LookAndFeelChangeManager.setLookAndFeel(laf);
        }
        // now run checks

        new UserServiceLogonApplication().checkUserProfiles();
        // An explicit exit ends the process, since the Swing frame created for the dialogs would
        // otherwise leave the JVM running.
        System.exit(0);
    }

    /**
     * The callback exits the process when the launcher passes parameters that contain a specific
     * token, and only logs any other parameters.
     */
    private static void registerStartupListener() {
        Debug.debug(STRINGS[29]);
        try {
            StartupNotification.registerStartupListener(new StartupNotification.Listener() {
                public void startupPerformed(String parameters) {
                    Debug.debug(STRINGS[19] + parameters);
                    if (parameters != null && parameters.contains(STRINGS[37])) {
                        Debug.debug(STRINGS[6]);
                        System.exit(0);
                    }
                }
            });
        } catch (Throwable ex) {
            // Catching Throwable means a failure to register, including an Error, is only logged,
            // and startup goes on without the listener.
            Debug.debug(STRINGS[1], ex);
        }
    }

    private static final String primarySettingKey;

    private static final String dialogTitle;

    /**
     * The static block fills this array at class initialization, so it is ready before main first
     * reads it.
     */
    private static final String[] STRINGS;

    static {
        // strings are kept in two encoded segments, each with its own key
        String[] decoded = new String[43];
        // The first segment fills entries from index 0, and its returned count is where the second
        // segment starts storing.
        int count = decodeSegment("", '\u0011', 73, decoded, 0);
        decodeSegment("", 'J', 11, decoded, count);
        STRINGS = decoded;
        primarySettingKey = STRINGS[24];
        dialogTitle = STRINGS[36];
    }

    /**
     * Decodes a segment made of chunks, each chunk followed by a character holding the length of the next one.
     * Returns the index after the last stored string.
     */
    private static int decodeSegment(String encoded, int firstLength, int key, String[] target, int index) {
        // Each character is XORed with key ^ mask[i % 7], and i restarts at 0 for every chunk.
        int[] mask = {18, 70, 66, 3, 41, 91, 4};
        int length = encoded.length();
        int chunkLength = firstLength;
        int position = -1;
        while (true) {
            // Position starts at -1, so the first chunk begins at 0; later, this step moves past
            // the length character read at the end of the loop.
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int i = 0;
            do {
                // The do-while reads chars[0] before any test, so every chunk must hold at least
                // one character.
                chars[i] = (char) (chars[i] ^ (key ^ mask[i % 7]));
                i++;
            } while (i < chars.length);
            target[index++] = new String(chars).intern();
            // For example, a chunk of 3 at offsets 0 to 2 leaves position at 3, where the next
            // chunk's length is read; that chunk then starts at 4.
            position += chunkLength;
            if (position >= length) {
                return index;
            }
            chunkLength = encoded.charAt(position);
        }
    }
}
