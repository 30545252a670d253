package nz.co.aldazo.hms2.gui.panels;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;

import net.zalnoren.common.lang.StringUtils;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.client.ServiceManager;

public class ServiceLogonAccountPanel extends BasePanel {
    public static final String SERVICE_NAME = "";
    private static final long serialVersionUID = 2550092355939045696L;
    private static final String TITLE;
    private static final String USER_NAME_KEY;
    private static final String PASSWORD_KEY;

    private final JRadioButton systemAccountRadioButton;
    private final JRadioButton userAccountRadioButton;
    private final JCheckBox localCheckBox;
    private final DomainUsernamePasswordPanel domainUsernamePasswordPanel;
    private boolean changed;
    private static final String[] strings;

    // Builds the string table by XOR-decoding two length-prefixed blocks.
    static {
        String[] decoded = new String[18];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char partLength = '\u0002';
        int position = -1;
        int key = 62;
        boolean secondBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + partLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 98;
                        break;
                    case 1:
                        mask = 73;
                        break;
                    case 2:
                        mask = 100;
                        break;
                    case 3:
                        mask = 10;
                        break;
                    case 4:
                        mask = 66;
                        break;
                    case 5:
                        mask = 61;
                        break;
                    default:
                        mask = 103;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += partLength;
            if (position < dataLength) {
                partLength = data.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            partLength = '\u0010';
            position = -1;
            key = 12;
            secondBlock = true;
        }
        strings = decoded;
        TITLE = strings[7];
        PASSWORD_KEY = strings[8];
        USER_NAME_KEY = strings[14];
    }

    public ServiceLogonAccountPanel() {
        this.systemAccountRadioButton = new JRadioButton(strings[3]);
        this.userAccountRadioButton = new JRadioButton(strings[15]);
        this.localCheckBox = new JCheckBox(strings[10]);
        this.domainUsernamePasswordPanel = new DomainUsernamePasswordPanel();
        this.changed = false;
        this.useDefaultGridBagLayoutPanel();
        this.addTitledBorder(strings[13], this);
        this.createLayout();
    }

    public void disableAccountComponents() {
        this.enableComponents(false);
    }

    public void setActionListener(ActionListener actionListener) {
        this.systemAccountRadioButton.addActionListener(actionListener);
        this.userAccountRadioButton.addActionListener(actionListener);
        this.localCheckBox.addActionListener(actionListener);
    }

    public void enableAccountComponents() {
        if (this.useLocalSystemAccount()) {
            this.disableAccountComponents();
            this.systemAccountRadioButton.setEnabled(true);
            this.userAccountRadioButton.setEnabled(true);
            return;
        }
        this.enableComponents(true);
    }

    private void enableComponents(boolean enabled) {
        this.systemAccountRadioButton.setEnabled(enabled);
        this.userAccountRadioButton.setEnabled(enabled);
        this.localCheckBox.setEnabled(enabled);
        this.domainUsernamePasswordPanel.enableUsernamePassword(enabled);
        this.domainUsernamePasswordPanel.enableDomain(enabled);
        this.domainUsernamePasswordPanel.showDomain(!this.localCheckBox.isSelected());
    }

    public boolean useLocalSystemAccount() {
        return this.systemAccountRadioButton.isSelected();
    }

    public void clearDomainUsernamePasswordFields() {
        this.domainUsernamePasswordPanel.clearFields();
    }

    public char[] getPassword() {
        return this.domainUsernamePasswordPanel.getPassword();
    }

    public boolean wasPressed(Object object) {
        if (object == this.systemAccountRadioButton) {
            return true;
        }
        if (object == this.userAccountRadioButton) {
            return true;
        }
        return object == this.localCheckBox;
    }

    private void createLayout() {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(this.systemAccountRadioButton);
        buttonGroup.add(this.userAccountRadioButton);
        gridBagConstraints.insets = new Insets(5, 5, 0, 5);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.0;
        gridBagConstraints.anchor = 17;
        gridBagConstraints.gridy = 0;
        this.add(this.systemAccountRadioButton, gridBagConstraints);
        gridBagConstraints.insets = new Insets(0, 5, 5, 5);
        gridBagConstraints.gridy = 1;
        this.add(this.userAccountRadioButton, gridBagConstraints);
        gridBagConstraints.gridx = 1;
        gridBagConstraints.anchor = 13;
        this.add(this.localCheckBox, gridBagConstraints);
        gridBagConstraints.anchor = 17;
        gridBagConstraints.insets = new Insets(0, 25, 5, 5);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = 2;
        gridBagConstraints.gridwidth = 0;
        this.add(this.domainUsernamePasswordPanel, gridBagConstraints);
    }

