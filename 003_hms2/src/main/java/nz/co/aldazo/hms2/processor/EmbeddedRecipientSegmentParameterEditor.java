package nz.co.aldazo.hms2.processor;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nz.co.aldazo.hms2.Utils;

/**
 * A class for editing the parameters of a EmbeddedRecipientSegment message
 * processor.
 */
public class EmbeddedRecipientSegmentParameterEditor implements ParameterEditor {
    public static final String DEFAULT_SEGMENT_NAME = "";

    public static final String DEFAULT_FIELD_DELIMITER = "";

    public static final String DEFAULT_SEGMENT_DELIMITER = "";

    /** The default segment occurence value. */
    public static final int DEFAULT_SEGMENT_OCCURRENCE = 1;

    /** The default field value. */
    public static final int DEFAULT_FIELD = 6;

    /** The segment name field. */
    private JTextField segmentNameField;

    /** The segment delimiter field. */
    private JTextField segmentDelimiterField;

    /** The field delimiter field. */
    private JTextField fieldDelimiterField;

    /** The check box used to enable/disable the segment. */
    private JCheckBox segmentEnabledBox;

    /** The segment occurrence numbers. */
    private JComboBox occurrenceBox;

    /** The component field numbers. */
    private JComboBox fieldBox;

    /** The initial state of segmentEnabledBox. */
    private boolean initialChecked;

    /** The segment name. */
    private String segmentName;

    /** The segment delimiter. */
    private String segmentDelimiter;

    /** The component field delimiter. */
    private String fieldDelimiter;

    /** The segment occurrence number. */
    private int segmentOccurrence;

    /** The component field number. */
    private int field;

    /** The occurrence numbers. */
    private String[] occurrenceChoices = new String[100];

    /**
     * Creates a new EmbeddedRecipientSegmentParameterEditor.
     */
    public EmbeddedRecipientSegmentParameterEditor() {
    }

    /**
     * Gets the user interface component that enables the user to edit the
     * parameters.
     * 
     * @return the user interface component
     */
    @Override
    public JComponent getUserInterface() {
        for (int i = 0; i < occurrenceChoices.length; i++) {
            occurrenceChoices[i] = "" + (i + 1);
        }
        JPanel result = new JPanel(new BorderLayout(5, 5));
        JPanel p1 = new JPanel(new BorderLayout(5, 5));
        segmentEnabledBox = new JCheckBox(stringTable[6], true);
        p1.add(segmentEnabledBox);
        result.add(p1, stringTable[7]);
        result.add(getCenterPanel(), stringTable[16]);
        return result;
    }

    /**
     * Gets the center panel of the interface.
     * 
     * @return the center panel
     */
    public JPanel getCenterPanel() {
        JPanel result = new JPanel(new BorderLayout(5, 5));
        final int N_LINES = 5;
        JPanel titlePanel = new JPanel(new GridLayout(N_LINES, 1, 5, 5));
        JPanel valuePanel = new JPanel(new GridLayout(N_LINES, 1, 5, 5));
        result.add(titlePanel, stringTable[9]);
        result.add(valuePanel, stringTable[19]);
        JPanel p1 = new JPanel(new BorderLayout(5, 5));
        titlePanel.add(new JLabel(stringTable[5]));
        segmentNameField = new JTextField(stringTable[12]);
        p1.add(segmentNameField, stringTable[19]);
        valuePanel.add(p1);
        JPanel p2 = new JPanel(new BorderLayout(5, 5));
        titlePanel.add(new JLabel(stringTable[3]));
        occurrenceBox = new JComboBox(occurrenceChoices);
        occurrenceBox.setSelectedIndex(0);
        JPanel p5 = new JPanel(new BorderLayout(5, 5));
        p2.add(p5, stringTable[0]);
        p5.add(occurrenceBox, stringTable[0]);
        valuePanel.add(p2);
        JPanel p6 = new JPanel(new BorderLayout(5, 5));
        titlePanel.add(new JLabel(stringTable[20]));
        fieldBox = new JComboBox(occurrenceChoices);
        fieldBox.setSelectedIndex(5);
        JPanel p7 = new JPanel(new BorderLayout(5, 5));
        p6.add(p7, stringTable[0]);
        p7.add(fieldBox, stringTable[0]);
        valuePanel.add(p6);
        JPanel p3 = new JPanel(new BorderLayout(5, 5));
        titlePanel.add(new JLabel(stringTable[10]));
        fieldDelimiterField = new JTextField(stringTable[14]);
        p3.add(fieldDelimiterField, stringTable[19]);
        valuePanel.add(p3);
        JPanel p4 = new JPanel(new BorderLayout(5, 5));
        titlePanel.add(new JLabel(stringTable[13]));
        segmentDelimiterField = new JTextField(DEFAULT_SEGMENT_DELIMITER);
        p4.add(segmentDelimiterField, stringTable[19]);
        valuePanel.add(p4);
        return result;
    }

