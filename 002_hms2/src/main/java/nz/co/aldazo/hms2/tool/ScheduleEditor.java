package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.filechooser.FileFilter;

import nz.co.aldazo.hms2.ApplicationDefaults;
import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.ProfileEvent;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.SystemProfileEvent;
import nz.co.aldazo.hms2.SystemProfileListener;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.client.Client.Mode;
import nz.co.aldazo.hms2.client.MacServiceBashManager;
import nz.co.aldazo.hms2.client.MacServiceDetailsBashBuilder;
import nz.co.aldazo.hms2.client.ServiceManager;
import nz.co.aldazo.hms2.client.exceptions.ServiceException;
import nz.co.aldazo.hms2.gui.FileBrowser;
import nz.co.aldazo.hms2.gui.LabelledJComponent;
import nz.co.aldazo.hms2.gui.panels.AlwaysOnSettings;

import org.apache.commons.lang.SystemUtils;

public class ScheduleEditor
    implements Editor
{
    private static List<ScheduleEditor> editors;

    private static final String strings[];

    static
    {
        String decoded[] = new String[53];
        int count = 0;
        String encoded = "";
        char segmentLength = '8';
        int position = -1;
        int keyBase = 52;
        boolean secondPart = false;
        // the text is stored as length-prefixed segments, each XOR-encoded with a rotating key
        while(true) {
            position++;
            char chars[] = encoded.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch(index % 7) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 86;
                    break;
                case 4:
                    key = 18;
                    break;
                case 5:
                    key = 33;
                    break;
                default:
                    key = 8;
                    break;
                }
                chars[index] = (char)(chars[index] ^ (keyBase ^ key));
                index++;
            } while(index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += segmentLength;
            if(position < encoded.length()) {
                segmentLength = encoded.charAt(position);
                continue;
            }
            if(secondPart)
                break;
            secondPart = true;
            encoded = "";
            segmentLength = '\t';
            position = -1;
            keyBase = 59;
        }
        strings = decoded;
        editors = new ArrayList<ScheduleEditor>();
    }

    private static final long halfHourMillis = 1800000L;

    private static final long minuteMillis = 60000L;

    private static final TimePanel timeLimits = new TimePanel(0, minuteMillis, 86400000L);

    private JPanel root;

    private JPanel operationModePanel;

    private JPanel schedulePanel;

    private JLabel operationModeLabel;

    private JComboBox operationModeCombo;

    private TimePanel startTime;

    private TimePanel stopTime;

    private TimePanel alwaysOnTime;

    private TimePanel alwaysOnLimit;

    private TimePanel retryInterval;

    private JCheckBox unattendedCheckBox;

    private FileBrowser primaryFileBrowser;

    private FileBrowser secondaryFileBrowser;

    private Mode mode;

    private String primaryPath;

    private String secondaryPath;

    private String startTimeValue;

    private String stopTimeValue;

    private String alwaysOnTimeValue;

    private String retryIntervalValue;

    private boolean unattendedEnabled;

    private static final FileFilter fileFilter = new FileFilter()
    {
        private static final String strings[];

        public boolean accept(File file)
        {
            String filename = file.getName().toUpperCase();
            return file.isDirectory() || filename.endsWith(strings[2])
                || filename.endsWith(strings[0]);
        }

        public String getDescription()
        {
            return strings[1];
        }

        static
        {
            String decoded[] = new String[3];
            int count = 0;
            String encoded = "";
            char segmentLength = '\u0004';
            int position = -1;
            while(true) {
                position++;
                char chars[] = encoded.substring(position, position + segmentLength).toCharArray();
                int index = 0;
                do {
                    int key;
                    switch(index % 7) {
                    case 0:
                        key = 95;
                        break;
                    case 1:
                        key = 113;
                        break;
                    case 2:
                        key = 23;
                        break;
                    case 3:
                        key = 13;
                        break;
                    case 4:
                        key = 101;
                        break;
                    case 5:
                        key = 67;
                        break;
                    default:
                        key = 57;
                        break;
                    }
                    chars[index] = (char)(chars[index] ^ (59 ^ key));
                    index++;
                } while(index < chars.length);
                decoded[count++] = new String(chars).intern();
                position += segmentLength;
                if(position >= encoded.length())
                    break;
                segmentLength = encoded.charAt(position);
            }
            strings = decoded;
        }
    }
