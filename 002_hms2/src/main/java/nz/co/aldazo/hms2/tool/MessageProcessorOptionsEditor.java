package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;

import net.zalnoren.common.lang.StringUtils;

import nz.co.aldazo.hms2.ProfileListener;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.processor.MappingMessageProcessor;
import nz.co.aldazo.hms2.processor.MdmApplicationTypeConverter;
import nz.co.aldazo.hms2.processor.PIT2PDFConverter;
import nz.co.aldazo.hms2.processor.PITMessageProcessor;
import nz.co.aldazo.hms2.processor.SMDCDA2HL7MDMConverter;

/**
 * Class that provides the GUI that allows the user to modify the message
 * processor options
 */
public class MessageProcessorOptionsEditor implements CustomEditor {

    private static final String[] labelTexts;

    private static final String[] labelTooltips;

    private static final String[] propertySuffixes;
    private static final int FIRST_INDEX = 0;
    private static final int SECOND_INDEX = 1;
    private static final int FIRST_OPTION = 0;
    private static final int SECOND_OPTION = 1;
    private static final boolean DEFAULT_FLAG = false;
    private JPanel rootPanel;
    private JRadioButton[][] radioButtons;
    private JLabel[] labels;
    private boolean[] selectedStates;
    private JPanel labelColumn;
    private JPanel radioColumn;
    private JPanel[] radioRows;
    private static final String[] strings;

