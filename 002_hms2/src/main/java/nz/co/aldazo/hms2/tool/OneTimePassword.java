package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;

import nz.co.aldazo.hms2.ApplicationDefaults;
import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.Scheduler;

/**
 * Allows a user name and a one time password to be entered, a connection
 * password to be created and provision to be made to perform an OTP request
 * run at a later date.
 */
public abstract class OneTimePassword implements GraBase, ActionListener
{
    /** Message mode. */
    private String mode;

    /** Application title. */
    static protected final String TITLE;

    /** Activation button title. */
    static protected final String PROCEED;

    /** Close action button title. */
    static protected final String CLOSE;

    /** Parent window for message dialogs. */
    protected Window container;

    /** Content pane. */
    protected JPanel contentPane;

    /** Connection configuration panel.   */
    protected JPanel keystorePane;

    /** One time password panel.  */
    protected JPanel otpPane;

    /** User mail box name.  */
    protected JTextField ediTextField;

    /** One time password.  */
    protected JPasswordField oneTimePasswordTextField;

    /** New connection password/passphrase text field entry.  */
    protected JPasswordField enterConnPwdTextField;

    /** Connection password confirmation.  */
    protected JPasswordField confirmConnPwdTextField;

    /** Status indication and action button.   */
    protected JButton activateButton;

    /** Used if Standard Client Init Mode. */
    private boolean standardClient;

    /** Mailbox name as entered. */
    protected String edi;

    /** One time password as entered. */
    protected char[] oneTimePassword;

    /** Access password to newly generated keystore. */
    protected char[] passphrase;

    /** Security task for the one time password. */
    protected GRASecurityTaskOTP task;

    protected Timer timer;

    /** If it exists populate Edi tab. */
    protected UserProfile userProfile;

    /**
     * Remember how we were called.
     *
     * @param mode The mode.
     */
    protected void setMode(String mode)
    {
        this.mode = mode;
    }

    /**
     * Get the mode this was called with.
     *
     * @return The mode.
     */
    protected String getMode()
    {
        return mode;
    }

    /**
     * Set true if it is running as for the Standard Client.
     * @param standardClient Run as the Standard Client?
     */
    protected void setIsStandardClient(boolean standardClient)
    {
        this.standardClient = standardClient;
    }
    
    /**
     * True if it is running as for the Standard Client.
     * @return Run as the Standard Client?
     */
    protected boolean isStandardClient()
    {
        return standardClient;
    }
    
    /**
     * GraBase method returns name of tabbed panel.
     *
     * @return This tab's name.
     */
    @Override
    public String getTitle()
    {
        return strings[29];
    }

    /**
     * @param userProfile the userProfile to set
     */
    protected void setUserProfile(UserProfile userProfile)
    {
        this.userProfile = userProfile;
    }

    @Override
    public JPanel getContentPane()
    {
        if (null == contentPane)
            return null;

        contentPane.repaint();
        return contentPane;
    }

    /**
     * One time password panel.
     *
     * @return The one time password panel.
     */
    public JPanel getOtpPane()
    {
        otpPane.repaint();
        return otpPane;
    }

