package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import nz.co.aldazo.hms2.ProfileConstants;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.client.exceptions.ServiceException;

import org.apache.commons.lang.SystemUtils;

/**
* The advanced options: the tool holding the editors of the global
* settings (connection, operation mode and schedule, logs, security
* backup, keys and certificates and, on Mac OS X, the service). The
* editors load their settings from the system profile, and saving stores
* their changes back into it.
* @see Tool
* @see Editor
*/
public class AdvancedOptions implements Tool {

  /**
   * Created lazily under the class lock, so all callers share one set of editors and one panel.
   */
  private static AdvancedOptions instance;

  private Editor[] editors;
  private JPanel contentPanel;

  private AdvancedOptions() {
  }

  /**
  * @return the one instance of the advanced options
  */
  public static synchronized AdvancedOptions getInstance() {
    if (instance == null) {
      instance = new AdvancedOptions();
    }
    return instance;
  }

  public String getTitle() {
    return "Advanced Options";
  }

  public JMenu[] getMenus() {
    return new JMenu[0];
  }

  public JComponent getContentPane() {
    // The UI is built and loaded only on the first call. Later calls return the same panel without
    // reloading the profile.
    if (contentPanel == null) {
      buildUi();
      loadSettings();
    }
    return contentPanel;
  }

  public boolean hasChanged() {
    for (int i = 0; editors != null && i < editors.length; i++) {
      if (editors[i] != null && editors[i].hasChanged()) {
        return true;
      }
    }
    return false;
  }

  public Service[] getSupportedServices() {
    return new Service[] { Service.SAVE, Service.EXIT };
  }

  public boolean onServiceRequested(Service service) {
    if (service == Service.SAVE) {
      return saveSettings();
    } else if (service == Service.EXIT && hasChanged()) {
      // The panel exists here: hasChanged is only true once buildUi has filled the editors.
      int answer = JOptionPane.showConfirmDialog(contentPanel.getTopLevelAncestor(),
          "The advanced options have changed. Save the changes?", getTitle(), JOptionPane.YES_NO_CANCEL_OPTION);
      if (answer == JOptionPane.YES_OPTION) {
        return saveSettings();
      }
      // Yes returns the save result. No discards and allows the exit. Cancel or closing the dialog
      // returns false.
      return answer == JOptionPane.NO_OPTION;
    }
    return true;
  }

  /**
  * Stores the settings of the changed editors into the system profile and
  * stores the system profile.
  *
  * @return true if the settings were stored
  */
  public boolean saveSettings() {
    // All changed editors write into one Properties, so the profile is set and stored once.
    // Unchanged editors add nothing.
    Properties settings = new Properties();
    for (int i = 0; editors != null && i < editors.length; i++) {
      if (editors[i] != null && editors[i].hasChanged()) {
        editors[i].store(settings, null);
      }
    }
    try {
      SystemProfile.setProfileSettings(settings);
      SystemProfile.store();
      return true;
    } catch (Exception e) {
      // The panel may not exist if saving is called before the UI was built.
      JOptionPane.showMessageDialog(contentPanel == null ? null : contentPanel.getTopLevelAncestor(),
          "The settings could not be saved: " + e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
      return false;
    }
  }

  /**
  * Tells whether the settings are to be saved before the service starts.
  *
  * @return true if an editor has unsaved changes
  * @throws ServiceException not thrown here; declared for the service editors
  */
  public boolean isSaveOnStartEnabled() throws ServiceException {
    return hasChanged();
  }

  private void loadSettings() {
    Properties settings = SystemProfile.getProfileSettings(ProfileConstants.ALL_SETTINGS);
    // Only called right after buildUi, so editors is never null here.
    for (int i = 0; i < editors.length; i++) {
      if (editors[i] != null) {
        editors[i].load(settings, null);
      }
    }
  }

  private void buildUi() {
    contentPanel = new JPanel(new BorderLayout(5, 5));
    contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    JTabbedPane tabs = new JTabbedPane();
    Class<?>[] types = { ConnectionEditor.class, ScheduleEditor.class, LogEditor.class,
        SecurityBackupEditor.class, KeyAndCertificateEditor.class, MacServiceEditor.class };
    // the service editor controls the launchd service of Mac OS X
    editors = new Editor[SystemUtils.IS_OS_MAC_OSX ? types.length : types.length - 1];
    for (int i = 0; i < editors.length; i++) {
      try {
        // Index i must match both types[i] and the case order in createEditor.
        editors[i] = createEditor(i);
        tabs.addTab(editors[i].getTitle(), editors[i].getUserInterface());
      } catch (Throwable t) {
        // an editor that cannot be created is shown as such, and printed
        // (the debug log needs classes whose strings are hidden); the others stay usable
        editors[i] = null;
        Throwable root = t;
        // The root cause is reported as well, since wrappers can hide what actually failed.
        while (root.getCause() != null) {
          root = root.getCause();
        }
        String text = types[i].getSimpleName() + ": stopped opening: " + t + " (" + root + ")";
        System.out.println(text);
        tabs.addTab(types[i].getSimpleName(), new JLabel(text));
      }
    }
    contentPanel.add(tabs, BorderLayout.CENTER);
  }

  private Editor createEditor(int index) {
    switch (index) {
      case 0:
        return new ConnectionEditor();
      case 1:
        return new ScheduleEditor();
      case 2:
        return new LogEditor();
      case 3:
        return new SecurityBackupEditor();
      case 4:
        return new KeyAndCertificateEditor();
      default:
        return new MacServiceEditor();
    }
  }

}
