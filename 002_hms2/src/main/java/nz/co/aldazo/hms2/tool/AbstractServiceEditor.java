/*
 * A base for Swing editors that install, uninstall, start and stop a service and keep a list of
 * users to log on automatically. The user interface is built lazily on first request: the panels
 * are created, laid out by the subclass, loaded and refreshed, and then a background thread calls
 * refreshStatus every two seconds. Button events reach checkCommonButtons, which sends each one to
 * the matching install, start, stop or logon action. The changed flag records edits to the logon
 * list until store writes every user profile. Messages and setting keys come from a string table
 * decoded once when the class loads.
 */
package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.Client;
import nz.co.aldazo.hms2.client.exceptions.ServiceException;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.OperationCancelledException;
import nz.co.aldazo.hms2.gui.GuiUtils;
import nz.co.aldazo.hms2.gui.panels.AutomaticUserLogonPanel;
import nz.co.aldazo.hms2.gui.panels.MessagingInstallUninstallPanel;
import nz.co.aldazo.hms2.gui.panels.OutputPanel;
import nz.co.aldazo.hms2.gui.panels.StartStopPanel;
import nz.co.aldazo.hms2.tool.helpers.ApplicationModeHelper;
import nz.co.aldazo.hms2.tool.helpers.ServiceModeHelper;
import nz.co.aldazo.hms2.tool.threads.RefreshStatusThread;
import nz.co.aldazo.hms2.tool.types.ControlPanelType;

public abstract class AbstractServiceEditor implements ActionListener, Editor, IRefreshStatus {
   protected javax.swing.JPanel userInterface;

   protected String mode;

   /**
    * Set from the logon panel after each add or remove, and cleared by store and clear.
    */
   protected boolean changed = false;

   protected StartStopPanel startStopPanel;

   protected MessagingInstallUninstallPanel installUninstallPanel;

   protected AutomaticUserLogonPanel automaticUserLogonPanel;

   protected OutputPanel outputPanel;

   private static final String[] strings;

   public abstract String getTitle();

   public abstract void load(Properties config, String mode);

   /**
    * Built on first call and then reused, so the panel fields stay null until a caller asks for
    * the interface.
    */
   public JComponent getUserInterface() {
      if (this.userInterface == null) {
         buildUserInterface();
      }

      return this.userInterface;
   }

   /**
    * Returns null whatever the value of encoded.
    */
   public String getUsernameWrapper(boolean encoded) {
      return null;
   }

   /**
    * Install panel settings are written only if that panel reports a change. User profiles are
    * written only when the logon list was edited.
    */
   public void store(Properties config, String mode) {
      int[] decodeKey = GRASecurityTask.getDecodeKey();
      if (this.installUninstallPanel.hasChanged()) {
         this.installUninstallPanel.store(config);
      }

      if (this.changed) {
         UserProfile[] userProfiles = SystemProfile.getUserProfiles();
         UserProfile[] arr$ = userProfiles;
         int len$ = userProfiles.length;
         int i$ = 0;

         // With a null key every profile is stored in turn. With a non-null key the loop stops
         // after the first one.
         while (i$ < len$) {
            UserProfile userProfile = arr$[i$];
            storeUserProfile(userProfile);
            ++i$;
            if (decodeKey != null) {
               break;
            }
         }

         this.changed = false;
      }
   }

   /**
    * Does nothing before the interface is built, because the logon panel does not exist yet.
    */
   public void clear() {
      if (this.userInterface != null) {
         this.automaticUserLogonPanel.refresh();
         this.changed = false;
      }
   }

   public abstract boolean hasChanged();

   public abstract void actionPerformed(ActionEvent actionevent);

   public abstract void refreshStatus();

   protected abstract void silentStop();

   protected abstract boolean isServiceInstalled();

   protected abstract boolean isServiceStarted() throws ServiceException;

   protected abstract void layoutPanels();

   protected abstract void doInstall();