    public void setInitialState() {
        this.systemAccountRadioButton.setSelected(true);
        if (ServiceManager.isServiceInstalled(strings[9])) {
            this.disableAccountComponents();
            return;
        }
        this.enableAccountComponents();
    }

    public void load() {
        this.doLoad(this.getProfileUsername(), this.getProfilePassword());
    }

    public void loadQuantum(Properties properties) {
        this.doLoad(properties.getProperty(strings[17]), properties.getProperty(strings[12]));
    }

    public void doLoad(String string, String string2) {
        if (!this.usernameAndPasswordAreValid(string, string2)) {
            return;
        }
        string = string.trim();
        if (string.startsWith(strings[0])) {
            this.localCheckBox.setSelected(true);
            string = string.length() == 2 ? "" : string.substring(2, string.length());
        } else {
            int n = string.lastIndexOf(92);
            if (n != -1 && n != 0) {
                this.localCheckBox.setSelected(false);
                String string3 = string.substring(0, n);
                this.domainUsernamePasswordPanel.setDomain(string3);
                string = n == string.length() ? "" : string.substring(n + 1, string.length());
            } else {
                this.localCheckBox.setSelected(true);
                string = n == 0 ? (string.length() == 1 ? "" : string.substring(1, string.length())) : string;
            }
        }
        this.domainUsernamePasswordPanel.setUsername(string);
        this.domainUsernamePasswordPanel.setPassword(string2);
        this.userAccountRadioButton.setSelected(true);
    }

    public boolean usernameAndPasswordAreValid(String string, String string2) {
        if (!StringUtils.isNotBlank(string)) {
            return false;
        }
        return StringUtils.isNotBlank(string2);
    }

    public String getUsername() throws IllegalArgumentException {
        String string = this.domainUsernamePasswordPanel.getUsername();
        if (this.domainUsernamePasswordPanel.fieldsEnabled()) {
            if (StringUtils.isBlank(string)) {
                this.domainUsernamePasswordPanel.setUsernameFieldFocused();
                throw new IllegalArgumentException(strings[11]);
            }
            if (!this.localCheckBox.isSelected()) {
                String string2 = this.domainUsernamePasswordPanel.getDomain();
                if (StringUtils.isBlank(string2)) {
                    this.domainUsernamePasswordPanel.setDomainFieldFocused();
                    throw new IllegalArgumentException(strings[5]);
                }
                string = string2.endsWith("") ? string2 + string : string2 + "" + string;
            } else if (!string.startsWith(strings[4])) {
                string = string.startsWith("") ? "" + string : strings[0] + string;
            }
        }
        return string;
    }

    public boolean hasChanged() throws IllegalArgumentException {
        if (this.changed) {
            return true;
        }
        if (this.userAccountRadioButton.isEnabled() && this.userAccountRadioButton.isSelected()) {
            this.updateUserAccountDetails(this.getUsername(), String.valueOf(this.getPassword()));
        } else if (this.systemAccountRadioButton.isEnabled() && this.systemAccountRadioButton.isSelected()) {
            this.removeUserAccountDetails();
        }
        return this.changed;
    }

    private void removeUserAccountDetails() {
        String string = this.getProfileUsername();
        String string2 = this.getProfilePassword();
        if (string == null || string2 == null) {
            return;
        }
        this.setProfileUsername("");
        this.setProfilePassword("");
        this.changed = true;
    }

    private void updateUserAccountDetails(String string, String string2) {
        String string3 = this.getProfileUsername();
        String string4 = this.getProfilePassword();
        if (StringUtils.equals(string3, string) && StringUtils.equals(string4, string2)) {
            return;
        }
        this.setProfileUsername(string);
        this.setProfilePassword(string2);
        this.changed = true;
    }

    private void setProfilePassword(String string) {
        SystemProfile.setProfileSetting(strings[1], string);
    }

    private void setProfileUsername(String string) {
        SystemProfile.setProfileSetting(strings[6], string);
    }

    private String getProfilePassword() {
        return SystemProfile.getProfileSetting(strings[16]);
    }

    private String getProfileUsername() {
        return SystemProfile.getProfileSetting(strings[2]);
    }
}
