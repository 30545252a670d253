/*
 * Provides a Swing editor for the settings of a fixed set of logs, each held in one LogSettings
 * object. A list on the left picks a log, and a form on the right shows that log's settings. When
 * the selection moves, the form's values are first copied into the old LogSettings and then the
 * new one is shown. load fills every LogSettings, taking two logs from the Log4j properties and
 * the rest from the given properties, and store writes them back. getUserInterface must run before
 * load or hasChanged, because both read form controls that only exist once the UI is built.
 */
package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.File;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Keymap;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.QuantumRepresentative;
import nz.co.aldazo.hms2.gui.DefaultKeymap;
import nz.co.aldazo.hms2.gui.LookAndFeelChangeManager;
import nz.co.aldazo.hms2.gui.NumericInputAction;

import org.apache.logging.log4j.core.util.OptionConverter;

public class LogEditor implements Editor {
    /**
     * Filled once from two unpackStrings calls; the rest of the class reads labels, layout
     * constraints and name fragments from it by index.
     */
    private static final String[] STRINGS;
    private static final String defaultLabel;
    /**
     * logNames and listNames both hold seven entries in matching order, because the list's
     * selected index i is used directly as settings[i].
     */
    private static final String[] logNames;
    private static final String[] listNames;

    static {
        // decode the packed string table
        String[] strings = new String[49];
        // The first call fills slots from 0 and returns the next free slot, so the second call
        // carries on filling the same array from there.
        int index = unpackStrings("", 4, 102, new int[]{47, 38, 50, 71, 98, 86, 80}, strings, 0);
        unpackStrings("", 8, 107, new int[]{47, 38, 50, 71, 98, 86, 80}, strings, index);
        STRINGS = strings;
        defaultLabel = STRINGS[45];
        logNames = new String[]{STRINGS[38], STRINGS[28], STRINGS[36], STRINGS[29], STRINGS[34], STRINGS[16], STRINGS[25]};
        listNames = new String[]{STRINGS[15], STRINGS[6], STRINGS[26], STRINGS[10], STRINGS[27], STRINGS[1], STRINGS[9]};
    }

    private JPanel mainPanel;
    private JPanel settingsPanel;
    private JPanel summaryPanel;
    private JLabel statusLabel;

    /**
     * Records whether summaryPanel or settingsPanel currently sits in mainPanel's centre slot, so
     * refreshForm swaps them only when the state actually flips.
     */
    private boolean showingSummary;

    private JTextField filePathField;
    private JRadioButton upButton;
    private JRadioButton downButton;
    private JCheckBox enabledBox;
    private JCheckBox sentEnabledBox;
    private JTextField sizeField;
    private JTextField countField;

    /**
     * Holds one entry per log, in logNames order; currentSettings always refers to one of these
     * elements, not to a copy.
     */
    private LogSettings[] settings;
    private LogSettings currentSettings;
    /**
     * Set by applyFormValues whenever a form value differs from the stored one, and cleared by
     * load and store.
     */
    private boolean changed;

    /**
     * Splits a packed string into its length-prefixed segments and unmasks each one.
     */
    private static int unpackStrings(String packed, int firstLength, int key, int[] mask, String[] out, int index) {
        // Starting at -1 makes the first increment land on 0. Each later increment steps over the
        // length character that follows the previous segment.
        int length = firstLength;
        int position = -1;
        while (true) {
            position++;
            // For example, with firstLength 4 the first segment is packed[0..4) and position moves
            // to 4. If more text remains, the character at 4 gives the next length, and the next
            // segment starts at 5.
            char[] chars = packed.substring(position, position + length).toCharArray();
            // The mask index restarts at 0 for each segment, and every character is XORed with key
            // combined with one of the seven mask values in turn.
            for (int j = 0; j < chars.length; j++)
                chars[j] = (char) (chars[j] ^ (key ^ mask[j % 7]));
            // Returns the index after the last slot written, so the caller can continue filling
            // the same array.
            out[index++] = new String(chars).intern();
            if ((position += length) >= packed.length())
                return index;
            length = packed.charAt(position);
        }
    }

    public LogEditor() {
        // Every LogSettings starts with default field values (file is null) until load fills it,
        // so load must run before refreshForm or the list listener touches them.
        settings = new LogSettings[logNames.length];

        for (int i = 0; i < logNames.length; ++i)
            settings[i] = new LogSettings(logNames[i]);
    }

