package nz.co.aldazo.hms2.gui.dialogs;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Tells the user about a problem that needs the helpdesk.
 */
public class ContactHelpdeskDialog
{
    /**
     * Null is allowed; JOptionPane then centres the message on a default frame.
     */
    private final JDialog owner;

    /**
     * @param owner
     *              the dialog this dialog is shown over
     */
    public ContactHelpdeskDialog(JDialog owner)
    {
        this.owner = owner;
    } // constructor

    /**
     * Shows the given message, asking the user to contact the helpdesk, and waits until the user closes it.
     */
    public void showDialogWithMessage(String message)
    {
        // The call is modal and blocks until closed. A null message prints as "null" above the
        // helpdesk line.
        JOptionPane.showMessageDialog(owner, message + "\nPlease contact the helpdesk.", "Contact the helpdesk",
            JOptionPane.ERROR_MESSAGE);
    }
}
