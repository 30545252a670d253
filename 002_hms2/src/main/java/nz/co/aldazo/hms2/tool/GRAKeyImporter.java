/*
 * Imports third-party keys into the user's key manager through one form whose radio buttons pick
 * the kind of import. The same object listens to the radio, browse and Import buttons, and the
 * selected mode decides which file rows are enabled and which must be filled. Import builds a
 * GRASecurityTaskImportKey from the form, starts it, and polls it from a Swing timer that feeds a
 * progress dialog until the task ends or the user aborts. The form holds nothing to save: store
 * does nothing and hasChanged is always false.
 */
package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import nz.co.aldazo.hms2.security.GRAClientSecurityHandler;
import nz.co.aldazo.hms2.security.GRAKeyManager;

/**
* Imports keys issued by a third party from keystore files: one key pair
* used for both encryption and signing, one keystore file for each, or only
* the encryption or only the signature key. The import runs as a
* {@link GRASecurityTaskImportKey} while a {@link GRAProgressBarDialog}
* shows its progress. The task types {@link #DUAL_MODE} and {@link #BOTH_MODE}
* are names chosen here, since those of the import task are hidden.
*/
public class GRAKeyImporter extends GRAKeyEditor implements ActionListener {

  /** Task type: one key pair from one file, used for encryption and signing. */
  static final String DUAL_MODE = "dual";
  /** Task type: the encryption and the signature key, each from its own file. */
  static final String BOTH_MODE = "both";

  private JPanel panel;
  private JRadioButton dualButton, bothButton, cipherButton, signatureButton;
  private JTextField primaryPathField, signaturePathField;
  private JPasswordField primaryPasswordField, signaturePasswordField;
  private JButton primaryBrowseButton, signatureBrowseButton, importButton;

  public String getTitle() {
    return "Import Keys";
  }

  public JComponent getUserInterface() {
    if (panel == null) {
      buildUserInterface();
    }
    return panel;
  }

  /**
   * Import stays disabled until the inherited load has left a key manager for the user; the
   * interface is built first so the button exists.
   */
  @Override
  public void load(Properties config, String username) {
    super.load(config, username);
    getUserInterface();
    importButton.setEnabled(keyManager != null);
  }

  public void store(Properties config, String username) {
  }

  public void clear() {
    getUserInterface();
    primaryPathField.setText("");
    signaturePathField.setText("");
    primaryPasswordField.setText("");
    signaturePasswordField.setText("");
  }

  public boolean hasChanged() {
    return false;
  }

  public String getUsernameWrapper(boolean wrapPasswordOnly) {
    return null;
  }

