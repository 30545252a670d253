package nz.co.aldazo.hms2.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Asks the user for the passphrase of the keystores.
 */
public class PasswordDialog
{
    private final Container parent;

    /**
     * @param parent
     *               the container the dialog is shown over
     */
    public PasswordDialog(Container parent)
    {
        this.parent = parent;
    } // constructor

    /**
     * Shows the dialog and waits for the user.
     * 
     * @return the passphrase entered, null if the dialog was cancelled
     */
    public String getPassword()
    {
        // A fresh field is built on every call, so no passphrase entered earlier is shown again.
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        JPasswordField passwordField = new JPasswordField(20);
        panel.add(new JLabel("Enter the passphrase of the keystores:"), BorderLayout.NORTH);
        panel.add(passwordField, BorderLayout.CENTER);
        int reply = JOptionPane.showConfirmDialog(parent, panel, "Passphrase", JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE);
        // Closing the window counts as cancel and gives null. OK with an empty field gives an
        // empty string, not null.
        return reply == JOptionPane.OK_OPTION ? new String(passwordField.getPassword()) : null;
    }
}
