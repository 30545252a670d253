package nz.co.aldazo.hms2.tool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.Timer;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.security.GRAClientSecurityHandler;

/**
 * Activates the certificates of a user profile with a one-time password, as a panel of the key manager editor.
 * @see KeyManagerEditor
 */
public class OneTimePwdEditor extends OneTimePassword
{
    private JLabel statusLabel;

    /**
     * Builds the activation panel for the given user; {@link #getContentPane()} returns it.
     * 
     * @param userProfile
     *            the user whose certificates are activated
     */
    public OneTimePwdEditor(UserProfile userProfile)
    {
        setUserProfile(userProfile);
        setMode(EDITOR);
        // There is no owner; the editor places the panel through getContentPane.
        init(null, false);
    }

    @Override
    protected void init(Object initMode, boolean isSuccess)
    {
        buildUserInterface();
    }

    @Override
    protected void componentsInit()
    {
        // the progress is shown in front of the activate button
        statusLabel = new JLabel(" ");
        activateButton.getParent().add(statusLabel, 0);
    }

    /**
     * Locks the input while the activation runs.
     */
    @Override
    protected void componentsAction()
    {
        setInputEnabled(false);
    }

    /**
     * Shows the progress of the activation, and unlocks the input once it has ended: completed, failed, refused
     * (a wrong one-time password) or pending; the task's message says which.
     */
    @Override
    protected void componentsStatusUpdate()
    {
        if (task.getMessage() != null)
            statusLabel.setText(task.getMessage());
        // A pending request and a refused one-time password end the polling just like failure and
        // completion; close then resets the panel.
        if (task.hasTaskFailed() || task.hasTaskCompleted() || task.isPending() || !task.getAuthenticatedOtp())
        {
            timer.stop();
            close(false);
        }
    }

    /**
     * Starts the activation with the entered one-time password and passphrase.
     */
    @Override
    protected void start()
    {
        GRASecurityTaskOTPEditor editorTask = new GRASecurityTaskOTPEditor(GRAClientSecurityHandler.getInstance(), this);
        task = editorTask;
        // The one-time password comes before the passphrase here, the other way round from
        // OneTimePwdApplication.
        editorTask.go(userProfile, oneTimePassword, passphrase);
        timer = new Timer(ONE_SECOND / 2, new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                componentsStatusUpdate();
            }
        });
        timer.start();
    }

    /**
     * Makes the panel ready for another activation; the panel itself stays in its editor.
     */
    @Override
    protected void close(boolean isCloseButton)
    {
        // The entered secrets are cleared whatever the outcome.
        oneTimePasswordTextField.setText("");
        enterConnPwdTextField.setText("");
        confirmConnPwdTextField.setText("");
        // Once both keystores exist there is nothing left to activate, so the input stays locked.
        setInputEnabled(!userProfile.getGRAKeyManager().isBothKeystoresExist());
    }

    private void setInputEnabled(boolean enabled)
    {
        ediTextField.setEnabled(enabled);
        oneTimePasswordTextField.setEnabled(enabled);
        enterConnPwdTextField.setEnabled(enabled);
        confirmConnPwdTextField.setEnabled(enabled);
        activateButton.setEnabled(enabled);
    }
}
