package nz.co.aldazo.hms2.tool.threads;

import javax.swing.SwingUtilities;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.gui.panels.AutomaticUserLogonPanel;
import nz.co.aldazo.hms2.security.GRAKeyManager;
import nz.co.aldazo.hms2.tool.OneTimePwdApplication;

/**
 * Waits for the one-time password activation of a user to end and, when it succeeded, adds the user to those logged
 * on at startup with the passphrase set by the activation.
 */
public class AddToListThread implements Runnable {

    private static final long POLL_INTERVAL_MS = 300L;

    private final AutomaticUserLogonPanel panel;
    private final OneTimePwdApplication application;
    private final UserProfile profile;
    private final GRAKeyManager keyManager;

    public AddToListThread(AutomaticUserLogonPanel panel, OneTimePwdApplication application, UserProfile profile,
            GRAKeyManager keyManager) {
        this.panel = panel;
        this.application = application;
        this.profile = profile;
        this.keyManager = keyManager;
    }

    @Override
    public void run() {
        // Checks every 300 ms; an interrupt ends the thread without adding the user.
        while (!application.hasTaskCompleted() && !application.hasTaskFailed()) {
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
        // Without a passphrase there is nothing to log on with, so the user is not added.
        if (application.hasTaskFailed() || profile.getPassphrase() == null) {
            return;
        }
        final String passphrase = new String(profile.getPassphrase());
        // The panel is changed on the Swing event thread, with the passphrase as read here when
        // the task ended.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                panel.addToList(profile, keyManager, passphrase);
            }
        });
    }
}
