package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.security.GRAKeyManager;

/**
* Manages the keys of a user: while a certificate request is pending it
* shows the pending notice, while the keystores are missing it offers the
* activation with a one-time password, and once both keystores exist it
* says so.
* @see PendingUIEditor
* @see OneTimePwdEditor
*/
public class KeyManagerEditor extends GRAKeyEditor {

  private JPanel panel;

  public String getTitle() {
    return "Key Manager";
  }

  public JComponent getUserInterface() {
    if (panel == null) {
      panel = new JPanel(new BorderLayout(5, 5));
    }
    return panel;
  }

  /**
  * Shows the state of the keys of the named user.
  */
  @Override
  public void load(Properties config, String username) {
    super.load(config, username);
    getUserInterface();
    // The panel is rebuilt on every load. Without a key manager it stays empty.
    panel.removeAll();
    if (keyManager != null) {
      panel.add(createKeyPanel(), BorderLayout.CENTER);
    }
    // The components change after the panel may be on screen, so it is laid out and painted again.
    panel.revalidate();
    panel.repaint();
  }

  private JComponent createKeyPanel() {
    // A pending request is checked before missing keystores, so it is shown even while the
    // keystores are missing.
    if (isPending(keyManager)) {
      try {
        return new PendingUIEditor(userProfile).getContentPane();
      } catch (nz.co.aldazo.hms2.exception.SecurityException e) {
        Debug.debug("The pending request of " + userProfile.getName() + " cannot be shown", e);
        // If the pending request cannot be shown, its error message is shown in its place.
        return new JLabel(e.getMessage());
      }
    }
    if (!keyManager.isBothKeystoresExist()) {
      return new OneTimePwdEditor(userProfile).getContentPane();
    }
    return new JLabel("The certificates of " + userProfile.getName() + " are installed.");
  }

  /**
   * Any of the four transaction ids, initial or reissue, for signature or cipher, counts as
   * pending.
   */
  private static boolean isPending(GRAKeyManager keyManager) {
    return keyManager.isInitialTrxIdSignatureExist() || keyManager.isInitialTrxIdCipherExist()
        || keyManager.isReissueTrxIdSignatureExist() || keyManager.isReissueTrxIdCipherExist();
  }

  public void store(Properties config, String username) {
  }

  public void clear() {
    getUserInterface().removeAll();
  }

  public boolean hasChanged() {
    return false;
  }

  public String getUsernameWrapper(boolean wrapPasswordOnly) {
    return null;
  }

}