    @Override
    public String getTitle() {
        return STRINGS[0];
    }

    @Override
    public JComponent getUserInterface() {
        // Builds the panels lazily the first time and returns the same panel on later calls.
        if (mainPanel == null) buildUi();
        return mainPanel;
    }

    @Override
    public void load(Properties properties, String path) {
        Properties loggingProperties = QuantumRepresentative.getLog4jProperties();

        // load the log settings
        for (int i = 0; i < settings.length; ++i) {
            // Log names that match either of these two entries, ignoring case, take their settings
            // from the Log4j configuration instead of the editor's properties.
            if (settings[i].logName.equalsIgnoreCase(STRINGS[34]) || settings[i].logName.equalsIgnoreCase(STRINGS[16]))
                settings[i].loadLog4j(loggingProperties);
            else settings[i].load(properties);
        }

        // set the current settings
        currentSettings = settings[0];
        refreshForm();
        // Reset after refreshForm so that loading values into the form is not counted as a user
        // edit.
        changed = false;
    }

    @Override
    public void store(Properties properties, String path) {
        // store each log's settings
        for (int i = 0; i < settings.length; ++i)
            settings[i].store(properties);
        // The form's current values reach the settings only through applyFormValues, which this
        // method does not call.
        changed = false;
    }

    @Override
    public void clear() {
    }

    @Override
    public boolean hasChanged() {
        // Copies any edits still sitting in the form into currentSettings first, so changes made
        // without switching logs are counted; as a side effect it mutates the settings.
        applyFormValues();
        return changed;
    }

    private void buildUi() {
        // set up the main panel
        mainPanel = new JPanel(new BorderLayout(5, 5));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // lay out the child panels
        mainPanel.add(createLogList(), STRINGS[18]);
        mainPanel.add(settingsPanel = createSettingsPanel(), STRINGS[5]);
        // The summary panel is built here but not added; refreshForm swaps it in place of
        // settingsPanel when needed.
        summaryPanel = createSummaryPanel();
    }

    private JPanel createSummaryPanel() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(""), BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        // The grid has eight rows but only three labels are added, so the rows below them stay
        // empty.
        JPanel centrePanel = new JPanel(new GridLayout(8, 1, 5, 5));
        panel.add(centrePanel, STRINGS[46]);

        statusLabel = new JLabel();
        centrePanel.add(statusLabel);
        centrePanel.add(new JLabel(STRINGS[3]));
        centrePanel.add(new JLabel(STRINGS[39]));

