package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.ProfileEvent;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.SystemProfileEvent;
import nz.co.aldazo.hms2.SystemProfileListener;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.Client;
import nz.co.aldazo.hms2.client.MacServiceDetailsBashBuilder;
import nz.co.aldazo.hms2.client.ServiceDetails;
import nz.co.aldazo.hms2.client.WindowsServiceDetailsBuilder;
import nz.co.aldazo.hms2.client.exceptions.ServiceException;
import nz.co.aldazo.hms2.gui.dialogs.ContactHelpdeskDialog;
import nz.co.aldazo.hms2.gui.dialogs.HmsServiceStartedDialog;
import nz.co.aldazo.hms2.gui.dialogs.SwitchToServiceModeDialog;
import nz.co.aldazo.hms2.security.GRAKeyManager;
import nz.co.aldazo.hms2.tool.helpers.StartServiceMode;

import org.apache.commons.lang.SystemUtils;

// Modal dialog for logging user profiles on and off.
public class LogonUI {

    private static final int TIMEOUT_SECONDS = 60;

    private static final int MILLIS_PER_SECOND = 1000;

    public final String HMS_CLIENT_DIALOG_NAME;

    private LogonHandler logonHandler;

    private JDialog dialog;

    private JComboBox profileComboBox;

    private JPasswordField passwordField;

    private JLabel passwordLabel;

    private JCheckBox autoStartCheckBox;

    private JLabel timerLabel;

    private JButton logonButton;

    private JButton logoffButton;

    private JButton cancelButton;

    private JPanel profilePanel;

    private ActionListener actionListener;

    private boolean timerEnabled;

    public LogonUI(JFrame parent, LogonHandler logonHandler) {
        this.HMS_CLIENT_DIALOG_NAME = STRINGS[13];
        Parameters.checkNullPointer(parent, JFrame.class, STRINGS[10]);
        Parameters.checkNullPointer(logonHandler, LogonHandler.class, STRINGS[23]);
        this.logonHandler = logonHandler;
        createDialog(parent);
        this.timerEnabled = true;
    }

    public LogonUI(JDialog parent, LogonHandler logonHandler) {
        this.HMS_CLIENT_DIALOG_NAME = STRINGS[22];
        Parameters.checkNullPointer(parent, JDialog.class, STRINGS[7]);
        Parameters.checkNullPointer(logonHandler, LogonHandler.class, STRINGS[6]);
        this.logonHandler = logonHandler;
        createDialog(parent);
        this.timerEnabled = true;
    }

    private void createDialog(Window parent) {
        if (parent instanceof JFrame) {
            this.dialog = new JDialog((Frame) parent, STRINGS[19], true);
        } else {
            this.dialog = new JDialog((Dialog) parent, STRINGS[26], true);
        }
        JPanel content = new JPanel(new BorderLayout(5, 5));
        this.dialog.setContentPane(content);
        content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        LogonWindowListener logonWindowListener = new LogonWindowListener();
        this.dialog.addWindowListener(logonWindowListener);
        this.dialog.addComponentListener(logonWindowListener);
        this.actionListener = new LogonActionListener();
        content.add(createLoginPanel(), STRINGS[4]);
        content.add(createButtonPanel(), STRINGS[8]);
        SystemProfile.addSystemProfileListener(new SystemProfileListener() {
            private static final String[] LISTENER_STRINGS;

            // Decodes the obfuscated string table.
            static {
                String[] strings = new String[2];
                int count = 0;
                String data = "";
                int dataLength = "".length();
                char partLength = '\u0006';
                int index = -1;
                while (true) {
                    index++;
                    char[] chars = data.substring(index, index + partLength).toCharArray();
                    int position = 0;
                    do {
                        int mask;
                        switch (position % 7) {
                            case 0:
                                mask = 86;
                                break;
                            case 1:
                                mask = 14;
                                break;
                            case 2:
                                mask = 26;
                                break;
                            case 3:
                                mask = 56;
                                break;
                            case 4:
                                mask = 46;
                                break;
                            case 5:
                                mask = 3;
                                break;
                            default:
                                mask = 57;
                                break;
                        }
                        chars[position] = (char) (chars[position] ^ (1 ^ mask));
                        position++;
                    } while (position < chars.length);
                    strings[count++] = new String(chars).intern();
                    if ((index += partLength) < dataLength) {
                        partLength = data.charAt(index);
                        continue;
                    }
                    break;
                }
                LISTENER_STRINGS = strings;
            }

            public void onProfileChanged(ProfileEvent event) {
                if (profilePanel != null) {
                    profilePanel.remove(profileComboBox);
                    profileComboBox = new JComboBox(SystemProfile.getUserProfiles());
                    profileComboBox.setNextFocusableComponent(passwordLabel);
                    profilePanel.add(profileComboBox, LISTENER_STRINGS[1]);
                    profileComboBox.addActionListener(actionListener);
                    profilePanel.validate();
                }
            }

            public void onUserProfileAdded(SystemProfileEvent event) {
                if (profilePanel != null) {
                    profilePanel.remove(profileComboBox);
                    profileComboBox = new JComboBox(SystemProfile.getUserProfiles());
                    profileComboBox.setNextFocusableComponent(passwordLabel);
                    profilePanel.add(profileComboBox, LISTENER_STRINGS[1]);
                    profileComboBox.addActionListener(actionListener);
                    profilePanel.validate();
                }
            }

            public void onUserProfileRemoved(SystemProfileEvent event) {
                if (profilePanel != null) {
                    profilePanel.remove(profileComboBox);
                    profileComboBox = new JComboBox(SystemProfile.getUserProfiles());
                    profileComboBox.setNextFocusableComponent(passwordLabel);
                    profilePanel.add(profileComboBox, LISTENER_STRINGS[0]);
                    profileComboBox.addActionListener(actionListener);
                    profilePanel.validate();
                }
            }
        });
    }