    /**
     * Build user interface.
     */
    protected void buildUserInterface()
    {
        Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        contentPane = new JPanel(new BorderLayout(5, 5));
        contentPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.
                createTitledBorder(strings[17]), emptyBorder));

        keystorePane = new JPanel(new BorderLayout(5, 5));
        otpPane = new JPanel(new BorderLayout(5, 5));

        contentPane.add(otpPane, strings[15]);
        contentPane.add(keystorePane, strings[45]);

        buildOtpPane();
        buildKeystorePane();

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        activateButton = new JButton(PROCEED);
        activateButton.setMnemonic('p');
        activateButton.addActionListener(this);
        buttonPanel.add(activateButton);
        contentPane.add(buttonPanel, strings[36]);
                                                                      
        // Nothing to activate when both keystores already exist.
        if (null != userProfile && userProfile.getGRAKeyManager().isBothKeystoresExist())
            activateButton.setEnabled(false);

        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                if (userProfile == null) {
                    ediTextField.setText("");
                    ediTextField.requestFocus();
                    return;
                }

                ediTextField.setText(DotNetNaming.fromDotNetName(
                        userProfile.getMessaging().getMailbox()));
                oneTimePasswordTextField.requestFocus();
            }
        });

        componentsInit();
    }

    /**
     * Build One Time Password tab.
     */
    protected void buildOtpPane()
    {
        Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        otpPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.
                createTitledBorder(strings[21]), emptyBorder));

        JPanel centerPane = new JPanel(new GridLayout(1, 1, 5, 5));

        JPanel northPane = new JPanel(new BorderLayout(5, 5));
        northPane.add(new JLabel(strings[3]), strings[7]);
        centerPane.add(northPane);
        otpPane.add(centerPane, strings[15]);

        JPanel otpPanel = new JPanel(new BorderLayout(5, 5));
        otpPane.add(otpPanel, strings[45]);

        JPanel labelsPanel = new JPanel(new GridLayout(2, 1, 5, 5));
        otpPanel.add(labelsPanel, strings[7]);
        labelsPanel.add(new JLabel(strings[42]));
        labelsPanel.add(new JLabel(strings[14]));

        JPanel textFieldsPanel = new JPanel(new GridLayout(2, 1, 5, 5));
        otpPanel.add(textFieldsPanel, strings[45]);
        ediTextField = new JTextField(18);
        textFieldsPanel.add(ediTextField);
        ediTextField.addActionListener(this);

        oneTimePasswordTextField = new JPasswordField(18);
        textFieldsPanel.add(oneTimePasswordTextField);
        oneTimePasswordTextField.addActionListener(this);
    }

    /**
     * Build keystore tab.
     */
    protected void buildKeystorePane()
    {
        Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        keystorePane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.
                createTitledBorder(strings[19]), emptyBorder));

        JPanel centerPane = new JPanel(new GridLayout(1, 1, 5, 5));

        JPanel northPane = new JPanel(new GridLayout(3, 1, 5, 5));
        JLabel labelLabel = new JLabel(strings[2]);
        JLabel instruction = new JLabel(strings[32]);
        northPane.add(labelLabel, strings[24]);
        northPane.add(instruction, strings[7]);
        centerPane.add(northPane);
        keystorePane.add(centerPane, strings[30]);

        JPanel labelsPanel = new JPanel(new BorderLayout(5, 5));
        keystorePane.add(labelsPanel, strings[0]);

        JPanel labelsPanel2 = new JPanel(new GridLayout(2, 1, 5, 5));
        labelsPanel.add(labelsPanel2, strings[7]);
        labelsPanel2.add(new JLabel(strings[1]));
        int[] decoder = GRASecurityTask.getDecodeKey();
        labelsPanel2.add(new JLabel(strings[5]));

        JPanel pwsPanel = new JPanel(new GridLayout(2, 1, 5, 5));
        labelsPanel.add(pwsPanel, strings[45]);
        enterConnPwdTextField = new JPasswordField(18);
        pwsPanel.add(enterConnPwdTextField);
        enterConnPwdTextField.addActionListener(this);
        confirmConnPwdTextField = new JPasswordField(18);
        pwsPanel.add(confirmConnPwdTextField);
        confirmConnPwdTextField.addActionListener(this);

        JPanel errorPanel = new JPanel(new GridLayout(4, 1, 5, 5));
        JLabel keyLabel = new JLabel(strings[18]);
        JLabel vbKeyLabel = new JLabel(strings[11]);
        keyLabel.setForeground(Color.RED);
        vbKeyLabel.setForeground(Color.RED);

        errorPanel.add(new JLabel(""));
        errorPanel.add(keyLabel);
        errorPanel.add(vbKeyLabel);

        labelsPanel.add(errorPanel, strings[12]);

        JPanel southPane = new JPanel(new BorderLayout(5, 5));
        keystorePane.add(southPane, strings[36]);
        // An initialised keystore gets a blank decode key.
        if (!GRAKeyEditor.isUninitialised())
            GRASecurityTask.setDecodeKey(new int[3]);
    }

    /**
     * Implement ActionListener. Enter key and the mouse-click do the same, call
     * with details.
     *
     * @param e The action event instance.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        int[] decoder = GRASecurityTask.getDecodeKey();
        if (e.getSource() instanceof JTextField) {
            activateButton.doClick();
            return;
        }
        if (e.getSource() == activateButton) {
            String activateButtonLabel = activateButton.getText();
            if (!activateButtonLabel.equals(strings[22])) {
                return;
            }

            if (ediTextField.getText().length() == 0) {
                showInfoMessage(strings[8]);
                ediTextField.requestFocus();
                return;
            }

            if (oneTimePasswordTextField.getPassword().length == 0) {
                showInfoMessage(strings[9]);
                oneTimePasswordTextField.requestFocus();

                return;
            }

            if (enterConnPwdTextField.getPassword().length == 0) {
                showInfoMessage(strings[13]);
                enterConnPwdTextField.requestFocus();

                return;
            }

            if (confirmConnPwdTextField.getPassword().length == 0) {
                showInfoMessage(strings[40]);
                confirmConnPwdTextField.requestFocus();
                return;
            }

            String newPassword = new String(enterConnPwdTextField.getPassword());
            String confirmPassword = new String(confirmConnPwdTextField.getPassword());
            if (!newPassword.equals(confirmPassword)) {
                showInfoMessage(strings[39]);
                enterConnPwdTextField.requestFocus();
                return;
            }

            edi = ediTextField.getText();
            oneTimePassword = oneTimePasswordTextField.getPassword();
            passphrase = confirmConnPwdTextField.getPassword();

            componentsAction();
            start();
            if (decoder == null) {
                return;
            }
        }

        close(true);
    }

    /**
     * Create a Scheduler instance from the profile settings.
     * @return Scheduler instance as set up.
     */
    private Scheduler createScheduler() {
        int[] decoder = GRASecurityTask.getDecodeKey();
        Scheduler.Mode schedulerMode = Scheduler.Mode.valueOf(SystemProfile.getProfileSetting(strings[37]));
        if (null == schedulerMode) {
            schedulerMode = Scheduler.Mode.REGULAR_MODE;
        }

        String[] acceptableFormats = {strings[27],
        strings[43]};

        Scheduler scheduler;
        if (schedulerMode != Scheduler.Mode.REGULAR_MODE) {
            Properties wrapper = new Properties();
            wrapper.setProperty(strings[16], SystemProfile.getProfileSetting(strings[31]));
            String[] schedulePeriods = PropertiesUtils.getPropertyList(wrapper,
                    strings[31], strings[20]);

            List<Date> dates = new ArrayList<Date>();
            for (int i = 0; i < schedulePeriods.length; ++i) {
                for (int j = 0; j < acceptableFormats.length; ++j) {
                    try {
                        dates.add(new SimpleDateFormat(acceptableFormats[j]).parse(
                                schedulePeriods[i]));
                        break;
                    } catch (Exception incdEx) {
                        if (Debug.isDebugMode(this)) {
                            Debug.debug(strings[41] + schedulePeriods[i] + strings[33], incdEx);
                        }
                        if (decoder != null) {
                            break;
                        }
                    }
                }
                if (decoder != null) {
                    break;
                }
            }

            if (dates.size() == 0) {
                scheduler = new Scheduler(new long[]{
                            ApplicationDefaults.DEFAULT_START_TIME});
            } else {
                long[] scheduleTimes = new long[dates.size()];
                Iterator<Date> iter = dates.iterator();
                int index = 0;
                while (iter.hasNext()) {
                    Date date = iter.next();
                    scheduleTimes[index++] = date.getTime();
                    if (decoder != null) {
                        break;
                    }
                }
                scheduler = new Scheduler(scheduleTimes);
            }
        } else {
            String[] startTimeEtcProperties = {strings[25],
            strings[28],
            strings[23]};
            Properties wrapper = SystemProfile.getProfileSettings(
                    startTimeEtcProperties);
            long startTime = PropertiesUtils.getGMTDateProperty(wrapper,
                    strings[26],
                    acceptableFormats,
                    new Date(ApplicationDefaults.DEFAULT_START_TIME)).getTime();

            long stopTime = PropertiesUtils.getGMTDateProperty(wrapper,
                    strings[38],
                    acceptableFormats,
                    new Date(ApplicationDefaults.DEFAULT_STOP_TIME)).getTime();

            long period = (PropertiesUtils.getGMTDateProperty(wrapper,
                    strings[10],
                    acceptableFormats,
                    new Date(2 * 60 * 60 * 1000))).getTime();
            scheduler = new Scheduler(startTime, stopTime, period);
        }
        scheduler.setWeekendsExcluded(Boolean.valueOf(
                SystemProfile.getProfileSetting(strings[4])));
        return scheduler;
    }

    /**
     * Set up tab details.
     *
     * @param initMode The init mode.
     * @param isSuccess Success flag.
     */
    protected abstract void init(Object initMode, boolean isSuccess);

    /**
     * Perform the tab's action.
     */
    protected abstract void componentsAction();

    /**
     * Called once the user interface is built.
     */
    protected abstract void componentsInit();

    /**
     * Update the state of the components.
     */
    protected abstract void componentsStatusUpdate();

    /**
     * Start the activation.
     */
    protected abstract void start();

    /**
     * Close action.
     *
     * @param isCloseButton True if it was the button that was pushed.
     */
    protected abstract void close(boolean isCloseButton);

    /**
     * Popup message box.
     *
     * @param message The message to display.
     */
    protected void showInfoMessage(String message)
    {
        JOptionPane.showMessageDialog(container, message, strings[35], JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Source string table.
     */
    private static final String[] strings;

    static
    {
        // Two encoded blocks of length-prefixed segments, each with its own key.
        String[] decoded = new String[46];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        int segmentLength = 6;
        int position = -1;
        int key = 98;
        boolean lastBlock = false;
        while (true) {
            position++;
            decoded[count++] = decodeSegment(encoded.substring(position, position + segmentLength), key);
            position += segmentLength;
            if (position < encodedLength) {
                segmentLength = encoded.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            lastBlock = true;
            encoded = "";
            encodedLength = encoded.length();
            segmentLength = 9;
            position = -1;
            key = 76;
        }
        strings = decoded;
        CLOSE = strings[6];
        TITLE = strings[34];
        PROCEED = strings[44];
    }

    /**
     * Decode one segment of the string table.
     *
     * @param segment The encoded segment.
     * @param key The block key.
     * @return The decoded string.
     */
    private static String decodeSegment(String segment, int key)
    {
        char[] chars = segment.toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 19;
                    break;
                case 1:
                    mask = 6;
                    break;
                case 2:
                    mask = 77;
                    break;
                case 3:
                    mask = 101;
                    break;
                case 4:
                    mask = 95;
                    break;
                case 5:
                    mask = 101;
                    break;
                default:
                    mask = 19;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
}
