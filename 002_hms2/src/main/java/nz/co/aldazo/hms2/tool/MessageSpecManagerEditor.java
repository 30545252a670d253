package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;

/**
* Shows the directories the message spec manager of a user works in: the
* base directory and the send and receive directories with their error
* directories. They follow from the base directory of the user, so this
* editor only shows them.
* @see UserConfigurationTool
*/
public class MessageSpecManagerEditor implements Editor {

  /**
   * This order must match the directories array in load.
   */
  private static final String[] labels = { "Base", "Send", "Send error", "Receive", "Receive error" };

  private JPanel panel;
  private final JTextField[] fields = new JTextField[labels.length];

  public String getTitle() {
    return "Message Directories";
  }

  public JComponent getUserInterface() {
    if (panel == null) {
      panel = new JPanel(new BorderLayout(5, 5));
      JPanel labelPanel = new JPanel(new GridLayout(labels.length, 1, 5, 5));
      JPanel fieldPanel = new JPanel(new GridLayout(labels.length, 1, 5, 5));
      for (int i = 0; i < labels.length; i++) {
        fields[i] = new JTextField(30);
        // The fields are read-only: the directories follow from the base directory, and store
        // keeps nothing.
        fields[i].setEditable(false);
        labelPanel.add(new JLabel(labels[i]));
        fieldPanel.add(fields[i]);
      }
      panel.add(labelPanel, BorderLayout.WEST);
      panel.add(fieldPanel, BorderLayout.CENTER);
    }
    return panel;
  }

  /**
  * Shows the directories that the given user settings hold, read as the
  * user's profile reads them (the user may be unnamed).
  */
  public void load(Properties config, String userName) {
    // clear runs first, so the fields exist and are emptied before the new values are set.
    clear();
    UserProfile user = new UserProfile(userName, new File("")); // no file: the settings are the given ones
    user.setProfileSettings(config);
    // The manager derives every directory from the given settings, as the user's own profile does.
    MessageSpecManager manager = user.getMessageSpecManager();
    // The order is Base, Send, Send error, Receive, Receive error, as in labels.
    String[] directories = { manager.getBaseDirectory(), manager.getSendDirectory(),
        manager.getSendErrorDirectory(), manager.getReceiveDirectory(), manager.getReceiveErrorDirectory() };
    for (int i = 0; i < directories.length; i++) {
      fields[i].setText(directories[i]);
    }
  }

  /**
   * Nothing can be edited here, so there is nothing to store, and hasChanged is always false.
   */
  public void store(Properties config, String userName) {
  }

  public void clear() {
    getUserInterface();
    for (int i = 0; i < fields.length; i++) {
      fields[i].setText("");
    }
  }

  public boolean hasChanged() {
    return false;
  }

  public String getUsernameWrapper(boolean wrapPasswordOnly) {
    return null;
  }

}