   protected abstract void doUninstall();

   protected abstract void doStart();

   protected abstract void doStop();

   /**
    * Must run before layoutPanels, which lays out these fields. The logon panel starts visible
    * only if the service is already installed, and the output panel stays hidden until
    * showExceptionInOutputPanel reveals it.
    */
   protected void createAllPanels() {
      this.startStopPanel = createStartStopPanel();
      this.installUninstallPanel = createInstallUninstallPanel();
      this.automaticUserLogonPanel = createAutomaticUserLogonPanel();
      this.outputPanel = createOutputPanel();
      this.automaticUserLogonPanel.setVisible(isServiceInstalled());
      this.outputPanel.setVisible(false);
   }

   /**
    * With a null key, only the first matching button's action runs. With a non-null key the later
    * checks are still tried, although only one button can be the event source.
    */
   protected void checkCommonButtons(Object object) {
      int[] decodeKey = GRASecurityTask.getDecodeKey();
      if (this.installUninstallPanel.wasInstallButtonPressed(object)) {
         doInstall();
         if (decodeKey == null) {
            return;
         }
      }

      if (this.installUninstallPanel.wasUninstallButtonPressed(object)) {
         doUninstall();
         if (decodeKey == null) {
            return;
         }
      }

      if (this.startStopPanel.wasStartButtonPressed(object)) {
         doStart();
         if (decodeKey == null) {
            return;
         }
      }

      if (this.startStopPanel.wasStopButtonPressed(object)) {
         doStop();
         if (decodeKey == null) {
            return;
         }
      }

      if (this.automaticUserLogonPanel.wasAddButtonPressed(object)) {
         addUserLogon();
         if (decodeKey == null) {
            return;
         }
      }

      if (this.automaticUserLogonPanel.wasRemoveButtonPressed(object)) {
         removeUserLogon();
      }
   }