        return panel;
    }

    private JPanel createLogList() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(createTitledBorder(STRINGS[47]));

        // Copies the names into a fresh array so the JList does not hold the static array itself.
        String[] names = new String[listNames.length];

        for (int i = 0; i < listNames.length; ++i)
            names[i] = listNames[i];

        final JList list = new JList(names);
        list.setSelectedIndex(0);
        list.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Order matters here: the old log's edits are saved before currentSettings moves,
                // otherwise refreshForm would overwrite the unsaved form values.
                applyFormValues();
                currentSettings = settings[list.getSelectedIndex()];
                refreshForm();
            }
        });

        JScrollPane scrollPane = new JScrollPane(list);
        // A height of 0 leaves the vertical size to the surrounding BorderLayout, while the width
        // is fixed at 150.
        scrollPane.setPreferredSize(new Dimension(150, 0));
        list.setAutoscrolls(true);

        panel.add(scrollPane);

        return panel;
    }

    private void applyFormValues() {
        // The text is normalised through FileUtils.getFixedPath and made absolute before
        // comparing, so the same file written in another form does not count as a change.
        File file = FileUtils.getFixedPath(filePathField.getText()).getAbsoluteFile();
        // A blank path field leaves the stored file untouched.
        if (!filePathField.getText().trim().equals("") && !file.equals(currentSettings.file)) {
            System.out.println(file + STRINGS[8] + currentSettings.file);
            currentSettings.file = file;
            changed = true;
        }
        if (currentSettings.enabled != enabledBox.isSelected()) {
            currentSettings.enabled = enabledBox.isSelected();
            changed = true;
        }
        if (currentSettings.sentEnabled != sentEnabledBox.isSelected()) {
            currentSettings.sentEnabled = sentEnabledBox.isSelected();
            changed = true;
        }

        // If upButton is not selected, DOWN is assumed; the button group keeps exactly one of the
        // two selected once refreshForm has run.
        Log.Direction direction = upButton.isSelected() ? Log.Direction.UP : Log.Direction.DOWN;

        if (direction != currentSettings.direction) {
            System.out.println(direction + STRINGS[19] + currentSettings.direction);
            currentSettings.direction = direction;
            changed = true;
        }
        try {
            // Text that does not parse as an int, such as an empty field, is ignored, leaving the
            // stored size and count as they were.
            int size = Integer.parseInt(sizeField.getText().trim());
            if (size != currentSettings.size) {
                System.out.println(size + STRINGS[19] + currentSettings.size);
                currentSettings.size = size;
                changed = true;
            }

        } catch (NumberFormatException nfe) {
        }
        try {
            int count = Integer.parseInt(countField.getText().trim());
            if (count != currentSettings.count) {
                System.out.println(count + STRINGS[19] + currentSettings.count);
                currentSettings.count = count;
                changed = true;
            }
        } catch (NumberFormatException nfe) {
        }
    }

    private void refreshForm() {

        // Assumes file has already been set by load or loadLog4j.
        String filePath = currentSettings.file.getAbsolutePath();
        filePathField.setText(filePath);
        enabledBox.setSelected(currentSettings.enabled);

        // The checkboxes are enabled only for logs whose name contains these fragments; for the
        // rest they just show the stored value.
        if (currentSettings.logName.indexOf(STRINGS[33]) != -1) enabledBox.setEnabled(true);
        else enabledBox.setEnabled(false);

        sentEnabledBox.setSelected(currentSettings.sentEnabled);
        if (currentSettings.logName.indexOf(STRINGS[21]) != -1) sentEnabledBox.setEnabled(true);
        else sentEnabledBox.setEnabled(false);

        // Size and count are read-only for logs whose name contains either fragment.
        if (currentSettings.logName.indexOf(STRINGS[2]) != -1 || currentSettings.logName.indexOf(STRINGS[17]) != -1) {
            sizeField.setEnabled(false);
            countField.setEnabled(false);
        } else {
            sizeField.setEnabled(true);
            countField.setEnabled(true);
        }

        // Selecting one radio button in the group deselects the other, so only one call is needed.
        if (currentSettings.direction == Log.Direction.UP) upButton.setSelected(true);
        else downButton.setSelected(true);

        sizeField.setText(String.valueOf(currentSettings.size));
        countField.setText(String.valueOf(currentSettings.count));

        // When the path ends with this suffix, the settings form is replaced by the summary panel,
        // and statusLabel text is chosen from the log name.
        boolean shouldBeVisible = filePath.endsWith(STRINGS[24]);
        String logDisplay;

        if (shouldBeVisible) {
            if (currentSettings.logName.indexOf(STRINGS[34]) != -1) {
                logDisplay = STRINGS[31];
            } else {
                logDisplay = STRINGS[4];
            }

            statusLabel.setText(STRINGS[44] + logDisplay + STRINGS[7]);

            // The swap calls validate to re-lay out the changed container, then repaints the whole
            // window.
            if (!showingSummary) {
                mainPanel.remove(settingsPanel);
                mainPanel.add(summaryPanel, STRINGS[30]);
                mainPanel.validate();
                mainPanel.getTopLevelAncestor().repaint();
                showingSummary = true;
            }
        } else {
            if (showingSummary) {
                mainPanel.remove(summaryPanel);
                mainPanel.add(settingsPanel, STRINGS[5]);
                mainPanel.validate();
                mainPanel.getTopLevelAncestor().repaint();
                showingSummary = false;
            }
        }
    }

    private JPanel createSettingsPanel() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));

        JPanel borderPanel = new JPanel(new BorderLayout(5, 5));
        JPanel fileLabelPanel = new JPanel(new GridLayout(1, 1, 5, 5));
        JPanel statesPanel = new JPanel(new GridLayout(2, 1, 5, 5));

        borderPanel.setBorder(createTitledBorder(STRINGS[48]));
        panel.add(borderPanel, STRINGS[35]);
        borderPanel.add(statesPanel, STRINGS[41]);
        borderPanel.add(fileLabelPanel, STRINGS[5]);

        fileLabelPanel.add(filePathField = new JTextField());
        // The path field and the direction buttons are created disabled and refreshForm never
        // enables them, so their contents come only from refreshForm.
        filePathField.setEnabled(false);

        // Both checkboxes start selected and disabled; refreshForm later sets their real state and
        // whether they can be edited.
        statesPanel.add(enabledBox = new JCheckBox(STRINGS[22]));
        enabledBox.setSelected(true);
        enabledBox.setEnabled(false);

        statesPanel.add(sentEnabledBox = new JCheckBox(STRINGS[11]));
        sentEnabledBox.setSelected(true);
        sentEnabledBox.setEnabled(false);

        JPanel panelsPanel = new JPanel(new GridLayout(1, 2, 5, 5));
        panel.add(panelsPanel, STRINGS[5]);

        ButtonGroup group = new ButtonGroup();
        JPanel directionPanel = new JPanel(new GridLayout(2, 1, 5, 5));
        directionPanel.setBorder(createTitledBorder(STRINGS[20]));
        panelsPanel.add(directionPanel);

        directionPanel.add(upButton = new JRadioButton(STRINGS[40]));
        group.add(upButton);
        upButton.setSelected(true);
        upButton.setEnabled(false);

        directionPanel.add(downButton = new JRadioButton(STRINGS[14]));
        group.add(downButton);
        downButton.setSelected(false);
        downButton.setEnabled(false);

        JPanel limitsPanel = new JPanel(new BorderLayout(5, 5));
        limitsPanel.setBorder(createTitledBorder(STRINGS[42]));
        panelsPanel.add(limitsPanel);

        JPanel limitsBorderPanel = new JPanel(new BorderLayout(5, 5));
        limitsPanel.add(limitsBorderPanel, STRINGS[32]);

        JPanel fieldLabelsPanel = new JPanel(new BorderLayout(5, 5));
        limitsBorderPanel.add(fieldLabelsPanel, STRINGS[18]);

        fieldLabelsPanel.add(new JLabel(STRINGS[13]), STRINGS[46]);
        fieldLabelsPanel.add(new JLabel(STRINGS[37]), STRINGS[12]);

        JPanel fieldsPanel = new JPanel(new BorderLayout(5, 5));
        limitsBorderPanel.add(fieldsPanel, STRINGS[5]);

        fieldsPanel.add(sizeField = new JTextField(5), STRINGS[46]);
        fieldsPanel.add(countField = new JTextField(5), STRINGS[12]);

        JPanel noteFieldsPanel = new JPanel(new BorderLayout(5, 5));
        limitsBorderPanel.add(noteFieldsPanel, STRINGS[43]);

        JLabel note = new JLabel(STRINGS[23]);
        noteFieldsPanel.add(note, STRINGS[46]);

        // make sure the fields only accept numeric data
        Keymap sizeKeymap = new DefaultKeymap(sizeField.getKeymap());
        // Each field gets its own keymap because the action is bound to that field; the accepted
        // range is 1 up to Integer.MAX_VALUE.
        sizeKeymap.setDefaultAction(new NumericInputAction(sizeField, 1L, 2147483647L));
        sizeField.setKeymap(sizeKeymap);
        LookAndFeelChangeManager.manageCustomKeymapUpdate(sizeKeymap, sizeField);
        Keymap countKeymap = new DefaultKeymap(countField.getKeymap());
        countKeymap.setDefaultAction(new NumericInputAction(countField, 1L, 2147483647L));
        countField.setKeymap(countKeymap);
        LookAndFeelChangeManager.manageCustomKeymapUpdate(countKeymap, countField);

        return panel;
    }

    private Border createTitledBorder(String title) {
        // Pads the title with a space on each side and adds a 5-pixel inner margin inside the
        // titled border.
        return BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(" " + title + " "), BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }

    /**
     * Holds one log's file, rotation direction, size and count limits, and the two flags, along
     * with how they map to property keys.
     */
    private static class LogSettings {
        private static final String[] PROPERTY_STRINGS;

        static {
            // decode the packed string table
            String[] strings = new String[31];
            // Same unpacking scheme as the outer class, with its own lengths and keys, filling a
            // 31-slot table.
            int index = unpackStrings("", 5, 63, new int[]{116, 113, 14, 65, 86, 41, 116}, strings, 0);
            unpackStrings("", 11, 91, new int[]{116, 113, 14, 65, 86, 41, 116}, strings, index);
            PROPERTY_STRINGS = strings;
        }

        public File file;

        public Log.Direction direction;

        /**
         * Stored in thousands of the property's unit: load divides by 1000 and store multiplies
         * back by 1000.
         */
        public long size;

        public int count;

        public boolean enabled;

        public boolean sentEnabled;

        private String logName;

        public LogSettings(String logName) {

            this.logName = logName;
        }

        public void load(Properties properties) {
            String[] text = PROPERTY_STRINGS;
            // Each key is a shared prefix plus the log name plus a suffix; if the property is
            // missing, the default file name is built from the log name.
            file = FileUtils.getFixedPath(properties.getProperty(text[27] + logName, logName + text[19])).getAbsoluteFile();
            // Enum.valueOf throws IllegalArgumentException if the stored value is not an exact
            // Log.Direction constant name.
            direction = Log.Direction.valueOf(properties.getProperty(text[27] + logName + text[13], text[5]));
            // Integer division truncates: the default 100000 becomes 100, and 250999 becomes 250,
            // which store later writes back as 250000.
            size = PropertiesUtils.getIntProperty(properties, text[27] + logName + text[20], 100000) / 1000;
            count = PropertiesUtils.getIntProperty(properties, text[27] + logName + text[7], 1);
            // The enabled flag is read only for names containing this fragment; every other log is
            // always treated as enabled.
            if (logName.indexOf(text[0]) != -1)
                enabled = PropertiesUtils.getBooleanProperty(properties, text[27] + logName + text[12], false);
            else enabled = true;

            sentEnabled = PropertiesUtils.getBooleanProperty(properties, text[27] + logName + text[9], false);
        }

        public void loadLog4j(Properties properties) {
            String[] text = PROPERTY_STRINGS;
            // The file comes from QuantumRepresentative for two specific names; otherwise file
            // keeps its previous value.
            if (text[18].equals(logName)) file = QuantumRepresentative.getHmsOnlineLogFile();
            else if (text[21].equals(logName)) file = QuantumRepresentative.getFormsDirectorLogFile();
            // A fallback path is used whenever no file has been set, including on the first load
            // of a log whose name matches neither case.
            if (file == null) file = FileUtils.getFixedPath(text[15]).getAbsoluteFile();
            // Direction, enabled and sentEnabled are fixed for Log4j-backed logs rather than read
            // from properties.
            direction = Log.Direction.DOWN;

            // OptionConverter.toFileSize turns the size text into bytes, with a default of
            // 10485760; dividing by 1024 gives 10240 for that default.
            size = OptionConverter.toFileSize(properties.getProperty(text[11] + logName + text[1]), 10485760L) / 1024L;
            count = PropertiesUtils.getIntProperty(properties, text[4] + logName + text[23], 1);
            enabled = true;
            sentEnabled = false;
        }

        public void store(Properties properties) {
            String[] text = PROPERTY_STRINGS;
            // Logs matching either name, ignoring case, are not written at all.
            if (logName.equalsIgnoreCase(text[10]) || logName.equalsIgnoreCase(text[17])) return;
            properties.setProperty(text[28] + logName, file.getAbsolutePath());
            properties.setProperty(text[27] + logName + text[8], direction.toString());
            // Reverses load's division, so a size of 100 is written as 100000.
            properties.setProperty(text[27] + logName + text[2], String.valueOf(size * 1000L));
            properties.setProperty(text[27] + logName + text[6], String.valueOf(count));
            // Each flag is written only for log names containing the matching fragments, so other
            // logs leave those keys unset.
            if (logName.indexOf(text[22]) != -1)
                properties.setProperty(text[27] + logName + text[14], enabled ? text[24] : text[25]);

            if (logName.indexOf(text[3]) != -1 || logName.indexOf(text[16]) != -1)
                properties.setProperty(text[27] + logName + text[29], sentEnabled ? text[30] : text[26]);
        }

    }

    @Override
    public String getUsernameWrapper(boolean value) {
        // Returns null for either argument.
        return null;
    }

}