    // Builds the rows for profile, password, spacing, auto-start and timer.
    private JPanel createLoginPanel() {
        JPanel panel = new JPanel(new GridLayout(5, 1, 5, 5));
        JLabel userNameLabel = new JLabel(STRINGS[0]);
        this.passwordLabel = new JLabel(STRINGS[5]);
        Dimension labelSize = userNameLabel.getPreferredSize();
        Dimension passwordLabelSize = this.passwordLabel.getPreferredSize();
        if (labelSize.width > passwordLabelSize.width) {
            this.passwordLabel.setPreferredSize(labelSize);
        } else {
            userNameLabel.setPreferredSize(passwordLabelSize);
        }
        this.profileComboBox = new JComboBox(SystemProfile.getUserProfiles());
        this.profileComboBox.setNextFocusableComponent(this.passwordLabel);
        this.passwordField = new JPasswordField();
        this.timerLabel = new JLabel(STRINGS[9]);
        this.profilePanel = new JPanel(new BorderLayout(5, 5));
        this.profilePanel.add(userNameLabel, STRINGS[18]);
        this.profilePanel.add(this.profileComboBox, STRINGS[14]);
        panel.add(this.profilePanel);
        JPanel passwordPanel = new JPanel(new BorderLayout(5, 5));
        passwordPanel.add(this.passwordLabel, STRINGS[25]);
        passwordPanel.add(this.passwordField, STRINGS[14]);
        panel.add(passwordPanel);
        JPanel spacingPanel = new JPanel(new GridLayout(1, 1));
        spacingPanel.add(new JLabel(STRINGS[21]));
        panel.add(spacingPanel);
        this.autoStartCheckBox = new JCheckBox(STRINGS[16], false);
        panel.add(this.autoStartCheckBox);
        JPanel timerPanel = new JPanel(new GridLayout(1, 1));
        timerPanel.add(this.timerLabel);
        panel.add(timerPanel);
        this.profileComboBox.addActionListener(this.actionListener);
        this.passwordField.addActionListener(this.actionListener);
        return panel;
    }

