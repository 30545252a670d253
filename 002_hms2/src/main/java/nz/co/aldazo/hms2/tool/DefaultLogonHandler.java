package nz.co.aldazo.hms2.tool;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.OperationFailedException;
import nz.co.aldazo.hms2.exception.UnsupportedOperationException;
import nz.co.aldazo.hms2.security.GRACertificateManager;
import nz.co.aldazo.hms2.security.GRAKeyManager;

/**
 * Default logon handler class that takes care of logging users
 * in and out of the system.
 * @see AbstractLogonHandler
 * @see nz.co.aldazo.hms2.security.GRAKeyManager
 */
public class DefaultLogonHandler extends AbstractLogonHandler {
    private final JFrame parentFrame;
    private final LogonUI logonUi;
    private final GRACertificateManager certificateManager;

    /**
     * Default constructor.  Provide a specific parent frame
     * to use for dialog alerts and windows.
     * @param parent frame used for dialog alerts and windows.
     */
    public DefaultLogonHandler(JFrame parent) {
        Parameters.checkNullPointer(parent, JFrame.class, messages[19]);
        this.parentFrame = parent;
        this.logonUi = new LogonUI(parent, this);
        this.certificateManager = GRACertificateManager.getGRAInstance();
    }    

    /**
     * Starts the logon through the logon user interface.
     */
    public void logon(boolean disableTimer) {
        logonUi.logon(disableTimer);
    }    
    
    /**
     * Sets whether the logon timer is enabled and starts the logon.
     */
    public void logon(boolean disableTimer, boolean timerEnabled) {
        logonUi.setTimerEnabled(timerEnabled);
        logonUi.logon(disableTimer);
    }

    /**
     * Handles logon requests.
     */
    @Override
    public boolean handleLogon(UserProfile user, String pphrase) {
        Parameters.checkNullPointer(user, UserProfile.class, messages[20]);
        Parameters.checkNullPointer(pphrase, String.class, messages[3]);

        GRAKeyManager gkm;
        try {
            // Extract the GRA key manager.
            gkm = user.getGRAKeyManager();
        } catch (Exception e) {
            if (Debug.isDebugMode(this)) {
                Debug.debug(messages[9], e);
            }
            // The key manager could not be obtained.
            String title = messages[4] + user.getName();
            String msg[] = { messages[16] + user.getName() + "" +
                             user.getMessaging().getMailbox() + messages[5],
                             messages[18] };
            JOptionPane.showMessageDialog(parentFrame, msg, title, JOptionPane.ERROR_MESSAGE);
            Log.getDefaultEventLog().log(messages[6] + user.getName() +
                "" + user.getMessaging().getMailbox() +
                messages[7]);
            return false;
        }
        
        if (pphrase.length() == 0) {
            // No passphrase was specified.
            String title = messages[10] + user.getName();
            String msg = messages[15];
            JOptionPane.showMessageDialog(parentFrame, msg, title, JOptionPane.ERROR_MESSAGE);
            Log.getDefaultEventLog().log(messages[11] + user.getName() +
                "" + user.getMessaging().getMailbox() + messages[2]);
            return false;
        }
        
        if (gkm.isValidSignaturePassphrase(pphrase.toCharArray()) == false) {
            // Signature passphrase was not valid.
            String title = messages[10] + user.getName();
            String msg[] = { messages[13], messages[8] };
            JOptionPane.showMessageDialog(parentFrame, msg, title, JOptionPane.ERROR_MESSAGE);
            Log.getDefaultEventLog().log(messages[21] + user.getName() +
                "" + user.getMessaging().getMailbox() + messages[14]);
            return false;
        }
        
        // Passphrase valid, setting the user profile up for usage.
        user.setPassphrase(pphrase.toCharArray());        
        user.setActive(true);

        // Set autostartup as specified in autostartup checkbox.
        try {
            String asu = user.getProfileSetting(messages[17]);
            if (isAutoStartUpChanged(asu) || Environment.isMacOs()) {
                toggleAutoStartUp(logonUi.isAutoStartUpSelected(), user, pphrase);
            }
        } catch (OperationFailedException ofe) {
            JOptionPane.showMessageDialog(parentFrame, ofe.getMessage(),
                messages[10] + user.getName(), JOptionPane.ERROR_MESSAGE);
        } catch (UnsupportedOperationException uoe) {
            // Ignored.
        }
        
        // Log this event to the event log and return true status.
        Log.getDefaultEventLog().log(messages[0] + user.getName() +
            "" + user.getMessaging().getMailbox() + messages[1]);
        return true;
    }

    /**
     * Handles logoff requests.
     */
    @Override
    public boolean handleLogoff(UserProfile user) {
        Parameters.checkNullPointer(user, UserProfile.class, messages[12]);
        user.setActive(false);
        return true;
    }

    /**
     * Tell the certificate manager to clear all caches.
     */
    public void clearCertCaching() {
        if (certificateManager != null) {
            certificateManager.removeCaches();
        }
    }

    /**
     * Tell certificate manager to shutdown its cache manager.
     */
    public void shutdownCertCaching() {
        if (certificateManager != null) {
            certificateManager.shutdownCacheManager();
        }
    }

    /**
     * Internal method for checking if the autostartup has been changed.
     * @param pAutoStartUp String parameter containing the autostartup
     *                     element from the profile.
     */
    private boolean isAutoStartUpChanged(String pAutoStartUp) throws UnsupportedOperationException {
        boolean tsetting = Boolean.valueOf(pAutoStartUp).booleanValue();
        if (tsetting != logonUi.isAutoStartUpSelected()) {
            return true;
        }
        return false;
    }

    private static final String[] messages;

    // Decodes the packed message strings: first pass with key 59,
    // second pass with key 89.
    static {
        String[] strings = new String[22];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u000e';
        int position = -1;
        int key = 59;
        boolean secondPass = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 29;
                        break;
                    case 1:
                        mask = 66;
                        break;
                    case 2:
                        mask = 67;
                        break;
                    case 3:
                        mask = 38;
                        break;
                    case 4:
                        mask = 69;
                        break;
                    case 5:
                        mask = 15;
                        break;
                    default:
                        mask = 35;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            strings[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (secondPass) {
                break;
            }
            secondPass = true;
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u000b';
            position = -1;
            key = 89;
        }
        messages = strings;
    }
}