    /**
     * Gets the parameters to be used if the parameter changes were accepted
     * (either because OK was selected or because the parameters had not
     * changed) when the ParameterEditor was cancelled. The parameters are
     * returned in an array.
     * 
     * @return the parameters
     */
    @Override
    public String[] getParameters() {
        initialChecked = segmentEnabledBox.isSelected();
        segmentName = segmentNameField.getText().trim();
        segmentOccurrence = occurrenceBox.getSelectedIndex() + 1;
        field = fieldBox.getSelectedIndex() + 1;
        segmentDelimiter = segmentDelimiterField.getText().trim();
        if (stringTable[11].equals(segmentDelimiter)) {
            segmentDelimiter = DEFAULT_SEGMENT_DELIMITER;
        }
        fieldDelimiter = fieldDelimiterField.getText().trim();
        String useSegment = segmentEnabledBox.isSelected() ? stringTable[17] : stringTable[15];
        String[] result = new String[6];
        result[0] = useSegment;
        result[1] = segmentName;
        result[2] = "" + segmentOccurrence;
        result[3] = "" + field;
        result[4] = fieldDelimiter;
        result[5] = segmentDelimiter;
        return result;
    }

    /**
     * Determines whether the parameters changed.
     * 
     * @return true if the parameters changed
     */
    @Override
    public boolean hasChanged() {
        String s; // The segment delimiter text.
        if (initialChecked != segmentEnabledBox.isSelected()) {
            return true;
        }
        if (!segmentName.equals(segmentNameField.getText().trim())) {
            return true;
        }
        if (segmentOccurrence != occurrenceBox.getSelectedIndex() + 1) {
            return true;
        }
        if (field != fieldBox.getSelectedIndex() + 1) {
            return true;
        }
        s = segmentDelimiterField.getText().trim();
        if (stringTable[18].equals(s)) {
            s = DEFAULT_SEGMENT_DELIMITER;
        }
        if (!segmentDelimiter.equals(s)) {
            return true;
        }
        if (!fieldDelimiter.equals(fieldDelimiterField.getText().trim())) {
            return true;
        }
        return false;
    }

    /**
     * Clears the user interface component and the parameters.
     */
    @Override
    public void clear() {
    }

    /**
     * Sets and presents the parameters. Note that setParameters accepts all of
     * the parameters in an array but there may be less parameters in the array
     * than the getInterface method expects. The order of the parameters is the
     * same as the parameters passed in the setParameters.
     * 
     * @param parameters
     *            the parameters
     */
    @Override
    public void setParameters(String[] parameters) {
        segmentEnabledBox.setSelected(true);
        segmentName = stringTable[8];
        segmentOccurrence = DEFAULT_SEGMENT_OCCURRENCE;
        field = DEFAULT_FIELD;
        fieldDelimiter = stringTable[4];
        segmentDelimiter = DEFAULT_SEGMENT_DELIMITER;
        if (parameters != null && parameters.length > 0 && parameters[0] != null) {
            String[] p = parameters;
            if (parameters[0].equalsIgnoreCase(stringTable[2])
                    || parameters[0].equalsIgnoreCase(stringTable[1])) {
                if (parameters[0].equalsIgnoreCase(stringTable[1])) {
                    segmentEnabledBox.setSelected(false);
                }
                p = new String[parameters.length - 1];
                System.arraycopy(parameters, 1, p, 0, p.length);
            }
            if (p.length >= 1) {
                segmentName = (p[0] == null || p[0].equals("")) ? stringTable[8]
                        : p[0];
            }
            segmentNameField.setText(segmentName);
            if (p.length >= 2) {
                segmentOccurrence = Utils.getIntValue(p[1], DEFAULT_SEGMENT_OCCURRENCE);
            }
            if (segmentOccurrence < 1) {
                segmentOccurrence = DEFAULT_SEGMENT_OCCURRENCE;
            }
            occurrenceBox.setSelectedIndex(segmentOccurrence - 1);
            if (p.length >= 3) {
                field = Utils.getIntValue(p[2], DEFAULT_FIELD);
            }
            if (field < 1) {
                field = DEFAULT_FIELD;
            }
            fieldBox.setSelectedIndex(field - 1);
            if (p.length >= 4) {
                fieldDelimiter = (p[3] == null || p[3].equals("")) ? stringTable[4]
                        : p[3];
            }
            fieldDelimiterField.setText(fieldDelimiter);
            if (p.length >= 5) {
                segmentDelimiter = (p[4] == null || p[4].equals("")) ? DEFAULT_SEGMENT_DELIMITER
                        : p[4];
            }
            segmentDelimiterField.setText(segmentDelimiter);
        }
        initialChecked = segmentEnabledBox.isSelected();
    }

    private static final String[] stringTable;
    static {
        // Decodes the string table: each chunk is followed by the length of the
        // next one and its characters are XOR-masked.
        String[] strings = new String[21];
        int index = 0;
        String string = "";
        int j = string.length();
        int c = 4;
        int key = 58;
        boolean lastPart = false;
        int i = -1;
        while (true) {
            i++;
            char[] ac = string.substring(i, i + c).toCharArray();
            int l = 0;
            do {
                int mask;
                switch (l % 7) {
                case 0:
                    mask = 41;
                    break;
                case 1:
                    mask = 12;
                    break;
                case 2:
                    mask = 78;
                    break;
                case 3:
                    mask = 1;
                    break;
                case 4:
                    mask = 117;
                    break;
                case 5:
                    mask = 18;
                    break;
                default:
                    mask = 6;
                    break;
                }
                ac[l] = (char) (ac[l] ^ (key ^ mask));
                l++;
            } while (l < ac.length);
            strings[index++] = new String(ac).intern();
            i += c;
            if (i < j) {
                c = string.charAt(i);
            } else if (!lastPart) {
                string = "";
                j = string.length();
                c = 6;
                key = 47;
                lastPart = true;
                i = -1;
            } else {
                break;
            }
        }
        stringTable = strings;
    }

}