    // Logon, logoff and cancel buttons.
    private JPanel createButtonPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        this.logonButton = new JButton(STRINGS[1]);
        this.logonButton.setMnemonic('n');
        this.logonButton.addActionListener(this.actionListener);
        panel.add(this.logonButton);
        this.logoffButton = new JButton(STRINGS[27]);
        this.logoffButton.setMnemonic('f');
        this.logoffButton.addActionListener(this.actionListener);
        panel.add(this.logoffButton);
        this.cancelButton = new JButton(STRINGS[3]);
        this.cancelButton.setMnemonic('c');
        this.cancelButton.addActionListener(this.actionListener);
        panel.add(this.cancelButton);
        return panel;
    }

    public void setTimerEnabled(boolean timerEnabled) {
        this.timerEnabled = timerEnabled;
    }

    public boolean isTimerEnabled() {
        return timerEnabled;
    }

    public boolean isAutoStartUpSelected() throws nz.co.aldazo.hms2.exception.UnsupportedOperationException {
        if (autoStartCheckBox == null) {
            throw new nz.co.aldazo.hms2.exception.UnsupportedOperationException(STRINGS[24]);
        }
        return autoStartCheckBox.isSelected();
    }

    // Reloads the profiles and shows the dialog, with the countdown timer if enabled.
    public void logon(boolean centreOnOwner) {
        UserProfile[] profiles = SystemProfile.getUserProfiles();
        DefaultComboBoxModel model = new DefaultComboBoxModel(profiles);
        profileComboBox.setModel(model);
        passwordField.setText("");
        centerDialog();
        UserProfile currentUser = (UserProfile) profileComboBox.getSelectedItem();
        if (null != currentUser) {
            autoStartCheckBox.setSelected(isUnattendedAutoStart(currentUser) || Environment.isMacOs());
            boolean isRunningAsNtService = SystemProfile.getProfileSetting(STRINGS[11]).equals(Client.Mode.NT_SERVICE.toString());
            boolean allowAutoStartCheckBox = Environment.isWindowsNTPlus() && !isRunningAsNtService;
            if(currentUser.isActive()) {
                dialog.setTitle(STRINGS[17] +
                        currentUser.getName());
                passwordLabel.setEnabled(false);
                passwordField.setEditable(false);
                passwordField.setEnabled(false);
                logonButton.setEnabled(false);
                logoffButton.setEnabled(true);
                autoStartCheckBox.setEnabled(false);
                logoffButton.requestFocus();
            } else {
                dialog.setTitle(STRINGS[15] +
                        currentUser.getName());
                passwordField.setText("");
                passwordLabel.setEnabled(true);
                passwordField.setEditable(true);
                passwordField.setEnabled(true);
                logonButton.setEnabled(true);
                logoffButton.setEnabled(false);
                autoStartCheckBox.setEnabled(allowAutoStartCheckBox);
                logonButton.requestFocus();
            }
        }
        if(timerEnabled) {
            timerLabel.setVisible(true);
            Timer timer = new Timer();
            timer.startTimer();
            if(centreOnOwner) {
                dialog.setLocationRelativeTo(dialog.getOwner());
            }
            dialog.setVisible(true);
            timer.stopTimer();
        } else {
            timerLabel.setVisible(false);
            if(centreOnOwner) {
                dialog.setLocationRelativeTo(dialog.getOwner());
            }
            dialog.setVisible(true);
        }
    }

    private boolean shouldAutoStart(UserProfile userProfile) {
        return isUnattendedAutoStart(userProfile) || Environment.isMacOs();
    }

    private boolean isUnattendedAutoStart(UserProfile userProfile) {
        return STRINGS[2].equalsIgnoreCase(userProfile.getProfileSetting(STRINGS[20])) && Client.Mode.UNATTENDED_AUTO_STARTUP.toString().equalsIgnoreCase(SystemProfile.getProfileSetting(STRINGS[12]));
    }

    private void centerDialog() {
        this.dialog.pack();
        Dimension size = this.dialog.getPreferredSize();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int screenWidth = screenSize.width;
        int screenHeight = screenSize.height;
        int x = (screenWidth - size.width) / 2;
        int y = (screenHeight - size.height) / 2;
        this.dialog.setBounds(x, y, size.width, size.height);
    }

    private void handlePendingKeys(UserProfile userProfile, GRAKeyManager graKeyManager) {
        passwordField.setVisible(true);
        if(graKeyManager.initialPendingBothTypesExist() || graKeyManager.reissuePendingBothTypeExist()) {
            showPendingKeyUi(userProfile);
        } else {
            runOneTimePassword(userProfile);
        }
    }

    private class LogonActionListener implements ActionListener {

        private static final String[] ACTION_STRINGS;

        // Decodes the obfuscated string table.
        static {
            String[] strings = new String[7];
            int count = 0;
            String data = "";
            int dataLength = "".length();
            char partLength = '\u0007';
            int index = -1;
            int key = 19;
            boolean secondData = false;
            while (true) {
                index++;
                char[] chars = data.substring(index, index + partLength).toCharArray();
                int position = 0;
                do {
                    int mask;
                    switch (position % 7) {
                        case 0:
                            mask = 121;
                            break;
                        case 1:
                            mask = 18;
                            break;
                        case 2:
                            mask = 66;
                            break;
                        case 3:
                            mask = 73;
                            break;
                        case 4:
                            mask = 8;
                            break;
                        case 5:
                            mask = 29;
                            break;
                        default:
                            mask = 79;
                            break;
                    }
                    chars[position] = (char) (chars[position] ^ (key ^ mask));
                    position++;
                } while (position < chars.length);
                strings[count++] = new String(chars).intern();
                if ((index += partLength) < dataLength) {
                    partLength = data.charAt(index);
                    continue;
                }
                if (secondData) {
                    break;
                }
                secondData = true;
                data = "";
                dataLength = "".length();
                partLength = 'a';
                index = -1;
                key = 115;
            }
            ACTION_STRINGS = strings;
        }

        public void actionPerformed(ActionEvent e) {
            UserProfile userProfile = (UserProfile) profileComboBox.getSelectedItem();
            String password = new String(passwordField.getPassword());
            if(null == userProfile) return;
            Object source = e.getSource();
            if(source == profileComboBox) {
                passwordField.setText("");
                autoStartCheckBox.setSelected(shouldAutoStart(userProfile));
                boolean runningAsNtService = SystemProfile.getProfileSetting(ACTION_STRINGS[1]).equals(Client.Mode.NT_SERVICE.toString());
                boolean allowAutoStartCheckbox = Environment.isWindowsNTPlus() && !runningAsNtService;
                if(!userProfile.getGRAKeyManager().isBothKeystoresExist()) {
                    handlePendingKeys(userProfile, userProfile.getGRAKeyManager());
                } else {
                    passwordField.setVisible(true);
                }
                if(userProfile.isActive()) {
                    dialog.setTitle(ACTION_STRINGS[3] +
                            userProfile.getName());
                    passwordLabel.setEnabled(false);
                    passwordField.setEditable(false);
                    passwordField.setEnabled(false);
                    logonButton.setEnabled(false);
                    logoffButton.setEnabled(true);
                    autoStartCheckBox.setEnabled(false);
                    logoffButton.requestFocus();
                } else {
                    dialog.setTitle(ACTION_STRINGS[0] +
                            userProfile.getName());
                    passwordLabel.setEnabled(true);
                    passwordField.setEditable(true);
                    passwordField.setEnabled(true);
                    logonButton.setEnabled(true);
                    logoffButton.setEnabled(false);
                    autoStartCheckBox.setEnabled(allowAutoStartCheckbox);
                    passwordField.requestFocus();
                }
            }
            if(source == passwordField) {
                logonButton.doClick();
            }
            if(source == logonButton) {
                if(!(userProfile.getGRAKeyManager().isBothKeystoresExist())) {
                    handlePendingKeys(userProfile, userProfile.getGRAKeyManager());
                    return;
                }
                if(logonHandler.handleLogon(userProfile, password)) {
                    dialog.setVisible(false);
                    GRAKeyManager graKeyManager = userProfile.getGRAKeyManager();
                    if((graKeyManager.isInitialCipherExist()) || (graKeyManager.isInitialSignatureExist())) {
                        graKeyManager.initialPendingListener();
                    } else if((graKeyManager.isReissueCipherExist()) || (graKeyManager.isReissueSignatureExist())) {
                        graKeyManager.reissuePendingListener();
                    }
                    if(hasHmsDialogAncestor()) {
                        askSwitchToServiceMode(userProfile, password);
                    }
                } else {
                    passwordField.setVisible(true);
                    passwordField.requestFocus();
                }
            }
            if(source == logoffButton) {
                if(logonHandler.handleLogoff(userProfile)) {
                    dialog.setVisible(false);
                } else logoffButton.requestFocus();
            }
            if(source == cancelButton) {
                dialog.setVisible(false);
            }
        }

        private void askSwitchToServiceMode(UserProfile userProfile, String password) {
            SwitchToServiceModeDialog switchDlg = new SwitchToServiceModeDialog(dialog);
            int option = switchDlg.askUserToSwitch();

            if (option == JOptionPane.YES_OPTION) {
                switchToServiceMode(userProfile, password, dialog);
            }
        }

        private boolean hasHmsDialogAncestor() {
            Container ancestor = dialog;
            while(ancestor != null) {
                if (ancestor.getName().equals(ACTION_STRINGS[6])) {
                    return true;
                }
                ancestor = ancestor.getParent();
            }
            return false;
        }

        private void switchToServiceMode(UserProfile userProfile, String password, JDialog dialog) {
            IServiceAdmin serviceAdmin = createServiceAdmin();

            StartServiceMode ssm = new StartServiceMode(serviceAdmin, userProfile, password);
            try {
                ssm.doSwitch();
                StartServiceMode.Status status = ssm.getStatus();
                if (status.equals(StartServiceMode.Status.MULTIPLE_EDIS)) {
                    showMultipleEdisHelpdesk();
                }
                else if (status.equals(StartServiceMode.Status.SERVICE_STARTED)) {
                    new HmsServiceStartedDialog(dialog).showDialog();
                    System.exit(0);
                }

            }
            catch (ServiceException ex) {
                logServiceError(dialog, ex);
            }
        }

        private void logServiceError(JDialog dialog, ServiceException ex) {
            Debug.debug(ACTION_STRINGS[4] + ex.getMessage());
            ContactHelpdeskDialog dialog2 = new ContactHelpdeskDialog(dialog);
            dialog2.showDialogWithMessage(ACTION_STRINGS[2]);
        }

        private void showMultipleEdisHelpdesk() {
            ContactHelpdeskDialog dialog2 = new ContactHelpdeskDialog(dialog);
            dialog2.showDialogWithMessage(ACTION_STRINGS[5]);
        }

        private IServiceAdmin createServiceAdmin() {
            if (SystemUtils.IS_OS_WINDOWS) {
                ServiceDetails serviceDetails = WindowsServiceDetailsBuilder.getHmsServiceDetails();
                return new WindowsServiceAdmin(serviceDetails);
            }
            else {
                ServiceDetails serviceDetails = MacServiceDetailsBashBuilder.getHmsServiceDetails();
                return new MacServiceAdmin(serviceDetails);
            }
        }

    }

    private class LogonWindowListener extends WindowAdapter implements ComponentListener {

        public void windowOpened(WindowEvent e) {
            UserProfile userProfile = (UserProfile) profileComboBox.getSelectedItem();
            if(null != userProfile) {
                if(userProfile.isActive()) {
                    logoffButton.requestFocusInWindow();
                }
                else {
                    passwordField.requestFocus();
                    passwordField.selectAll();
                }
            }
        }

        public void windowActivated(WindowEvent e) {
            UserProfile userProfile = (UserProfile) profileComboBox.getSelectedItem();
            if(null != userProfile) {
                if(userProfile.isActive()) {
                    logoffButton.requestFocusInWindow();
                }
                else {
                    passwordField.requestFocus();
                    passwordField.selectAll();
                }
            }
        }

        @Override
        public void componentResized(ComponentEvent e) {
            if(!dialog.getSize().equals(dialog.getPreferredSize())) {
                dialog.setSize(dialog.getPreferredSize());
            }
        }

        @Override
        public void componentMoved(ComponentEvent e) {

        }

        @Override
        public void componentShown(ComponentEvent e) {

        }

        @Override
        public void componentHidden(ComponentEvent e) {

        }
    }

    private class Timer extends Thread {

        private boolean running;

        private static final String[] TIMER_STRINGS;

        // Decodes the obfuscated string table.
        static {
            String[] strings = new String[4];
            int count = 0;
            String data = "";
            int dataLength = "".length();
            char partLength = '.';
            int index = -1;
            int key = 33;
            boolean secondData = false;
            while (true) {
                index++;
                char[] chars = data.substring(index, index + partLength).toCharArray();
                int position = 0;
                do {
                    int mask;
                    switch (position % 7) {
                        case 0:
                            mask = 35;
                            break;
                        case 1:
                            mask = 69;
                            break;
                        case 2:
                            mask = 117;
                            break;
                        case 3:
                            mask = 14;
                            break;
                        case 4:
                            mask = 118;
                            break;
                        case 5:
                            mask = 87;
                            break;
                        default:
                            mask = 117;
                            break;
                    }
                    chars[position] = (char) (chars[position] ^ (key ^ mask));
                    position++;
                } while (position < chars.length);
                strings[count++] = new String(chars).intern();
                if ((index += partLength) < dataLength) {
                    partLength = data.charAt(index);
                    continue;
                }
                if (secondData) {
                    break;
                }
                secondData = true;
                data = "";
                dataLength = "".length();
                partLength = '\u0010';
                index = -1;
                key = 22;
            }
            TIMER_STRINGS = strings;
        }

        public void start() {
            startTimer();
        }

        public synchronized void startTimer() {
            if(running) return;
            running = true;
            super.start();
        }

        public synchronized void stopTimer() {
                if(!running) return;
                try {
                    running = false;
                    this.interrupt();
                } catch(Exception e) {
                    if(Debug.isDebugMode(LogonUI.class)) {
                        Debug.debug(TIMER_STRINGS[0], e);
                    }
                }
        }

        // Counts down once per second and hides the dialog when the time runs out.
        public void run() {
            int secondsRemaining = TIMEOUT_SECONDS;
            do {
                if(secondsRemaining < 0) break;
                if(!running) break;
                timerLabel.setText(TIMER_STRINGS[2] + secondsRemaining
                        + (secondsRemaining == 1 ? TIMER_STRINGS[3] : TIMER_STRINGS[1]));
                try {
                    sleep(MILLIS_PER_SECOND);
                } catch(InterruptedException e) {
                    // ignore
                }
                secondsRemaining--;
            } while (true);
            if (running) {
                handleTimeout();
            }
        }

        public void handleTimeout() {
            dialog.setVisible(false);
        }

    }

    private void runOneTimePassword(final UserProfile userProfile)
    {
        final OneTimePwdApplication otpApplication = new OneTimePwdApplication(userProfile, dialog.getParent());
        otpApplication.setIsStandardClient(true);
        (new Thread() {
            public void run()
            {
                // Poll until the one-time password task finishes.
                while(!otpApplication.hasTaskCompleted() && !otpApplication.hasTaskFailed())
                {
                    try
                    {
                        sleep(300L);
                    }
                    catch(Exception e)
                    {
                        // keep polling
                    }
                }
                if(!otpApplication.hasTaskCompleted())
                    return;
                if(otpApplication.hasTaskFailed())
                    return;
                if(logonHandler.handleLogon(userProfile, new String(userProfile.getPassphrase())))
                {
                    dialog.setVisible(false);
                    passwordField.setVisible(true);
                    passwordField.setEditable(true);
                    passwordField.setEnabled(true);
                } else
                {
                    passwordField.setVisible(false);
                }
            }
        }).start();
    }

    private void showPendingKeyUi(UserProfile userProfile)
    {
        if((userProfile.getGRAKeyManager().isInitialCipherExist()) || (userProfile.getGRAKeyManager().isInitialSignatureExist()))
        {
            PendingUIApplication pendingUiApplication = new PendingUIApplication(userProfile, dialog.getParent());
            pendingUiApplication.setIsStandardClient(true);
        }
        else
        if((userProfile.getGRAKeyManager().isReissueCipherExist()) || (userProfile.getGRAKeyManager().isReissueSignatureExist()))
            userProfile.getGRAKeyManager().reissuePendingListener();
    }

    private static final String[] STRINGS;

    // Decodes the obfuscated string table.
    static
    {
        String[] strings = new String[28];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char partLength = '\u0011';
        int index = -1;
        int key = 102;
        boolean secondData = false;
        while (true) {
            index++;
            char[] chars = data.substring(index, index + partLength).toCharArray();
            int position = 0;
            do {
                int mask;
                switch (position % 7) {
                    case 0:
                        mask = 60;
                        break;
                    case 1:
                        mask = 18;
                        break;
                    case 2:
                        mask = 71;
                        break;
                    case 3:
                        mask = 96;
                        break;
                    case 4:
                        mask = 43;
                        break;
                    case 5:
                        mask = 87;
                        break;
                    default:
                        mask = 119;
                        break;
                }
                chars[position] = (char) (chars[position] ^ (key ^ mask));
                position++;
            } while (position < chars.length);
            strings[count++] = new String(chars).intern();
            if ((index += partLength) < dataLength) {
                partLength = data.charAt(index);
                continue;
            }
            if (secondData) {
                break;
            }
            secondData = true;
            data = "";
            dataLength = "".length();
            partLength = '\f';
            index = -1;
            key = 6;
        }
        STRINGS = strings;
    }
}