  /**
   * Shared listener: any source other than the browse and Import buttons is one of the four radio
   * buttons, so a mode change only re-enables the rows.
   */
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source == primaryBrowseButton) {
      chooseFile(primaryPathField);
    } else if (source == signatureBrowseButton) {
      chooseFile(signaturePathField);
    } else if (source == importButton) {
      importKeys();
    } else {
      updateFields();
    }
  }

  /**
  * @return the task type of the selected kind of import
  */
  String getTaskType() {
    if (dualButton.isSelected()) {
      return DUAL_MODE;
    } else if (bothButton.isSelected()) {
      return BOTH_MODE;
    } else if (cipherButton.isSelected()) {
      return GRAKeyManager.CIPHER_ALIAS;
    }
    return GRAKeyManager.SIGNATURE_ALIAS;
  }

  private void importKeys() {
    // Same rules as updateFields: the first file is needed in every mode except signature-only,
    // the second in the two-key and signature-only modes. Passwords are not checked, so an empty
    // one reaches the task as an empty array.
    boolean needsPrimary = !signatureButton.isSelected();
    boolean needsSignature = bothButton.isSelected() || signatureButton.isSelected();
    if (needsPrimary && primaryPathField.getText().trim().length() == 0
        || needsSignature && signaturePathField.getText().trim().length() == 0) {
      JOptionPane.showMessageDialog(panel.getTopLevelAncestor(), "Choose the keystore file to import.", getTitle(),
          JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    // Paths are trimmed, and passwords are passed as the char arrays taken from the password
    // fields.
    final GRASecurityTaskImportKey task = new GRASecurityTaskImportKey(GRAClientSecurityHandler.getInstance(),
        keyManager, getTaskType(), primaryPathField.getText().trim(), primaryPasswordField.getPassword(),
        signaturePathField.getText().trim(), signaturePasswordField.getPassword());

    String[] messages = { getTitle(), GRASecurityTask.WAIT_MSG };
    Window window = SwingUtilities.getWindowAncestor(panel);
    // The progress dialog is owned by the window holding this panel, either a dialog or a frame.
    final GRAProgressBarDialog progress = window instanceof JDialog
        ? new GRAProgressBarDialog((JDialog) window, getTitle(), getTitle(), messages)
        : new GRAProgressBarDialog((JFrame) window, getTitle(), getTitle(), messages);
    // The timer is created without a listener because the listener stops this same timer, which it
    // cannot refer to before the assignment completes. It polls every half GraBase.ONE_SECOND on
    // the Swing event thread.
    final Timer timer = new Timer(GraBase.ONE_SECOND / 2, null);
    timer.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Once the user aborts, polling stops and the task's progress is no longer shown.
        if (progress.isAborted()) {
          timer.stop();
          return;
        }
        progress.setProgressValue(task.getCurrent());
        if (task.getMessage() != null) {
          progress.updateMessageStatus(task.getMessage());
        }
        // A finished task, whether it succeeded or failed, stops the polling and enables Close so
        // the user can dismiss the dialog.
        if (task.hasTaskCompleted() || task.hasTaskFailed()) {
          timer.stop();
          progress.updateButton(GRAProgressBarDialog.CLOSE, true);
        }
      }
    });
    // The task starts before polling does, so the first tick already reads its progress.
    task.go(userProfile);
    timer.start();
    progress.setVisible(true);
    // Runs once setVisible returns and empties both paths and both passwords, whatever the result
    // of the import.
    clear();
  }

  private void chooseFile(JTextField field) {
    // The chooser opens at the path already typed in the field.
    JFileChooser chooser = new JFileChooser(field.getText().trim());
    if (chooser.showOpenDialog(panel.getTopLevelAncestor()) == JFileChooser.APPROVE_OPTION) {
      field.setText(chooser.getSelectedFile().getAbsolutePath());
    }
  }

  /**
   * Example: with the two-key mode both rows are enabled, with the one-pair mode only the first,
   * and with signature-only only the second.
   */
  private void updateFields() {
    boolean primary = !signatureButton.isSelected();
    boolean signature = bothButton.isSelected() || signatureButton.isSelected();
    primaryPathField.setEnabled(primary);
    primaryPasswordField.setEnabled(primary);
    primaryBrowseButton.setEnabled(primary);
    signaturePathField.setEnabled(signature);
    signaturePasswordField.setEnabled(signature);
    signatureBrowseButton.setEnabled(signature);
  }

  private void buildUserInterface() {
    panel = new JPanel(new BorderLayout(5, 5));

    JPanel modePanel = new JPanel(new GridLayout(4, 1, 5, 5));
    ButtonGroup group = new ButtonGroup();
    // One-pair mode is preselected, and updateFields at the end makes the enabled rows match it.
    dualButton = new JRadioButton("One key pair for encryption and signing", true);
    bothButton = new JRadioButton("An encryption key and a signature key");
    cipherButton = new JRadioButton("Only the encryption key");
    signatureButton = new JRadioButton("Only the signature key");
    JRadioButton[] buttons = { dualButton, bothButton, cipherButton, signatureButton };
    for (int i = 0; i < buttons.length; i++) {
      group.add(buttons[i]);
      modePanel.add(buttons[i]);
      buttons[i].addActionListener(this);
    }
    panel.add(modePanel, BorderLayout.NORTH);

    JPanel filePanel = new JPanel(new GridLayout(4, 1, 5, 5));
    primaryPathField = new JTextField(30);
    primaryPasswordField = new JPasswordField(30);
    signaturePathField = new JTextField(30);
    signaturePasswordField = new JPasswordField(30);
    primaryBrowseButton = new JButton("...");
    signatureBrowseButton = new JButton("...");
    primaryBrowseButton.addActionListener(this);
    signatureBrowseButton.addActionListener(this);
    filePanel.add(createRow("Keystore file", primaryPathField, primaryBrowseButton));
    filePanel.add(createRow("Password", primaryPasswordField, null));
    filePanel.add(createRow("Signature keystore file", signaturePathField, signatureBrowseButton));
    filePanel.add(createRow("Signature password", signaturePasswordField, null));
    panel.add(filePanel, BorderLayout.CENTER);

    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
    importButton = new JButton("Import");
    importButton.addActionListener(this);
    buttonPanel.add(importButton);
    panel.add(buttonPanel, BorderLayout.SOUTH);
    updateFields();
  }

  private static JPanel createRow(String label, JComponent field, JButton button) {
    JPanel row = new JPanel(new BorderLayout(5, 5));
    JLabel rowLabel = new JLabel(label);
    // A fixed label width keeps the fields of all four rows aligned; rows without a browse button
    // leave the east side empty.
    rowLabel.setPreferredSize(new java.awt.Dimension(150, rowLabel.getPreferredSize().height));
    row.add(rowLabel, BorderLayout.WEST);
    row.add(field, BorderLayout.CENTER);
    if (button != null) {
      row.add(button, BorderLayout.EAST);
    }
    return row;
  }

}