   /**
    * Saves the mode's string under a profile setting and then persists the profile. Any exception
    * is printed and reported as false.
    */
   protected boolean modeServiceStore(Client.Mode mode) {
      try {
         SystemProfile.setProfileSetting(strings[2], mode.toString());
         SystemProfile.store();
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   protected void createStatusThread(String name, long refreshRateMs) {
      (new Thread(new RefreshStatusThread(this, refreshRateMs), name)).start();
   }

   /**
    * A weighty of 1.0 lets the empty panel take all spare vertical space, which pushes the earlier
    * rows to the top. The caller's constraints object is changed in place.
    */
   protected void addPaddingPanelToBottom(int paddingPanelPosition, GridBagConstraints gridBagConstraints) {
      gridBagConstraints.weighty = 1.0D;
      gridBagConstraints.gridy = paddingPanelPosition;
      this.userInterface.add(new javax.swing.JPanel(), gridBagConstraints);
   }

   /**
    * The border panel's BorderLayout is replaced, so its 5-pixel gaps have no effect here.
    */
   protected JPanel getDefaultGridBagLayoutPanel() {
      JPanel panel = createBorderPanel();
      panel.setLayout(new GridBagLayout());
      return panel;
   }

   protected String getCurrentUser() {
      return System.getProperty(strings[13]);
   }

   protected void showExceptionInOutputPanel(Exception e) {
      this.outputPanel.setText(e.getMessage());
      this.outputPanel.setVisible(true);
   }

   protected void setMouseCursorToWaitCursor() {
      GuiUtils.setCursor(GuiUtils.getCustomWaitCursor(), this.userInterface);
   }

   protected void setMouseCursorToDefault() {
      GuiUtils.setCursor(GuiUtils.getCustomDefaultCursor(), this.userInterface);
   }

   /**
    * Sets the panels from the service state. Installed and started gives started plus a disabled
    * install panel. Installed but stopped gives stopped plus installed. A ServiceException stops
    * the service quietly and marks a failed start. A service that is not installed is shown as
    * uninstalled with start and stop disabled.
    */
   protected void doRefresh() {
      int[] decodeKey = GRASecurityTask.getDecodeKey();
      statusUpdate: {
         if (isServiceInstalled()) {
            try {
               if (isServiceStarted()) {
                  this.startStopPanel.setStarted();
                  this.installUninstallPanel.setDisabled();
                  if (decodeKey == null) {
                     break statusUpdate;
                  }
               }

               this.startStopPanel.setStopped();
               this.installUninstallPanel.setInstalled();
               break statusUpdate;
            } catch (ServiceException e) {
               silentStop();
               this.startStopPanel.setFailedStart();
               this.outputPanel.appendText(e.getMessage());
               if (decodeKey == null) {
                  break statusUpdate;
               }
            }
         }

         this.installUninstallPanel.setUninstalled();
         this.startStopPanel.setDisabled();
      }

      // The logon panel is hidden when neither uninstall nor stop is enabled, which is the case
      // for an uninstalled service.
      if (!this.installUninstallPanel.isUninstallButtonEnabled() && !this.startStopPanel.isStopButtonEnabled()) {
         this.automaticUserLogonPanel.setVisible(false);
      } else {
         this.automaticUserLogonPanel.setVisible(true);
         if (decodeKey != null) {
            this.automaticUserLogonPanel.setVisible(false);
         }
      }

   }

   /**
    * With an empty logon list, an information dialog (type 1) is shown and false is returned.
    */
   protected boolean usersToLogon() {
      if (this.automaticUserLogonPanel.noUsersToBeLoggedOn()) {
         JOptionPane.showMessageDialog(this.userInterface, new String[]{strings[4], strings[8], strings[14], strings[11]}, this.getTitle(), 1);
         return false;
      } else {
         return true;
      }
   }

   /**
    * Offers two choices in a warning dialog. Choice 0 saves the advanced settings and returns. The
    * other choice, or closing the dialog (-1), throws OperationCancelledException to abort the
    * caller.
    */
   protected void saveChanges() throws OperationCancelledException {
      String title = strings[5];
      String[] message = new String[]{strings[10], strings[6]};
      int[] decodeKey = GRASecurityTask.getDecodeKey();
      Object[] options = new Object[]{strings[0], strings[12]};
      int n = JOptionPane.showOptionDialog(this.userInterface.getTopLevelAncestor(), message, title, -1, 2, null,
         options, options[0]);

      if (n == 0) {
         AdvancedOptions.getInstance().saveSettings();
         if (decodeKey == null) {
            return;
         }
      }

      throw new OperationCancelledException(strings[3]);
   }

   /**
    * If the check cannot communicate, the message is shown and the client is treated as running,
    * which blocks callers that need it stopped.
    */
   protected boolean isApplicationRunning() {
      ApplicationModeHelper modeHelper = new ApplicationModeHelper();

      try {
         return modeHelper.isZalnoRenClientRunning();
      } catch (CommunicationException e) {
         JOptionPane.showMessageDialog(this.userInterface, e.getMessage(), this.getTitle(), 1);
         return true;
      }
   }

   protected boolean isNTServiceMode() {
      ServiceModeHelper serviceModeHelper = new ServiceModeHelper();
      return serviceModeHelper.isRunningInServiceMode();
   }

   /**
    * Because of short-circuit evaluation, the running check and its dialog happen only when users
    * are listed.
    */
   protected boolean usersToLogonAndClientIsNotRunning() {
      return this.usersToLogon() && !this.isApplicationRunning();
   }

   /**
    * The order matters: the panels must exist before layout, and refreshStatus needs the laid-out
    * panels. The thread then refreshes every 2000 ms for as long as it runs.
    */
   private void buildUserInterface() {
      createAllPanels();
      layoutPanels();
      loadAndRefresh();
      createStatusThread(strings[7], 2000L);
   }

   private void loadAndRefresh() {
      this.automaticUserLogonPanel.loadUserPanel();
      this.refreshStatus();
   }

   private OutputPanel createOutputPanel() {
      OutputPanel panel = new OutputPanel(strings[9]);
      panel.setLineWrap(true);
      panel.setWrapStyleWord(true);
      return panel;
   }

   private javax.swing.JPanel createBorderPanel() {
      return new javax.swing.JPanel(new BorderLayout(5, 5));
   }

   private StartStopPanel createStartStopPanel() {
      StartStopPanel panel = new StartStopPanel(ControlPanelType.SERVICE);
      panel.setActionListener(this);
      return panel;
   }

   private MessagingInstallUninstallPanel createInstallUninstallPanel() {
      MessagingInstallUninstallPanel panel = new MessagingInstallUninstallPanel();
      panel.addAlwaysOnCheckBox();
      panel.setActionListener(this);
      return panel;
   }

   private AutomaticUserLogonPanel createAutomaticUserLogonPanel() {
      AutomaticUserLogonPanel panel = new AutomaticUserLogonPanel();
      panel.setActionListener(this);
      return panel;
   }

   /**
    * Copies the panel's own change flag, so a remove that undoes an add can set changed back to
    * false.
    */
   private void addUserLogon() {
      this.automaticUserLogonPanel.add();
      this.changed = this.automaticUserLogonPanel.isChanged();
   }

   private void removeUserLogon() {
      this.automaticUserLogonPanel.remove();
      this.changed = this.automaticUserLogonPanel.isChanged();
   }

   /**
    * A failing profile is logged only in debug mode and does not stop the other profiles from
    * being stored.
    */
   private void storeUserProfile(UserProfile userProfile) {
      try {
         userProfile.store();
      } catch (Exception e) {
         this.logDebug(strings[1] + userProfile.getName() + "", e);
      }

   }

   private void logDebug(String message, Exception e) {
      if (Debug.isDebugMode(this)) {
         Debug.debug(message, e);
      }

   }

   static {
      // Fills 15 slots, one for each decoded chunk across both blocks, and strings holds the
      // result.
      String[] decoded = new String[15];
      int count = 0;
      String data = "";
      int dataLength = data.length();
      int chunkLength = 31;
      int position = -1;
      int keyOffset = 3;
      boolean lastBlock = false;

      // Two encoded blocks of length-prefixed chunks; every character is XORed with
      // the block's offset and a seven-step cycle of values.
      while (true) {
         ++position;
         // The position is advanced past the length character first, so each chunk starts just
         // after its prefix.
         char[] chars = data.substring(position, position + chunkLength).toCharArray();
         int index = 0;

         do {
            int cycleValue;
            switch (index % 7) {
            case 0:
               cycleValue = 44;
               break;
            case 1:
               cycleValue = 4;
               break;
            case 2:
               cycleValue = 113;
               break;
            case 3:
               cycleValue = 45;
               break;
            case 4:
               cycleValue = 34;
               break;
            case 5:
               cycleValue = 97;
               break;
            default:
               cycleValue = 117;
               break;
            }

            // The key for each character is the block offset XORed with the cycle value. For
            // example, block offset 3 and cycle value 44 give 47.
            chars[index] = (char) (chars[index] ^ (keyOffset ^ cycleValue));
            ++index;
         } while (index < chars.length);

         decoded[count++] = new String(chars).intern();
         position += chunkLength;
         if (position < dataLength) {
            // The character after a chunk holds the length of the next chunk.
            chunkLength = data.charAt(position);
            continue;
         }

         if (lastBlock) {
            break;
         }

         // After the first block ends, the second block is decoded with its own first-chunk length
         // of 9 and offset 80. The loop then ends after that block.
         data = "";
         dataLength = data.length();
         chunkLength = 9;
         position = -1;
         keyOffset = 80;
         lastBlock = true;
      }

      strings = decoded;
   }
}