    static {
        // Decode the string table in two passes, each with its own key
        final String[] decoded = new String[40];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u000b';
        int position = -1;
        int key = 43;
        boolean secondPass = false;
        while (true) {
            position++;
            final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                final int mask;
                switch (index % 7) {
                    case 0:
                        mask = 32;
                        break;
                    case 1:
                        mask = 62;
                        break;
                    case 2:
                        mask = 110;
                        break;
                    case 3:
                        mask = 127;
                        break;
                    case 4:
                        mask = 63;
                        break;
                    case 5:
                        mask = 127;
                        break;
                    default:
                        mask = 64;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPass) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u0007';
            position = -1;
            key = 116;
            secondPass = true;
        }
        strings = decoded;
        labelTexts = new String[] {strings[3], strings[7]};
        labelTooltips = new String[] {strings[6], strings[8]};
        propertySuffixes = new String[] {strings[34], strings[16]};
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getUsernameWrapper(final boolean namespace) {
        return null;
    }

    @Override
    public JComponent getUserInterface() {
        if (rootPanel == null) {
            buildInterface();
        }

        return rootPanel;
    }

    private void buildInterface() {
        radioButtons = new JRadioButton[labelTexts.length][2];
        labels = new JLabel[labelTexts.length];
        selectedStates = new boolean[labelTexts.length];

        for (int i = 0; i < labelTexts.length; i++) {
            radioButtons[i][FIRST_OPTION] = new JRadioButton();
            radioButtons[i][SECOND_OPTION] = new JRadioButton();
        }

        rootPanel = new JPanel(new BorderLayout(5, 5));

        rootPanel.add(createMainPanel(), strings[5]);
    }

    private JPanel createMainPanel() {
        final JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(titledBorder(strings[11]));

        labelColumn = new JPanel(new GridLayout(0, 1, 0, 0));
        panel.add(labelColumn, strings[1]);

        for (int i = 0; i < labelTexts.length; i++) {
            labels[i] = new JLabel(labelTexts[i]);
            labels[i].setToolTipText(labelTooltips[i]);
            labelColumn.add(labels[i]);
        }

        radioColumn = new JPanel(new GridLayout(0, 1, 0, 0));
        panel.add(radioColumn, strings[35]);
        radioRows = new JPanel[labelTexts.length];
        for (int i = 0; i < labelTexts.length; i++) {
            radioRows[i] = createRadioRow(radioButtons[i]);
            radioRows[i].setToolTipText(labelTooltips[i]);
            radioColumn.add(radioRows[i]);
        }

        return panel;
    }

    private JPanel createRadioRow(final JRadioButton[] radioButtons) {
        final JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        radioButtons[FIRST_OPTION].setText(strings[37]);
        radioButtons[FIRST_OPTION].setSelected(true);
        panel.add(radioButtons[FIRST_OPTION]);
        radioButtons[SECOND_OPTION].setText(strings[25]);
        panel.add(radioButtons[SECOND_OPTION]);
        final ButtonGroup group = new ButtonGroup();
        group.add(radioButtons[FIRST_OPTION]);
        group.add(radioButtons[SECOND_OPTION]);
        return panel;
    }

    @Override
    public void load(final Properties properties, final String profileName) {
        if (rootPanel == null) {
            buildInterface();
        }
        for (int i = 0; i < labelTexts.length; i++) {
            selectedStates[i] =
                    PropertiesUtils.getBooleanProperty(
                            properties, strings[14] + profileName + propertySuffixes[i], i != SECOND_INDEX);
            radioButtons[i][selectedStates[i] ? FIRST_OPTION : SECOND_OPTION].setSelected(true);
        }
        final String messageProcessors =
                properties.getProperty(strings[14] + profileName + strings[12]);
        final String mapping = properties.getProperty(strings[14] + profileName + strings[32]);
        final String recordType = properties.getProperty(strings[14] + profileName + strings[13]);
        final String type = StringUtils.isBlank(recordType) ? profileName : recordType;
        boolean enableOption = false;
        if (messageProcessors != null) {
            for (int messageProcessorIndex = 0;
                 messageProcessorIndex < MessageSpecEditor.structuredProcessors.length;
                 messageProcessorIndex++) {
                if (messageProcessors.indexOf(MessageSpecEditor.structuredProcessors[messageProcessorIndex])
                        != -1) {
                    enableOption = true;
                }
            }
        }
        setAcknowledgementOptionEnabled(enableOption);
        setConvert2PDFOptionEnabled(type, messageProcessors, mapping);
    }

    /**
     * Mutator for Convert2PDFOptionEnabled.
     *
     * @param profileName Profile name
     * @param messageProcessor Message processor
     * @param mapping Mapping
     */
    public void setConvert2PDFOptionEnabled(
            final String profileName, final String messageProcessor, final String mapping) {
        final boolean shouldEnable =
                strings[30].equals(profileName)
                        || strings[19].equals(profileName)
                        || PITMessageProcessor.class.getName().equals(messageProcessor)
                        || MappingMessageProcessor.class.getName().equals(messageProcessor)
                                && StringUtils.containsIgnoreCase(mapping, strings[38])
                        || MappingMessageProcessor.class.getName().equals(messageProcessor)
                                && StringUtils.containsIgnoreCase(mapping, strings[0]);
        updateConvert2PdfRow(shouldEnable);
    }

    private void updateConvert2PdfRow(final boolean enabled) {
        labelColumn.remove(labels[SECOND_INDEX]);
        radioColumn.remove(radioRows[SECOND_INDEX]);

        if (enabled) {
            radioButtons[SECOND_INDEX][FIRST_OPTION].setEnabled(true);
            radioButtons[SECOND_INDEX][SECOND_OPTION].setEnabled(true);
            labels[SECOND_INDEX].setEnabled(true);
            labelColumn.add(labels[SECOND_INDEX]);
            radioColumn.add(radioRows[SECOND_INDEX]);
        } else {
            radioButtons[SECOND_INDEX][FIRST_OPTION].setEnabled(false);
            radioButtons[SECOND_INDEX][SECOND_OPTION].setEnabled(false);
            radioButtons[SECOND_INDEX][SECOND_OPTION].setSelected(true);
            labels[SECOND_INDEX].setEnabled(false);
        }
        getUserInterface().validate();
    }

    /**
     * Mutator for AcknowledgementOptionEnabled.
     *
     * @param enabled Enabled or disabled
     */
    public void setAcknowledgementOptionEnabled(final boolean enabled) {
        if (enabled) {
            radioButtons[FIRST_INDEX][FIRST_OPTION].setSelected(true);
            radioButtons[FIRST_INDEX][FIRST_OPTION].setEnabled(false);
            radioButtons[FIRST_INDEX][SECOND_OPTION].setSelected(false);
            radioButtons[FIRST_INDEX][SECOND_OPTION].setEnabled(false);
            labels[FIRST_INDEX].setEnabled(false);
        } else {
            radioButtons[FIRST_INDEX][FIRST_OPTION].setEnabled(true);
            radioButtons[FIRST_INDEX][SECOND_OPTION].setEnabled(true);
            labels[FIRST_INDEX].setEnabled(true);
        }
    }

    @Override
    public void store(final Properties properties, final String profileName) {
        if (rootPanel == null) {
            buildInterface();
        }
        if (StringUtils.isBlank(profileName)) {
            return;
        }
        for (int i = 0; i < labelTexts.length; i++) {
            selectedStates[i] = radioButtons[i][FIRST_OPTION].isSelected();
            properties.setProperty(
                    strings[9] + profileName + propertySuffixes[i],
                    selectedStates[i] ? strings[4] : strings[17]);
        }
        if (selectedStates[SECOND_INDEX]) {
            properties.setProperty(
                    strings[14] + profileName + strings[24],
                    PIT2PDFConverter.class.getName());
        }
        final String messageProcessor = properties.getProperty(strings[14] + profileName + strings[10]);

        if (messageProcessor != null && messageProcessor
                .trim()
                .equalsIgnoreCase(strings[22])) {
            final String convert2pdf = properties.getProperty(strings[14] + profileName + strings[36]);

            if (StringUtils.isBlank(convert2pdf)) {
                properties.setProperty(
                        strings[14] + profileName + strings[18],
                        SMDCDA2HL7MDMConverter.class.getName());
            }
        }

        final String recordType = properties.getProperty(strings[14] + profileName + strings[13]);

        if (recordType != null && recordType
                .trim()
                .equalsIgnoreCase(strings[21])) {
            final String convert2pdf = properties.getProperty(strings[14] + profileName + strings[33]);

            if (StringUtils.isBlank(convert2pdf)) {
                properties.setProperty(
                        strings[14] + profileName + strings[27],
                        MdmApplicationTypeConverter.class.getName());
            }
        }
    }

    @Override
    public void clear() {
        if (rootPanel == null) {
            return;
        }
        for (int i = 0; i < labelTexts.length; i++) {
            selectedStates[i] = i != SECOND_INDEX;
            radioButtons[i][selectedStates[i] ? FIRST_OPTION : SECOND_OPTION].setSelected(true);
        }
    }

    @Override
    public boolean hasChanged() {
        if (rootPanel == null) {
            return false;
        }
        for (int i = 0; i < labelTexts.length; i++) {
            if ((selectedStates[i] && radioButtons[i][SECOND_OPTION].isSelected())
                    || (!selectedStates[i] && radioButtons[i][FIRST_OPTION].isSelected())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onItemChanged(final List items) {
        // no-op
    }

    @Override
    public void addListener(final ProfileListener listener) {
    }

    private static Border titledBorder(final String title) {
        return BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(" " + title + " "), BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }

    /**
     * Method to test the MessageProcessorOptionsEditor class.
     *
     * @param args Command-line arguments
     */
    public static void main(final String[] args) {
        final Properties properties = new Properties();
        final String profileName = strings[29];
        properties.setProperty(strings[26], strings[31]);
        final JFrame frame = new JFrame(strings[2]);
        final MessageProcessorOptionsEditor editor = new MessageProcessorOptionsEditor();
        frame.getContentPane().setLayout(new BorderLayout(5, 5));
        frame.getContentPane().add(editor.getUserInterface(), strings[28]);

        final JPanel panel = new JPanel(new BorderLayout(5, 5));
        final JButton button = new JButton(strings[15]);

        button.addActionListener(
                new ActionListener() {
                    private final String storeProfileName;

                    {
                        // Decode the profile name used when storing
                        final char[] chars = "".toCharArray();
                        int index = 0;
                        do {
                            final int mask;
                            switch (index % 7) {
                                case 0:
                                    mask = 64;
                                    break;
                                case 1:
                                    mask = 53;
                                    break;
                                case 2:
                                    mask = 70;
                                    break;
                                case 3:
                                    mask = 20;
                                    break;
                                case 4:
                                    mask = 60;
                                    break;
                                case 5:
                                    mask = 121;
                                    break;
                                default:
                                    mask = 47;
                                    break;
                            }
                            chars[index] = (char) (chars[index] ^ (63 ^ mask));
                            index++;
                        } while (index < chars.length);
                        storeProfileName = new String(chars).intern();
                    }

                    @Override
                    public void actionPerformed(final ActionEvent event) {
                        editor.store(properties, storeProfileName);

                        try {
                            properties.store(System.out, null);
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }

                        if (editor.labels[SECOND_INDEX].isEnabled()) {
                            editor.updateConvert2PdfRow(false);
                        } else {
                            editor.updateConvert2PdfRow(true);
                        }
                    }
                });

        panel.add(button, strings[20]);
        frame.getContentPane().add(panel, strings[23]);
        frame.pack();
        frame.setVisible(true);
        editor.load(properties, strings[39]);
    }
}
