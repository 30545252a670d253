/*
 * A titled panel with install and uninstall buttons and a status label, all placed inside a
 * TwoButtonsAndStatusPanel. The set* state methods change which button is enabled and the status
 * text and colour. One ActionListener receives clicks from both buttons, and the caller tells them
 * apart by passing the event source to the was*Pressed methods. All texts come from a 12-slot
 * array that the static block at the bottom fills at class load, before any constructor runs. The
 * block decodes two blocks of segments, each with its own key.
 */
package nz.co.aldazo.hms2.gui.panels;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;

public class InstallUninstallPanel extends BasePanel {

  private static final long serialVersionUID = -6784145801327172269L;

  /**
   * Assigned at the end of the static block from slot 10 of the decoded texts.
   */
  private static final String TITLE;

  private final JButton installButton;

  private final JButton uninstallButton;

  private final JLabel installStatus;

  /**
   * getPanel exposes this inner panel to the package so subclasses can add more rows to it.
   */
  private TwoButtonsAndStatusPanel panel;

  private static final String[] buttonAndStatusTexts;

  public InstallUninstallPanel() {
    useDefaultGridBagLayoutPanel();

    GridBagConstraints fullPanelConstraints = getFullPanelConstraints();

    // The button captions and icon names come from fixed slots in the decoded array: 6 and 7 for
    // install, 4 and 0 for uninstall, and 1 for the initial status.
    installButton = new JButton(buttonAndStatusTexts[6], getIcon(buttonAndStatusTexts[7]));
    uninstallButton = new JButton(buttonAndStatusTexts[4], getIcon(buttonAndStatusTexts[0]));
    installStatus = new JLabel(buttonAndStatusTexts[1]);

    panel = new TwoButtonsAndStatusPanel(buttonAndStatusTexts[9], installButton, uninstallButton, installStatus);
    add(panel, fullPanelConstraints);

    // This runs after both buttons exist, because it reads the uninstall button's preferred size
    // and copies it onto both buttons.
    setButtonsSameSize();
  }

  TwoButtonsAndStatusPanel getPanel() {
    return panel;
  }

  /**
   * The listener is added, not replaced, so calling this twice delivers each click twice.
   */
  public void setActionListener(ActionListener listener) {
    installButton.addActionListener(listener);
    uninstallButton.addActionListener(listener);
  }

  /**
   * setInstalled and setUninstalled each leave exactly one button enabled, so the user can only
   * take the action that applies to the current state.
   */
  public void setInstalled() {
    installButton.setEnabled(false);
    uninstallButton.setEnabled(true);
    installStatus.setText(buttonAndStatusTexts[11]);
    installStatus.setForeground(OKAY_COLOR);
  }

  public void setUninstalled() {
    installButton.setEnabled(true);
    uninstallButton.setEnabled(false);
    installStatus.setText(buttonAndStatusTexts[8]);
    installStatus.setForeground(FAIL_COLOR);
  }

  /**
   * The failure states change only the status text and colour; the buttons keep whatever enabled
   * state they had.
   */
  public void setFailedInstall() {
    installStatus.setText(buttonAndStatusTexts[2]);
    installStatus.setForeground(FAIL_COLOR);
  }

  public void setFailedUninstall() {
    installStatus.setText(buttonAndStatusTexts[3]);
    installStatus.setForeground(FAIL_COLOR);
  }

  /**
   * Both buttons are disabled, but the status uses OKAY_COLOR rather than FAIL_COLOR.
   */
  public void setDisabled() {
    installButton.setEnabled(false);
    uninstallButton.setEnabled(false);

    installStatus.setText(buttonAndStatusTexts[5]);
    installStatus.setForeground(OKAY_COLOR);
  }

  /**
   * Compares by identity against the event source, so it is true only for this panel's own button
   * instance.
   */
  public boolean wasInstallButtonPressed(Object object) {
    return object == installButton;
  }

  public boolean wasUninstallButtonPressed(Object object) {
    return object == uninstallButton;
  }

  public boolean isInstallButtonDisabled() {
    return !installButton.isEnabled();
  }

  public boolean isInstallButtonEnabled() {
    return installButton.isEnabled();
  }

  public boolean isUninstallButtonDisabled() {
    return !uninstallButton.isEnabled();
  }

  public boolean isUninstallButtonEnabled() {
    return uninstallButton.isEnabled();
  }

  private void setButtonsSameSize() {
    Dimension size = uninstallButton.getPreferredSize();
    // The widened uninstall size is used for both buttons. For example, a preferred width of 90
    // becomes 100 on each.
    size.width = (int) (size.getWidth() + 10);

    setPreferredButtonSize(size);
  }

  private void setPreferredButtonSize(Dimension size) {
    uninstallButton.setPreferredSize(size);
    installButton.setPreferredSize(size);

    // The minimum size is set too, because GridBagLayout falls back to minimum sizes when space is
    // short. Without it, the two buttons could shrink to different widths.
    uninstallButton.setMinimumSize(size);
    installButton.setMinimumSize(size);
  }

  static {
    // Twelve slots are filled from both blocks together; count keeps running across the blocks, so
    // the second block's texts follow the first block's texts.
    String[] texts = new String[12];
    int count = 0;
    String encoded = "";
    int encodedLength = encoded.length();
    int segmentLength = 8;
    int key = 31;
    int position = -1;
    boolean secondBlock = false;
    // Segments after the first are prefixed with their length; each is XOR-masked with a rotating key.
    while (true) {
      position++;
      char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0:
            mask = 113;
            break;
          case 1:
            mask = 115;
            break;
          case 2:
            mask = 89;
            break;
          case 3:
            mask = 102;
            break;
          case 4:
            mask = 54;
            break;
          case 5:
            mask = 57;
            break;
          default:
            mask = 93;
            break;
        }
        // Each character is XORed with key ^ mask, where mask cycles through seven values by index
        // % 7. The key changes between blocks.
        chars[index] = (char) (chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);
      texts[count++] = new String(chars).intern();
      position += segmentLength;
      if (position < encodedLength) {
        segmentLength = encoded.charAt(position);
        continue;
      }
      // The first time the segments run out, the loop switches to the second block; the second
      // time, it stops.
      if (secondBlock) {
        break;
      }
      // The remaining texts come from a second block with its own key.
      encoded = "";
      encodedLength = encoded.length();
      // The second block starts over with its own first-segment length and key, and position is
      // reset to -1 so the next increment reads from 0.
      segmentLength = 25;
      key = 47;
      position = -1;
      secondBlock = true;
    }
    buttonAndStatusTexts = texts;
    TITLE = buttonAndStatusTexts[10];
  }
}
