package nz.co.aldazo.hms2.gui.dialogs;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Asks the user whether to stop the application and run HMS as a service instead.
 */
public class SwitchToServiceModeDialog
{
    /**
     * Null is allowed; JOptionPane then uses a default frame as parent.
     */
    private final JDialog owner;

    /**
     * @param owner
     *              the dialog this dialog is shown over
     */
    public SwitchToServiceModeDialog(JDialog owner)
    {
        this.owner = owner;
    } // constructor

    /**
     * Shows the question and waits for the user.
     * 
     * @return {@link JOptionPane#YES_OPTION} if the user wants to switch to service mode, else another option
     */
    public int askUserToSwitch()
    {
        // Closing the window returns CLOSED_OPTION (-1), not NO_OPTION, so callers should test
        // only for YES_OPTION.
        return JOptionPane.showConfirmDialog(owner,
            "HMS can run as a service, so that messages are sent and received without a logged on user.\n"
                + "Do you want to stop the application and switch to service mode?",
            "Switch to service mode", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
    }
}