;

    private long getAlwaysOnDelay(boolean flag) {
        if(flag) {
            return 60000L;
        }
        String strings[] = {
            ScheduleEditor.strings[29], ScheduleEditor.strings[3]
        };
        long millis = PropertiesUtils.getGMTDateProperty(SystemProfile.getProfileSettings(new String[] {
            ScheduleEditor.strings[1]
        }), ScheduleEditor.strings[15], strings, new Date(-1L)).getTime();
        if(millis == -1L)
            millis = 1800000L;
        return millis;
    }

    public ScheduleEditor()
    {
        SystemProfile.addSystemProfileListener(new SystemProfileListener() {

            public void onProfileChanged(ProfileEvent event)
            {
                int[] guard = GRASecurityTask.getDecodeKey();
                mode = Mode.valueOf(SystemProfile.getProfileSetting(settingKey));
                if(operationModeCombo == null)
                    return;
                if(mode == Mode.ATTENDED) {
                    operationModeCombo.setSelectedIndex(0);
                    if(guard == null)
                        return;
                }
                if(mode == Mode.UNATTENDED_AUTO_STARTUP) {
                    if(Environment.isWindowsNTPlus()) {
                        operationModeCombo.setSelectedIndex(2);
                        if(guard == null)
                            return;
                    }
                }
                operationModeCombo.setSelectedIndex(1);
            }

            public void onUserProfileAdded(SystemProfileEvent event)
            {
            }

            public void onUserProfileRemoved(SystemProfileEvent event)
            {
            }

            private static final String settingKey;

            static
            {
                char chars[] = "".toCharArray();
                int index = 0;
                do {
                    int key;
                    switch(index % 7) {
                    case 0:
                        key = 41;
                        break;
                    case 1:
                        key = 75;
                        break;
                    case 2:
                        key = 115;
                        break;
                    case 3:
                        key = 97;
                        break;
                    case 4:
                        key = 32;
                        break;
                    case 5:
                        key = 17;
                        break;
                    default:
                        key = 13;
                        break;
                    }
                    chars[index] = (char)(chars[index] ^ (23 ^ key));
                    index++;
                } while(index < chars.length);
                settingKey = new String(chars).intern();
            }
        }
);
        editors.add(this);
    }

    public String getTitle()
    {
        return strings[51];
    }

    public JComponent getUserInterface()
    {
        if(root == null)
            buildInterface();
        return root;
    }

    private void buildInterface()
    {
        root = new JPanel(new GridLayout(1, 2, 5, 5));
        root.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        schedulePanel = buildSchedulePanel();
        root.add(schedulePanel);
        JPanel rhsPanel = new JPanel(new BorderLayout(5, 5));
        JPanel modePanel = buildOperationModePanel();
        rhsPanel.add(modePanel, strings[45]);
        rhsPanel.add(buildFileBrowsers(), strings[32]);
        root.add(rhsPanel);
    }

    private JPanel buildSchedulePanel()
    {
        JPanel root = new JPanel(new BorderLayout(5, 5));
        root.setBorder(createSectionBorder(strings[48]));
        JPanel panel = new JPanel(new GridLayout(4, 1, 5, 5));
        root.add(panel, strings[19]);
        startTime = new TimePanel(0);
        stopTime = new TimePanel(0);
        long delay = getAlwaysOnDelay(AlwaysOnSettings.getInstance().isSelected());
        alwaysOnTime = new TimePanel(0, delay, 86400000L);
        long maxDelay = getAlwaysOnDelay(false);
        alwaysOnLimit = new TimePanel(0, maxDelay, 86400000L);
        retryInterval = new TimePanel(1);
        AlwaysOnSettings.getInstance().addListerner(new ActionListener() {

            public void actionPerformed(ActionEvent event)
            {
                int[] guard = GRASecurityTask.getDecodeKey();
                int min = 0;
                int max = 0;
                if(AlwaysOnSettings.getInstance().isSelected()) {
                    if(ScheduleEditor.timeLimits.minorMin == alwaysOnTime.minorMin && ScheduleEditor.timeLimits.minorMax == alwaysOnTime.minorMax)
                        return;
                    min = ScheduleEditor.timeLimits.minorMin;
                    max = ScheduleEditor.timeLimits.minorMax;
                    alwaysOnTime.minorComboBox.removeAllItems();
                    String sValues[] = alwaysOnTime.getValues(min, max);
                    int count = sValues.length;
                    for(int index = 0; index < count; index++) {
                        String value = sValues[index];
                        alwaysOnTime.minorComboBox.insertItemAt(value, alwaysOnTime.minorComboBox.getItemCount());
                        if(guard != null)
                            break;
                    }

                    alwaysOnTime.minorMin = min;
                    alwaysOnTime.minorMax = max;
                    alwaysOnTime.minorComboBox.setSelectedIndex(0);
                    if(guard == null)
                        return;
                }
                if(alwaysOnLimit.minorMin != alwaysOnTime.minorMin || alwaysOnLimit.minorMax != alwaysOnTime.minorMax) {
                    min = alwaysOnLimit.minorMin;
                    max = alwaysOnLimit.minorMax;
                    alwaysOnTime.minorComboBox.removeAllItems();
                    String sValues[] = alwaysOnTime.getValues(min, max);
                    int count = sValues.length;
                    for(int index = 0; index < count; index++) {
                        String value = sValues[index];
                        alwaysOnTime.minorComboBox.insertItemAt(value, alwaysOnTime.minorComboBox.getItemCount());
                        if(guard != null)
                            break;
                    }

                    alwaysOnTime.minorMin = min;
                    alwaysOnTime.minorMax = max;
                    alwaysOnTime.minorComboBox.setSelectedIndex(0);
                    alwaysOnTime.setTime(alwaysOnLimit.longTime);
                }
            }

        }
);
        panel.add(new LabelledJComponent(strings[30], startTime, 2));
        panel.add(new LabelledJComponent(strings[34], stopTime, 2));
        panel.add(new LabelledJComponent(strings[27], alwaysOnTime, 2));
        panel.add(new LabelledJComponent(strings[9], retryInterval, 2));
        unattendedCheckBox = new JCheckBox(strings[12]);
        root.add(unattendedCheckBox, strings[35]);
        unattendedCheckBox.setSelected(false);
        unattendedCheckBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event)
            {
                updateToolTips();
            }

        }
);
        startTime.setEnabled(false);
        stopTime.setEnabled(false);
        alwaysOnTime.setEnabled(false);
        unattendedCheckBox.setEnabled(false);
        return root;
    }

    private JPanel buildOperationModePanel()
    {
        mode = Mode.valueOf(SystemProfile.getProfileSetting(strings[16]));
        JPanel operationModePanel = new JPanel(new BorderLayout(5, 5));
        operationModePanel.setBorder(createSectionBorder(strings[31]));
        operationModePanel.add(new JLabel(strings[41]), strings[20]);
        operationModeCombo = new JComboBox(new String[] {
            strings[24], strings[42]
        });
        if(Environment.isWindowsNTPlus())
            operationModeCombo.addItem(Mode.UNATTENDED_AUTO_STARTUP.toString());
        operationModePanel.add(operationModeCombo, strings[32]);
        operationModeCombo.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent event)
            {
                boolean attended = operationModeCombo.getSelectedIndex() == 0;
                startTime.setEnabled(!attended);
                stopTime.setEnabled(!attended);
                alwaysOnTime.setEnabled(!attended);
                unattendedCheckBox.setEnabled(!attended);
                updateToolTips();
            }

        }
);
        operationModeLabel = new JLabel(strings[6]);
        if(isServiceManaged())
            showOperationModeLabel(operationModePanel);
        JPanel schedulePanel = new JPanel(new BorderLayout(5, 5));
        schedulePanel.add(operationModePanel, strings[50]);
        this.operationModePanel = operationModePanel;
        return schedulePanel;
    }

    private boolean isServiceManaged() {
        return isWindowsServiceInstalled() || isMacServiceStarted();
    }

    private boolean isMacServiceStarted() {
        if(SystemUtils.IS_OS_MAC) {
            boolean run = false;
            try {
                run = (new MacServiceBashManager(MacServiceDetailsBashBuilder.getHmsServiceDetails())).isServiceStarted();
            } catch (ServiceException e) {
                run = false;
            }
            return run;
        }
        return false;
    }

    private boolean isWindowsServiceInstalled() {
        if(SystemUtils.IS_OS_WINDOWS)
            return ServiceManager.isValidOperatingSystem() && ServiceManager.isHMSServiceInstalled();
        return false;
    }

    private void showOperationModeLabel(JPanel panel) {
        operationModeCombo.setVisible(false);
        panel.add(operationModeLabel, strings[2]);
    }

    private JPanel buildFileBrowsers()
    {
        JPanel root = new JPanel(new BorderLayout(5, 5));
        root.setBorder(createSectionBorder(strings[5]));
        JPanel panel = new JPanel(new GridLayout(2, 1, 5, 5));
        primaryFileBrowser = new FileBrowser(strings[22]);
        primaryFileBrowser.addChoosableFileFilter(fileFilter);
        panel.add(primaryFileBrowser);
        secondaryFileBrowser = new FileBrowser(strings[0]);
        secondaryFileBrowser.addChoosableFileFilter(fileFilter);
        panel.add(secondaryFileBrowser);
        root.add(panel, strings[50]);
        return root;
    }

    private Border createSectionBorder(String title)
    {
        return BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(" " + title + " "), BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }

    private void updateToolTips()
    {
        int[] guard = GRASecurityTask.getDecodeKey();
        Mode mode = Mode.valueOf((String)operationModeCombo.getSelectedItem());
        boolean attended = Mode.ATTENDED == mode;
        if(attended) {
            operationModeCombo.setToolTipText(strings[13]);
            unattendedCheckBox.setToolTipText(null);
            if(guard == null)
                return;
        }
        operationModeCombo.setToolTipText(strings[21]);
        if(unattendedCheckBox.isSelected()) {
            unattendedCheckBox.setToolTipText(strings[47]);
            if(guard == null)
                return;
        }
        unattendedCheckBox.setToolTipText(strings[52]);
    }

    protected static void refreshOperationMode(boolean flag) {
        int[] guard = GRASecurityTask.getDecodeKey();
        ScheduleEditor editor;
        for(Iterator<ScheduleEditor> iterator = editors.iterator(); iterator.hasNext();) {
            editor = iterator.next();
            if(flag) {
                editor.operationModeLabel.setVisible(true);
                editor.showOperationModeLabel(editor.operationModePanel);
                if(guard != null) {
                    editor.operationModeLabel.setVisible(false);
                    editor.operationModeCombo.setVisible(true);
                    editor.operationModePanel.add(editor.operationModeCombo, strings[32]);
                }
            } else {
                editor.operationModeLabel.setVisible(false);
                editor.operationModeCombo.setVisible(true);
                editor.operationModePanel.add(editor.operationModeCombo, strings[32]);
            }
            if(guard != null)
                break;
        }
    }

    private long parseGmtTime(String timeValue, String formats[])
    {
        Properties properties = new Properties();
        properties.setProperty(strings[7], timeValue);
        return PropertiesUtils.getGMTDateProperty(properties, strings[33], formats, new Date(-1L)).getTime();
    }

    public void load(Properties properties, String group)
    {
        int[] guard = GRASecurityTask.getDecodeKey();
        mode = Mode.valueOf(properties.getProperty(strings[16], Mode.ATTENDED.toString()));
        if(mode == Mode.ATTENDED) {
            operationModeCombo.setSelectedIndex(0);
            if(guard != null)
                operationModeCombo.setSelectedIndex(1);
        } else if(mode == Mode.UNATTENDED_AUTO_STARTUP) {
            if(Environment.isWindowsNTPlus()) {
                operationModeCombo.setSelectedIndex(2);
                if(guard != null)
                    operationModeCombo.setSelectedIndex(1);
            } else {
                operationModeCombo.setSelectedIndex(1);
            }
        } else {
            operationModeCombo.setSelectedIndex(1);
        }

        String strings[] = {
            this.strings[29], this.strings[3]
        };
        long millis = PropertiesUtils.getGMTDateProperty(properties, this.strings[4], strings, new Date(-1L)).getTime();
        if(millis == -1L)
            millis = ApplicationDefaults.DEFAULT_START_TIME;
        startTime.setTime(millis);
        startTimeValue = startTime.getTime();
        millis = PropertiesUtils.getGMTDateProperty(properties, this.strings[37], strings, new Date(-1L)).getTime();
        if(millis == -1L)
            millis = ApplicationDefaults.DEFAULT_STOP_TIME;
        stopTime.setTime(millis);
        stopTimeValue = stopTime.getTime();
        millis = PropertiesUtils.getGMTDateProperty(properties, this.strings[36], strings, new Date(-1L)).getTime();
        if(millis == -1L)
            millis = 7200000L;
        alwaysOnLimit.setTime(millis);
        if(AlwaysOnSettings.getInstance().isAlwaysOnModeInitially())
            millis = Utils.getLongValue(properties.getProperty(this.strings[10]), 60000L);
        alwaysOnTime.setTime(millis);
        alwaysOnTimeValue = alwaysOnTime.getTime();
        String strings1[] = {
            this.strings[29], this.strings[17]
        };
        millis = PropertiesUtils.getGMTDateProperty(properties, this.strings[8], strings1, new Date(-1L)).getTime();
        if(millis == -1L)
            millis = 10000L;
        retryInterval.setTime(millis);
        retryIntervalValue = retryInterval.getTime();
        unattendedEnabled = PropertiesUtils.getBooleanProperty(properties, this.strings[26], false);
        unattendedCheckBox.setSelected(unattendedEnabled);
        boolean unattendedEnabled = mode == Mode.UNATTENDED || mode == Mode.UNATTENDED_AUTO_STARTUP;
        unattendedCheckBox.setEnabled(unattendedEnabled);
        primaryPath = properties.getProperty(this.strings[28], "");
        primaryFileBrowser.setText(primaryPath);
        secondaryPath = properties.getProperty(this.strings[39], "");
        secondaryFileBrowser.setText(secondaryPath);
        updateToolTips();
    }

    public void store(Properties properties, String group)
    {
        int[] guard = GRASecurityTask.getDecodeKey();
        if(operationModeCombo.isVisible()) {
            mode = Mode.valueOf((String)operationModeCombo.getSelectedItem());
            properties.setProperty(strings[43], mode.toString());
        }

        if(primaryFileBrowser.getText() == null) {
            primaryPath = "";
            if (guard != null) {
                primaryPath = primaryFileBrowser.getText().trim();
            }
        } else {
            primaryPath = primaryFileBrowser.getText().trim();
        }
        properties.setProperty(strings[44], primaryPath);

        if(secondaryFileBrowser.getText() == null) {
            secondaryPath = "";
            if (guard != null) {
                secondaryPath = secondaryFileBrowser.getText().trim();
            }
        } else {
            secondaryPath = secondaryFileBrowser.getText().trim();
        }
        properties.setProperty(strings[49], secondaryPath);

        startTimeValue = startTime.getTime();
        startTime.setInitialValueChanged(false);
        properties.setProperty(strings[18], startTimeValue);
        stopTimeValue = stopTime.getTime();
        stopTime.setInitialValueChanged(false);
        properties.setProperty(strings[23], stopTimeValue);
        alwaysOnTimeValue = alwaysOnTime.getTime();
        alwaysOnTime.setInitialValueChanged(false);
        if(AlwaysOnSettings.getInstance().isSelected()) {
            String formats[] = {
                strings[38], strings[14]
            };
            long delay = parseGmtTime(alwaysOnTimeValue, formats);
            properties.setProperty(strings[11], "" + delay);
            if(guard != null)
                properties.setProperty(strings[46], alwaysOnTimeValue);
        } else {
            properties.setProperty(strings[46], alwaysOnTimeValue);
        }
        retryIntervalValue = retryInterval.getTime();
        retryInterval.setInitialValueChanged(false);
        properties.setProperty(strings[40], retryIntervalValue);
        unattendedEnabled = unattendedCheckBox.isSelected();
        properties.setProperty(strings[25], String.valueOf(unattendedEnabled));
    }

    public void clear()
    {
        operationModeCombo.setSelectedIndex(0);
        mode = Mode.ATTENDED;
        primaryPath = "";
        primaryFileBrowser.setText("");
        secondaryPath = "";
        secondaryFileBrowser.setText("");
        startTime.setTime(0L);
        startTimeValue = startTime.getTime();
        startTime.setInitialValueChanged(false);
        stopTime.setTime(0L);
        stopTimeValue = stopTime.getTime();
        stopTime.setInitialValueChanged(false);
        alwaysOnTime.setTime(0L);
        alwaysOnTimeValue = alwaysOnTime.getTime();
        alwaysOnTime.setInitialValueChanged(false);
        retryInterval.setTime(0L);
        retryIntervalValue = retryInterval.getTime();
        retryInterval.setInitialValueChanged(false);
        unattendedCheckBox.setSelected(true);
        unattendedEnabled = true;
    }

    public boolean hasChanged()
    {
        int[] guard = GRASecurityTask.getDecodeKey();
        if(operationModeCombo.isVisible() && mode != Mode.valueOf((String)operationModeCombo.getSelectedItem()))
            return true;
        String pFilePath = primaryFileBrowser.getText();
        if(pFilePath != null) {
            pFilePath = pFilePath.trim();
            if (guard != null)
                pFilePath = "";
        } else {
            pFilePath = "";
        }
        if(!primaryPath.equalsIgnoreCase(pFilePath))
            return true;

        String sFilePath = secondaryFileBrowser.getText();
        if(sFilePath != null) {
            sFilePath = sFilePath.trim();
            if (guard != null)
                sFilePath = "";
        } else {
            sFilePath = "";
        }
        if(!secondaryPath.equalsIgnoreCase(sFilePath))
            return true;

        if(unattendedEnabled != unattendedCheckBox.isSelected())
            return true;
        if(!startTimeValue.equals(startTime.getTime()) || startTime.isInitialValueChanged())
            return true;
        if(!stopTimeValue.equals(stopTime.getTime()) || stopTime.isInitialValueChanged())
            return true;
        if(!alwaysOnTimeValue.equals(alwaysOnTime.getTime()) || alwaysOnTime.isInitialValueChanged())
            return true;
        if(!retryIntervalValue.equals(retryInterval.getTime()) || retryInterval.isInitialValueChanged())
            return true;
        else
            return false;
    }

    @Override
    public String getUsernameWrapper(boolean b) {
        return null;
    }

    private static class TimePanel extends JPanel
        implements ItemListener, ActionListener
    {

        public void actionPerformed(ActionEvent evt)
        {
            int[] guard = GRASecurityTask.getDecodeKey();
            int minute = Integer.parseInt((String)minorComboBox.getSelectedItem());
            if(majorComboBox.getSelectedIndex() == 0 && minorComboBox.getItemCount() == SIXTY.length) {
                if(minute < minorMin) {
                    minute = minorMin;
                }
                for(int i = 0; i < minorMin; i++) {
                    minorComboBox.removeItemAt(0);
                    if(guard != null)
                        break;
                }

                minorComboBox.setSelectedIndex(minute - minorMin);
                if(guard == null)
                    return;
            }
            if(majorComboBox.getSelectedIndex() > 0 && minorComboBox.getItemCount() < SIXTY.length) {
                for(int i = 0; i < minorMin; i++) {
                    if(i < 10) {
                        minorComboBox.insertItemAt("" + i, i);
                        if(guard != null)
                            minorComboBox.insertItemAt("" + i, i);
                    } else {
                        minorComboBox.insertItemAt("" + i, i);
                    }
                    if(guard != null)
                        break;
                }

                minorComboBox.setSelectedIndex(minute);
            }
        }

        private String[] getValues(int minValue, int maxValue)
        {
            String values[] = new String[maxValue - minValue];
            for(int i = minValue; i < maxValue; i++) {
                if(i < 10)
                    values[i - minValue] = "" + i;
                else
                    values[i - minValue] = "" + i;
            }

            return values;
        }

        public boolean isInitialValueChanged()
        {
            return initialValueChanged;
        }

        public void setInitialValueChanged(boolean initialValueChanged)
        {
            this.initialValueChanged = initialValueChanged;
        }

        public TimePanel(int type)
        {
            super(new FlowLayout(0, 5, 5));
            int[] guard = GRASecurityTask.getDecodeKey();
            this.type = type;
            majorComboBox = new JComboBox(type == 0 ? TWENTYFOUR : SIXTY);
            if(type == 0)
                add(majorComboBox);
            majorComboBox.setToolTipText(type == 0 ? labels[4] : labels[2]);
            majorComboBox.addItemListener(this);
            if(type == 0)
                add(new JLabel(labels[0]));
            minorMin = 0;
            minorMax = SIXTY.length;
            majorMin = 0;
            majorMax = type == 0 ? TWENTYFOUR.length : SIXTY.length;
            minorComboBox = new JComboBox(SIXTY);
            add(minorComboBox);
            minorComboBox.setToolTipText(type == 0 ? labels[1] : labels[6]);
            if(type == 0) {
                add(new JLabel(""));
                if(guard == null) {
                    minorComboBox.addItemListener(this);
                    return;
                }
            }
            add(new JLabel(labels[5]));
            minorComboBox.addItemListener(this);
        }

        public TimePanel(int type, long min, long max)
        {
            super(new FlowLayout(0, 5, 5));
            this.type = type;
            if(type == 0) {
                long min_ = min % 86400000L;
                majorMin = (int)(min_ / 3600000L);
                minorMin = (int)((min_ % 3600000L) / 60000L);
                if(max == 86400000L) {
                    majorMax = TWENTYFOUR.length;
                } else {
                    long max_ = max % 86400000L;
                    majorMax = (int)(max_ / 3600000L);
                    minorMax = (int)((max_ % 3600000L) / 60000L);
                }
                if(majorMax > 0)
                    minorMax = SIXTY.length;
            } else {
                long min_ = min % 3600000L;
                majorMin = (int)(min_ / 60000L);
                minorMin = (int)((min_ % 60000L) / 1000L);
                if(max == 3600000L) {
                    majorMax = SIXTY.length;
                } else {
                    long max_ = max % 3600000L;
                    majorMax = (int)(max_ / 60000L);
                    minorMax = (int)((max_ % 60000L) / 1000L);
                }
                if(majorMax > 0)
                    minorMax = SIXTY.length;
            }
            String major[] = getValues(majorMin, majorMax);
            String minor[] = getValues(minorMin, minorMax);
            majorComboBox = new JComboBox(major);
            if(type == 0)
                add(majorComboBox);
            majorComboBox.setToolTipText(type == 0 ? labels[3] : labels[1]);
            majorComboBox.addItemListener(this);
            majorComboBox.addActionListener(this);
            if(type == 0)
                add(new JLabel(labels[7]));
            minorComboBox = new JComboBox(minor);
            add(minorComboBox);
            minorComboBox.setToolTipText(type == 0 ? labels[1] : labels[5]);
            if(type == 0)
                add(new JLabel(""));
            else
                add(new JLabel(labels[5]));
            minorComboBox.addItemListener(this);
        }

        public void setTime(long timeMillis)
        {
            int[] guard = GRASecurityTask.getDecodeKey();
            int major = 0;
            int minor = 0;

            if(type == HOURS_MINUTES) {
                timeMillis %= MILLIS_PER_DAY;
                major = (int)(timeMillis / MILLIS_PER_HOUR);
                minor = (int)((timeMillis % MILLIS_PER_HOUR) / MILLIS_PER_MINUTE);
                if (guard != null) {
                    timeMillis %= MILLIS_PER_HOUR;
                    major = (int)(timeMillis / MILLIS_PER_MINUTE);
                    minor = (int)((timeMillis % MILLIS_PER_MINUTE) / MILLIS_PER_SECOND);
                }
            } else {
                timeMillis %= MILLIS_PER_HOUR;
                major = (int)(timeMillis / MILLIS_PER_MINUTE);
                minor = (int)((timeMillis % MILLIS_PER_MINUTE) / MILLIS_PER_SECOND);
            }
            int amendMajor = major;
            int amendMinor = minor;

            // clamp the value into the allowed range
            adjust: {
                if(amendMajor > majorMax) {
                    amendMajor = majorMax;
                    amendMinor = minorMax;
                    initialValueChanged = true;
                    if(guard == null)
                        break adjust;
                }
                if(amendMajor < majorMin) {
                    amendMajor = majorMin;
                    amendMinor = minorMin;
                    initialValueChanged = true;
                    if(guard == null)
                        break adjust;
                }
                if(amendMajor == majorMin && amendMinor < minorMin) {
                    amendMinor = minorMin;
                    initialValueChanged = true;
                }
            }
            majorComboBox.setSelectedIndex(amendMajor - majorMin);
            if(amendMajor == majorMin) {
                if(minorComboBox.getItemCount() == SIXTY.length) {
                    for(int i = 0; i < minorMin; i++) {
                        minorComboBox.removeItemAt(0);
                        if (guard != null)
                            break;
                    }

                }
                minorComboBox.setSelectedIndex(amendMinor - minorMin);
                if (guard == null) {
                    longTime = timeMillis;
                    return;
                }
            }

            if(minorComboBox.getItemCount() < SIXTY.length) {
                for(int i = 0; i < minorMin; i++) {
                    if(i < 10) {
                        minorComboBox.insertItemAt("" + i, i);
                        if (guard != null)
                            minorComboBox.insertItemAt("" + i, i);
                    } else {
                        minorComboBox.insertItemAt("" + i, i);
                    }
                    if (guard != null)
                        break;
                }
            }

            minorComboBox.setSelectedIndex(amendMinor);
            longTime = timeMillis;
        }

        public String getTime()
        {
            int major = majorComboBox.getSelectedIndex() + majorMin;
            String minutes = "";
            minutes += major >= 10 ? "" + major : "" + major;
            minutes += "";
            int minor = minorComboBox.getSelectedIndex();
            if(minorComboBox.getItemCount() < SIXTY.length)
                minor += minorMin;
            minutes += minor >= 10 ? "" + minor : "" + minor;
            return minutes;
        }

        public void itemStateChanged(ItemEvent e)
        {
            if(actionListener != null) {
                actionListener.actionPerformed(new ActionEvent(this, 1001, "", 0));
            }
        }

        public void setEnabled(boolean enabled)
        {
            majorComboBox.setEnabled(enabled);
            minorComboBox.setEnabled(enabled);
            super.setEnabled(enabled);
        }

        private static final int HOURS_MINUTES = 0;
        private static final int MINUTES_SECONDS = 1;
        private static final long MILLIS_PER_DAY = 86400000L;
        private static final long MILLIS_PER_HOUR = 3600000L;
        private static final long MILLIS_PER_MINUTE = 60000L;
        private static final long MILLIS_PER_SECOND = 1000L;
        private final JComboBox majorComboBox;
        private final JComboBox minorComboBox;
        private final int type;
        private int minorMin;
        private int minorMax;
        private int majorMin;
        private int majorMax;
        private static final String SIXTY[];
        private static final String TWENTYFOUR[];
        private ActionListener actionListener;
        private boolean initialValueChanged;
        private long longTime;
        private static final long serialVersionUID = 1L;
        private static final String labels[];

        static
        {
            String decoded[] = new String[8];
            int count = 0;
            String encoded = "";
            char segmentLength = '\u0002';
            int position = -1;
            int keyBase = 6;
            boolean secondPart = false;
            // the text is stored as length-prefixed segments, each XOR-encoded with a rotating key
            while(true) {
                position++;
                char chars[] = encoded.substring(position, position + segmentLength).toCharArray();
                int index = 0;
                do {
                    int key;
                    switch(index % 7) {
                    case 0:
                        key = 119;
                        break;
                    case 1:
                        key = 29;
                        break;
                    case 2:
                        key = 57;
                        break;
                    case 3:
                        key = 15;
                        break;
                    case 4:
                        key = 118;
                        break;
                    case 5:
                        key = 40;
                        break;
                    default:
                        key = 83;
                        break;
                    }
                    chars[index] = (char)(chars[index] ^ (keyBase ^ key));
                    index++;
                } while(index < chars.length);
                decoded[count++] = new String(chars).intern();
                position += segmentLength;
                if(position < encoded.length()) {
                    segmentLength = encoded.charAt(position);
                    continue;
                }
                if(secondPart)
                    break;
                secondPart = true;
                encoded = "";
                segmentLength = '\u0007';
                position = -1;
                keyBase = 110;
            }
            labels = decoded;
            SIXTY = new String[60];
            for(int i = 0; i < SIXTY.length; i++) {
                if(i < 10)
                    SIXTY[i] = "" + i;
                else
                    SIXTY[i] = "" + i;
            }

            TWENTYFOUR = new String[24];
            for(int i = 0; i < TWENTYFOUR.length; i++) {
                if(i < 10)
                    TWENTYFOUR[i] = "" + i;
                else
                    TWENTYFOUR[i] = "" + i;
            }

        }

    }

}
