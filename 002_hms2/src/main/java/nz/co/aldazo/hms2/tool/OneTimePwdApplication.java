package nz.co.aldazo.hms2.tool;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.security.GRAClientSecurityHandler;

/**
 * Activates the certificates of a user profile with a one-time password, in a dialog of its own. The caller follows
 * the progress through {@link GraApplication}; a dialog closed before the activation started, a one-time password
 * that is refused and a request that is pending count as failed.
 */
public class OneTimePwdApplication extends OneTimePassword implements GraApplication
{
    private JLabel statusLabel;
    /**
     * Set only when the dialog is closed before start created a task; while task is null,
     * hasTaskFailed reports this flag.
     */
    private boolean closedBeforeStart;

    /**
     * Creates the activation dialog and shows it over the given owner.
     * 
     * @param userProfile
     *            the user whose certificates are activated
     * @param owner
     *            the component the dialog is shown over
     */
    public OneTimePwdApplication(UserProfile userProfile, Component owner)
    {
        setUserProfile(userProfile);
        setMode(APPLICATION);
        init(owner, false);
    }

    /**
     * Builds the user interface and shows it in a dialog over the owner.
     * 
     * @param initMode
     *            the owner component
     * @param isSuccess
     *            not used
     */
    @Override
    protected void init(Object initMode, boolean isSuccess)
    {
        Component owner = (Component)initMode;
        // The option pane only supplies the dialog; its content pane is replaced by the built
        // interface below.
        JDialog dialog = new JOptionPane().createDialog(owner, TITLE);
        dialog.setModal(false);
        // not blocked by a modal dialog that opens it, such as the logon dialog
        dialog.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        // Closing through the window frame goes through close, so a close before the activation
        // started is recorded as failed.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e)
            {
                close(false);
            }
        });
        // close disposes this container, so it is set before the dialog can be shown or closed.
        container = dialog;
        buildUserInterface();
        dialog.setContentPane(contentPane);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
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
        ediTextField.setEnabled(false);
        oneTimePasswordTextField.setEnabled(false);
        enterConnPwdTextField.setEnabled(false);
        confirmConnPwdTextField.setEnabled(false);
        activateButton.setEnabled(false);
    }

    /**
     * Shows the progress of the activation, and closes the dialog once it has ended, telling the user why when it failed.
     */
    @Override
    protected void componentsStatusUpdate()
    {
        if (task.getMessage() != null)
            statusLabel.setText(task.getMessage());
        // Checked before completion: a refused one-time password and a pending request count as
        // failed here and are shown to the user.
        if (hasTaskFailed())
        {
            // Stopped first so that a later tick does not show the message or close the dialog a
            // second time.
            timer.stop();
            showInfoMessage(task.getMessage());
            close(false);
        }
        else if (task.hasTaskCompleted())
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
        GRASecurityTaskOTPAppln appln = new GRASecurityTaskOTPAppln(GRAClientSecurityHandler.getInstance(), this);
        // task is set before go, so from here on close, hasStarted and the status checks treat the
        // activation as started.
        task = appln;
        // The passphrase comes before the one-time password here, the other way round from
        // OneTimePwdEditor.
        appln.go(userProfile, passphrase, oneTimePassword);
        // Polls the task every half of ONE_SECOND on the event dispatch thread until it ends.
        timer = new Timer(ONE_SECOND / 2, new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                componentsStatusUpdate();
            }
        });
        timer.start();
    }

    /**
     * Closes the dialog; the activation carries on if it has started.
     */
    @Override
    protected void close(boolean isCloseButton)
    {
        // With no task the activation never started, so the caller will be told it failed; a
        // started task is left running.
        if (task == null)
            closedBeforeStart = true;
        container.dispose();
    }

    public boolean hasTaskCompleted()
    {
        return task != null && task.hasTaskCompleted();
    }

    public boolean hasTaskFailed()
    {
        // Before the start, failed only if the dialog was closed; afterwards a failed, pending or
        // not authenticated task counts as failed.
        return task == null ? closedBeforeStart : task.hasTaskFailed() || task.isPending() || !task.getAuthenticatedOtp();
    }

    public boolean hasStarted()
    {
        return task != null;
    }
}
