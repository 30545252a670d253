/*
 * Extends the install/uninstall panel with an always-on check box. The check box pushes its value
 * straight into the AlwaysOnSettings singleton on every click. setInstalled and setUninstalled
 * enable or disable the check box, and uninstalling also forces always-on off. load and hasChanged
 * compare the check box against the mode AlwaysOnSettings reports as the initial one. store writes
 * the chosen mode into SystemProfile.
 */
package nz.co.aldazo.hms2.gui.panels;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JCheckBox;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.client.Scheduler;

public class MessagingInstallUninstallPanel extends InstallUninstallPanel {

  private static final long serialVersionUID = 1L;

  /**
   * settingKeys is filled during class initialisation, which finishes before any instance field
   * initialiser runs, so slot 2 is ready here even though the field is declared below.
   */
  private final JCheckBox alwaysOnCheckBox = new JCheckBox(MessagingInstallUninstallPanel.settingKeys[2]);

  private static final String[] settingKeys;

  public MessagingInstallUninstallPanel() {
    alwaysOnCheckBox.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        // The listener pushes the effective value from isAlwaysOn, not just the raw selection.
        AlwaysOnSettings.getInstance().setAlwaysOn(isAlwaysOn());
      }
    });
  }

  /**
   * The constructor does not call this, so the owner must call it for the check box to appear; it
   * is added in row 3 of the inner panel.
   */
  public void addAlwaysOnCheckBox() {
    getPanel().getConstraints().gridy = 3;
    getPanel().add(alwaysOnCheckBox, getPanel().getConstraints());
  }

  @Override
  public void setInstalled() {
    super.setInstalled();
    // Only enables the check box; its selection stays as it was.
    alwaysOnCheckBox.setEnabled(true);
  }

  @Override
  public void setUninstalled() {
    super.setUninstalled();
    // The check box is cleared and disabled before AlwaysOnSettings is told false, so the panel
    // and the settings agree.
    alwaysOnCheckBox.setSelected(false);
    alwaysOnCheckBox.setEnabled(false);
    AlwaysOnSettings.getInstance().setAlwaysOn(false);
  }

  /**
   * A selected but disabled check box counts as off.
   */
  private boolean isAlwaysOn() {
    return alwaysOnCheckBox.isSelected() && alwaysOnCheckBox.isEnabled()
    ;
  }

  /**
   * Only ever selects; if the initial mode is not always-on, an existing selection is left in
   * place.
   */
  public void load() {
    if (isAlwaysOnModeCurrently())
      alwaysOnCheckBox.setSelected(true);
  }

  public void store(Properties properties) {
    String tmp = getCurrentUser();
    if (isAlwaysOn()) {
      // Always-on is written under settingKeys[0], while regular mode is written under
      // settingKeys[1].
      SystemProfile.setProfileSetting(settingKeys[0], Scheduler.Mode.ALWAYS_ON_MODE.toString());
    
      if (tmp == null) {
        return;
      }
    }
    SystemProfile.setProfileSetting(settingKeys[1], Scheduler.Mode.REGULAR_MODE.toString());
  }

  public boolean hasChanged() {
    // For example, if the initial mode was always-on and the check box is now unticked, this
    // returns true.
    return isAlwaysOn() != (isAlwaysOnModeCurrently());
  }

  private boolean isAlwaysOnModeCurrently() {
    return AlwaysOnSettings.getInstance().isAlwaysOnModeInitially();
  }

  static {
    // Three keys are decoded with the same length-prefixed segment scheme, using key 101 against a
    // seven-value mask cycle.
    String[] texts = new String[3];
    int count = 0;
    String encoded = "";
    int encodedLength = encoded.length();
    int segmentLength = 14;
    int position = -1;
    // Segments after the first are prefixed with their length; each is XOR-masked with a rotating key.
    while (true) {
      position++;
      char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0:
            mask = 89;
            break;
          case 1:
            mask = 109;
            break;
          case 2:
            mask = 107;
            break;
          case 3:
            mask = 100;
            break;
          case 4:
            mask = 35;
            break;
          case 5:
            mask = 61;
            break;
          default:
            mask = 113;
            break;
        }
        chars[index] = (char) (chars[index] ^ (101 ^ mask));
        index++;
      } while (index < chars.length);
      texts[count++] = new String(chars).intern();
      position += segmentLength;
      if (position < encodedLength) {
        segmentLength = encoded.charAt(position);
        continue;
      }
      break;
    }
    settingKeys = texts;
  }
}
