package nz.co.aldazo.hms2.tool;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import nz.co.aldazo.hms2.UserProfile;

/**
 * Tells the user, in a dialog of its own, that the certificate request of the user profile is still pending.
 */
public class PendingUIApplication extends PendingUI
{
   /**
    * Creates the notice and shows it over the given owner.
    * 
    * @param userProfile
    *           the user whose certificate request is pending
    * @param owner
    *           the component the dialog is shown over
    */
   public PendingUIApplication(UserProfile userProfile, Component owner)
   {
      super.setUserProfile(userProfile);
      super.setMode(APPLICATION);
      super.initialization(owner, true);
   }

   @Override
   public void close()
   {
      // Only hides the dialog so it can be shown again; dispose releases it.
      container.setVisible(false);
   }

   @Override
   public void dispose()
   {
      container.dispose();
   }

   @Override
   protected void componentsInit()
   {
      ediAccount.setEditable(false);
      typeCert.setEditable(false);
   }

   @Override
   protected void componentsAction()
   {
   }

   @Override
   protected String buildMessageLayout()
   {
      // Without a user profile the mailbox is left out, leaving an empty name in the message.
      String mailbox = userProfile == null ? "" : userProfile.getMessaging().getMailbox();
      return "The certificate request of " + mailbox + " has been sent and is waiting for approval.\n"
         + "The certificates are installed automatically once they have been issued.";
   }

   /**
    * Builds the notice with a close button and shows it in a dialog over the owner.
    * 
    * @param owner
    *           the component the dialog is shown over
    * @param load
    *           not used
    */
   @Override
   protected void init(Object owner, boolean load)
   {
      closeButton = new JButton(CLOSE);
      // Clicks on the close button are handled by this object.
      closeButton.addActionListener(this);
      // The option pane only supplies the dialog; its content pane is replaced once the interface
      // is built.
      container = new JOptionPane().createDialog((Component)owner, getTitle());
      buildUserInterface();
      ((JDialog)container).setModal(false);
      ((JDialog)container).setResizable(false);
      ((JDialog)container).setContentPane(contentPane);
      container.pack();
      container.setLocationRelativeTo((Component)owner);
      container.setVisible(true);
   }
}
