package nz.co.aldazo.hms2.gui.dialogs;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Tells the user that HMS now runs as a service.
 */
public class HmsServiceStartedDialog
{
    /**
     * Null is allowed; JOptionPane then uses a default frame as parent.
     */
    private final JDialog owner;

    /**
     * @param owner
     *              the dialog this dialog is shown over
     */
    public HmsServiceStartedDialog(JDialog owner)
    {
        this.owner = owner;
    } // constructor

    /**
     * Shows the message and waits until the user closes it.
     */
    public void showDialog()
    {
        // The call is modal, so the caller only goes on to close the application after the user
        // has read this.
        JOptionPane.showMessageDialog(owner, "The HMS service has been started. The application will now close.",
            "Service mode", JOptionPane.INFORMATION_MESSAGE);
    }
}
