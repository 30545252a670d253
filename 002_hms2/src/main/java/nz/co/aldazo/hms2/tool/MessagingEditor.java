package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.messaging.IMessaging;

/**
* Shows the messaging account of a user: the EDI account (mailbox) and the
* username it connects with. The account is entered when the user is added,
* so this editor only shows it.
* @see UserConfigurationTool
*/
public class MessagingEditor implements Editor {

  private JPanel panel;
  private JTextField mailboxField;
  private JTextField usernameField;

  public String getTitle() {
    return "Messaging";
  }

  public JComponent getUserInterface() {
    if (panel == null) {
      panel = new JPanel(new BorderLayout(5, 5));
      JPanel labelPanel = new JPanel(new GridLayout(2, 1, 5, 5));
      JPanel fieldPanel = new JPanel(new GridLayout(2, 1, 5, 5));
      mailboxField = new JTextField(25);
      usernameField = new JTextField(25);
      mailboxField.setEditable(false);
      usernameField.setEditable(false);
      labelPanel.add(new JLabel("EDI account"));
      labelPanel.add(new JLabel("Username"));
      fieldPanel.add(mailboxField);
      fieldPanel.add(usernameField);
      panel.add(labelPanel, BorderLayout.WEST);
      panel.add(fieldPanel, BorderLayout.CENTER);
    }
    return panel;
  }

  /**
  * Shows the account that the given user settings hold, read as the
  * user's profile reads them (the user may be unnamed).
  */
  public void load(Properties config, String userName) {
    // clear runs first, so the fields exist and are emptied before the account is shown.
    clear();
    UserProfile user = new UserProfile(userName, new File("")); // no file: the settings are the given ones
    user.setProfileSettings(config);
    IMessaging messaging = user.getMessaging();
    // The mailbox is held in its .NET name form and is shown converted back from it.
    mailboxField.setText(DotNetNaming.fromDotNetName(messaging.getMailbox()));
    usernameField.setText(messaging.getUsername());
  }

  /**
   * The fields are read-only, so there is nothing to store, and hasChanged is always false.
   */
  public void store(Properties config, String userName) {
  }

  public void clear() {
    getUserInterface();
    mailboxField.setText("");
    usernameField.setText("");
  }

  public boolean hasChanged() {
    return false;
  }

  public String getUsernameWrapper(boolean wrapPasswordOnly) {
    return null;
  }

}
