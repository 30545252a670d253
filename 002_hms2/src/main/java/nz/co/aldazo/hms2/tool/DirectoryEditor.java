package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nz.co.aldazo.hms2.ProfileListener;
import nz.co.aldazo.hms2.messaging.MessageSpec;

/**
* Edits the directories of a message spec: where files are taken from to be
* processed and sent, where received files are put (deprocessed), and where
* the acknowledgements and the files in error go. The setting names are those
* {@link MessageSpec} writes its directories under.
* <p>
* Only one message spec may have the {@link #MDM01AU_FORMAT MDM01AU} message
* format; its name is kept here, as the message format changes that
* {@link ProcessorEditor} reports tell it. Its check box tells whether it
* uses the lab result 2 shared folder, which {@link ProcessorEditor} stores.
* @see MessageSpecEditor
*/
public class DirectoryEditor implements CustomEditor {

  /** The name of the message spec of the MDM01AU message format, if any. */
  static String mdm01auMessageSpecName;

  /** Whether the lab result 2 shared folder is used for the MDM01AU message format. */
  static boolean uselabresult2CheckBoxSelected;

  /** The MDM01AU message format (a name chosen here, since the real one is hidden). */
  static final String MDM01AU_FORMAT = "MDM01AU";

  private static final String[] labels = { "Process", "Process error", "Deprocess", "Deprocess error",
      "Acknowledgement", "Acknowledgement error" };

  private JPanel panel;
  private final JTextField[] fields = new JTextField[labels.length];
  private final String[] values = new String[labels.length];
  private String baseDirectory;
  private JCheckBox labResult2CheckBox;
  private String specName;

  public String getTitle() {
    return "Directories";
  }

  public String getUsernameWrapper(boolean usernameOnly) {
    return null;
  }

  public JComponent getUserInterface() {
    if (panel == null) {
      buildUserInterface();
    }
    return panel;
  }

  /**
  * Sets the directory the directory choosers start in.
  *
  * @param baseDirectory the base directory of the user's messages
  */
  public void setBaseDirectory(String baseDirectory) {
    this.baseDirectory = baseDirectory;
  }

  /**
  * Tells whether the message format chosen for the message spec is allowed:
  * MDM01AU is refused when another message spec has it.
  *
  * @param messageFormat the chosen message format
  * @return false for a second MDM01AU message spec
  */
  public boolean onMessageFormatChange(String messageFormat) {
    return !MDM01AU_FORMAT.equals(messageFormat) || mdm01auMessageSpecName == null
        || mdm01auMessageSpecName.equals(specName);
  }

  public void load(Properties config, String specName) {
    getUserInterface();
    this.specName = specName;
    labResult2CheckBox.setSelected(uselabresult2CheckBoxSelected);
    labResult2CheckBox.setEnabled(specName.equals(mdm01auMessageSpecName));
    String[] keys = getSettingNames(specName);
    for (int i = 0; i < keys.length; i++) {
      values[i] = config.getProperty(keys[i], "");
      fields[i].setText(values[i]);
    }
  }

  public void store(Properties config, String specName) {
    String[] keys = getSettingNames(specName);
    for (int i = 0; i < keys.length; i++) {
      values[i] = fields[i].getText().trim();
      config.setProperty(keys[i], values[i]);
    }
  }

  public void clear() {
    getUserInterface();
    for (int i = 0; i < fields.length; i++) {
      values[i] = "";
      fields[i].setText("");
    }
  }

  public boolean hasChanged() {
    for (int i = 0; panel != null && i < fields.length; i++) {
      if (!fields[i].getText().trim().equals(values[i])) {
        return true;
      }
    }
    return false;
  }

  /**
  * Takes the message format that {@link ProcessorEditor} chose for the
  * message spec: the spec becomes, or stops being, the MDM01AU one.
  */
  public void onItemChanged(List changedSettings) {
    if (changedSettings.contains(MDM01AU_FORMAT)) {
      mdm01auMessageSpecName = specName;
    } else if (specName != null && specName.equals(mdm01auMessageSpecName)) {
      mdm01auMessageSpecName = null;
    }
    labResult2CheckBox.setEnabled(specName != null && specName.equals(mdm01auMessageSpecName));
  }

  public void addListener(ProfileListener listener) { /* nothing follows the directories */ }

  /**
  * Asks {@link MessageSpec} for the names of the settings it keeps the
  * directories of the named spec in, in the order of {@link #labels}.
  */
  static String[] getSettingNames(String specName) {
    MessageSpec probe = new MessageSpec(specName) {
    };
    String marker = "\u0000";
    probe.setProcessDirectory(marker + 0);
    probe.setProcessErrorDirectory(marker + 1);
    probe.setDeprocessDirectory(marker + 2);
    probe.setDeprocessErrorDirectory(marker + 3);
    probe.setAcknowledgementDirectory(marker + 4);
    probe.setAcknowledgementErrorDirectory(marker + 5);
    String[] keys = new String[labels.length];
    for (Iterator it = probe.toProperties().entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      String value = (String) entry.getValue();
      if (value.length() == 2 && value.charAt(0) == marker.charAt(0)) {
        keys[value.charAt(1) - '0'] = (String) entry.getKey();
      }
    }
    return keys;
  }

  private void buildUserInterface() {
    panel = new JPanel(new BorderLayout(5, 5));
    JPanel labelPanel = new JPanel(new GridLayout(labels.length, 1, 5, 5));
    JPanel fieldPanel = new JPanel(new GridLayout(labels.length, 1, 5, 5));
    JPanel buttonPanel = new JPanel(new GridLayout(labels.length, 1, 5, 5));
    for (int i = 0; i < labels.length; i++) {
      values[i] = "";
      fields[i] = new JTextField(30);
      final JTextField field = fields[i];
      JButton browseButton = new JButton("...");
      browseButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          chooseDirectory(field);
        }
      });
      labelPanel.add(new JLabel(labels[i]));
      fieldPanel.add(field);
      buttonPanel.add(browseButton);
    }
    panel.add(labelPanel, BorderLayout.WEST);
    panel.add(fieldPanel, BorderLayout.CENTER);
    panel.add(buttonPanel, BorderLayout.EAST);
    labResult2CheckBox = new JCheckBox("Use the lab result 2 shared folder");
    labResult2CheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        uselabresult2CheckBoxSelected = labResult2CheckBox.isSelected();
      }
    });
    panel.add(labResult2CheckBox, BorderLayout.SOUTH);
  }

  private void chooseDirectory(JTextField field) {
    String current = field.getText().trim();
    JFileChooser chooser = new JFileChooser(current.length() > 0 ? current : baseDirectory);
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    if (chooser.showOpenDialog(panel.getTopLevelAncestor()) == JFileChooser.APPROVE_OPTION) {
      File directory = chooser.getSelectedFile();
      field.setText(directory.getAbsolutePath());
    }
  }

}
