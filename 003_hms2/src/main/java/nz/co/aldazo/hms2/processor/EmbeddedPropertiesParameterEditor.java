package nz.co.aldazo.hms2.processor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import nz.co.aldazo.hms2.exception.HMSException;

/** Parameter editor for embedded properties. */
public class EmbeddedPropertiesParameterEditor implements ParameterEditor, FocusListener, ActionListener {
// Changed flag
    protected boolean changed = false;

// Our GUI components
    private JTextField[] textFields = new JTextField[2];
    private JPanel[] valuePanels = new JPanel[2];
    private JLabel[] valueLabels = new JLabel[2];
    private JRadioButton primaryRadio;
    private JRadioButton secondaryRadio;
    private String[] typeValues;
    private String[] fieldLabels;
    private JButton firstButton;
    private JButton secondButton;
    private JComboBox typeCombo;
    private JCheckBox enabledBox;

// Truth values to track focus events
    private boolean firstFieldFocused;
    private boolean secondFieldFocused;

// Component's snapshot
    private boolean selectedSnapshot;

// Currently selected type
    private int comboIndex = 0;

// Selected type
    private int typeIndex = 0;

// List of entries
    private List<String[]> entries;

// Type of checking
    private static final String[] fullTypes;
    private static final String[] comboItems;


/** Setup the parameter editor's event control. */
public EmbeddedPropertiesParameterEditor () {
  // Texts for the field labels
  fieldLabels = new String[] { strings[20], strings[ 6] };

  // Focus events
  firstFieldFocused = false; secondFieldFocused = false;

  // An entry list
  entries = new ArrayList<String[]>();
  }

/** Get GUI components. */
@Override
public JComponent getUserInterface () {
  JPanel basicPanel, enabledPanel;

  // Construct components for user interface
  basicPanel = new JPanel (new BorderLayout (5, 5));
  enabledPanel = new JPanel(new BorderLayout (5, 5));

  enabledBox = new JCheckBox (strings[36], true);
  enabledBox.addChangeListener (new ChangeListener () {
    // String table of the listener
    private static final String[] typeStrings;

    // String table population
    static {
      String[] decryptedStrings = new String[3];
      int stringCount = 0;
      String encryptedString = "";
      int stringEnd = encryptedString.length();
      int len = 10;
      int stringPos = -1;
      while (true) {
        stringPos++;
        char[] decryptedChars = encryptedString.substring(stringPos, stringPos + len).toCharArray();
        int offset = 0;
        do {
          int index;
          switch (offset % 7) {
            case 0:
              index = 104;
              break;
            case 1:
              index = 116;
              break;
            case 2:
              index = 37;
              break;
            case 3:
              index = 98;
              break;
            case 4:
              index = 35;
              break;
            case 5:
              index = 81;
              break;
            default:
              index = 17;
              break;
          }
          decryptedChars[offset] = (char) (decryptedChars[offset] ^ (114 ^ index));
          offset++;
        } while (offset < decryptedChars.length);
        decryptedStrings[stringCount++] = new String(decryptedChars).intern();
        // Each following string is preceded by its length
        if ((stringPos += len) >= stringEnd) break;
        len = encryptedString.charAt(stringPos);
      }
      typeStrings = decryptedStrings;
    }

    @Override
    public void stateChanged (ChangeEvent e) {
      int flagValue = MessageProcessor.getFlagValue();
      if (enabledBox.isSelected ()) {
        if (typeCombo.getItemCount () != comboItems.length) return;

        int i = typeCombo.getSelectedIndex ();

        if (i != 0) typeIndex = i - 1;

        typeCombo.removeItemAt (1);

        if (i != 0) typeCombo.setSelectedIndex (i - 1);

        typeValues = new String [] { typeStrings[2], typeStrings[0] };

        if (flagValue != 0) return;
        }
      if (typeCombo.getItemCount () == comboItems.length - 1) {
        // Transfer current selection
        int i = typeCombo.getSelectedIndex ();

        if (i != 0) typeIndex = i + 1;

        typeCombo.insertItemAt (typeStrings[1], 1);
        if (i != 0) typeCombo.setSelectedIndex (i + 1);
        typeValues = fullTypes;
        }
      }
    });
  enabledPanel.add(enabledBox);
  basicPanel.add (enabledPanel, strings[0]);
  basicPanel.add (getCenterPanel(), strings[19]);

  return basicPanel;
  }

/** Get center panel. */
public JPanel getCenterPanel() {
  // Panels of the layout
  JPanel borderPanel = new JPanel(new BorderLayout(5, 5));
  JPanel gridPanel = new JPanel(new GridLayout(3, 1, 5, 5));
  JPanel sectionGridPanel = new JPanel(new GridLayout(2, 1, 5, 5));
  JPanel basicLabelPanel = new JPanel(new BorderLayout(5, 5));
  JPanel checkTypePanel = new JPanel(new BorderLayout(5, 5));

  // Flag value for switching checks and processing
  int flagValue = MessageProcessor.getFlagValue();

  JPanel typePanel = new JPanel(new BorderLayout(5, 5));
  // Panels that are created but not used
  new JPanel(new FlowLayout(FlowLayout.RIGHT));
  JPanel useInPanel = new JPanel(new BorderLayout(5, 5));
  new JPanel(new GridLayout(1, 4, 5, 5));
  JPanel buttonPanel = new JPanel(new GridLayout(1, 1, 5, 5));

  // Panel for the buttons and their label
  JPanel checkPanel9 = new JPanel(new BorderLayout(5, 5));
  JPanel buttonPanel1 = new JPanel(new GridLayout(1, 2, 5, 5));
  JPanel[] along = new JPanel[2];

  // Create buttons
  firstButton = new JButton(strings[26]); secondButton = new JButton(strings[8]);

  // Add action listeners
  firstButton.addActionListener(this); secondButton.addActionListener(this);

  // Pack the GUI
  buttonPanel1.add (firstButton); buttonPanel1.add (secondButton);
  checkPanel9.add (new JLabel(strings[18]), strings[9]);
  checkPanel9.add (buttonPanel1, strings[17]);

  // Add final panel
  buttonPanel.add (checkPanel9);

  // Create components for the used type section
  // Labels for the radio buttons and the combo box
  JLabel radioLabel = new JLabel(strings[32]);
  JLabel typeLabel = new JLabel(strings[23]);

  // Default view
  typeValues = new String[] { strings[27], strings[29] };

  // Combo box
  typeCombo = new JComboBox(comboItems);
  typeCombo.removeItemAt(1);
  typeCombo.addActionListener(new ActionListener() {
    // String table of the listener
    private static final String[] replacements;

    // String table population
    static {
      String[] decryptedStrings = new String[4];
      int stringCount = 0;
      String encryptedString = "";
      int stringEnd = encryptedString.length();
      int len = 2;
      int stringPos = -1;
      int key = 55;
      boolean secondPart = false;
      while (true) {
        stringPos++;
        char[] decryptedChars = encryptedString.substring(stringPos, stringPos + len).toCharArray();
        int offset = 0;
        do {
          int index;
          switch (offset % 7) {
            case 0:
              index = 95;
              break;
            case 1:
              index = 96;
              break;
            case 2:
              index = 117;
              break;
            case 3:
              index = 17;
              break;
            case 4:
              index = 101;
              break;
            case 5:
              index = 19;
              break;
            default:
              index = 38;
              break;
          }
          decryptedChars[offset] = (char) (decryptedChars[offset] ^ (key ^ index));
          offset++;
        } while (offset < decryptedChars.length);
        decryptedStrings[stringCount++] = new String(decryptedChars).intern();
        // Each following string is preceded by its length
        if ((stringPos += len) < stringEnd) {
          len = encryptedString.charAt(stringPos);
          continue;
        }
        if (secondPart) break;
        // Second part of the table uses its own key
        encryptedString = "";
        stringEnd = encryptedString.length();
        len = 2;
        stringPos = -1;
        key = 24;
        secondPart = true;
      }
      replacements = decryptedStrings;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Truth value for deleting older entries with the same type and similar properties
      boolean deleteOldEntries = false;

      // Truth values to skip some checks
      boolean skipCheck = false;
      boolean skipNullCheck = false;

      // Flag value for flow control
      int flagValue = MessageProcessor.getFlagValue();

      // Values to load
      String[] valuesToLoad = null;

      // Set the combo index to selection index
      comboIndex = typeCombo.getSelectedIndex();

      // Get values
      valuesToLoad = currentValues();

      // Loop through values to prepare entry objects
      for (int i = 0; i < valuesToLoad.length; i++) {
        // Check whether current object is empty
        if (valuesToLoad[i] == null) {
          skipNullCheck = true;

          // Check whether it has to be skipped
          if (flagValue != 0) break;
        }

        // Check whether strings are empty
        if (valuesToLoad[i].equals(""))
          skipCheck = true;

        // Check whether the property has to be checked
        if (i == 0 || i == 1)
          do {
            // Check properties embedded with < and >
            int startTag = valuesToLoad[i].indexOf('<');
            int endTag = valuesToLoad[i].indexOf('>');

            // If either start or end tags don't exist, exit loop
            if (startTag == -1 || endTag == -1) break;

            String tag = valuesToLoad[i].substring(startTag + 1, endTag);

            // If embedded properties is the case, modify text
            if (tag.equals(replacements[3])) {
              valuesToLoad[i] = valuesToLoad[i].substring(0, startTag) + replacements[2] + valuesToLoad[i].substring(endTag + 1);

              if (flagValue != 0) continue;
            }

            if (tag.equals(replacements[1])) {
              valuesToLoad[i] = valuesToLoad[i].substring(0, startTag) + replacements[0] + valuesToLoad[i].substring(endTag + 1);
            }
          } while (flagValue != 0);

          // Check whether the check must be broken
          if (flagValue == 0) break;
      }

      // Try to get a hit
      int newLength = indexOfEntry(valuesToLoad[0]);
      int origLength = indexOfEntry(valuesToLoad[3]);

      // If we've got some values to test, check them
      if (!skipNullCheck && origLength == -1 && newLength == -1 && !skipCheck) {
        // Add new entry
        entries.add(valuesToLoad);

        // By default, something has changed
          changed = true;
        }

        if (!skipNullCheck && origLength != -1 && newLength == -1) {
          // Check against similar types
          if (!valuesToLoad[3].equals(typeValues[0])) {
            // Loop through entries to find a similar reference
            int i = 0;
            do {
              if (i >= entries.size()) break;

              // Get current entry
              String[] currentEntry = entries.get(i);

              // Check for equality
              if (currentEntry[3].equalsIgnoreCase(typeValues[typeIndex])) {
                  // Check for such entries
                  int j = 0;
                  do {
                    if (j >= currentEntry.length) break;

                    // Compare property values
                    if (!currentEntry[j].equals(valuesToLoad[j]) &&
                      !valuesToLoad[j].equals("")) {
                      deleteOldEntries = true;

                      // If two are found, there's no reason to continue
                      if (flagValue != 0) break;
                      }

                    j++;
                  } while (flagValue != 0);
                }

              i++;
            } while (flagValue != 0);
          }

          if (deleteOldEntries) {
            // Remove replaced entry and add a new one
              entries.remove(origLength);
              entries.add(valuesToLoad);

            // Something has changed
              changed = true;
            }

          // Check whether the custom entry has emerged
          if (valuesToLoad[3].equals(typeValues[0])) {
            // Delete remaining entries
            entries.remove(origLength);
            entries.add(valuesToLoad);

            // And mark something has changed
              changed = true;
            }
          }

            // Clean remaining entries
          if (skipCheck && !valuesToLoad[3].equals(typeValues[0]) &&
            origLength != -1) entries.remove(origLength);

          // Clear all values
          textFields[0].setText(""); textFields[1].setText("");

          // Free radio button
          primaryRadio.setSelected(true);

          // Show file data for first entry
          showEntry(comboIndex);

          // Selected type index
          typeIndex = comboIndex;
        }
      });

      // User interface setup
  JPanel subCheckPanel = new JPanel(new GridLayout(1, 1, 5, 5));
  typePanel.add (typeLabel, strings[1]);
  typePanel.add (typeCombo, strings[19]);

// Create components for the additional fields
  primaryRadio = new JRadioButton(strings[39]);
  secondaryRadio = new JRadioButton(strings[2]);

// Add action listeners
  primaryRadio.addActionListener(this); secondaryRadio.addActionListener(this);

// Create button group for the radio buttons
  ButtonGroup radio = new ButtonGroup(); radio.add(primaryRadio);
  primaryRadio.setSelected(true); radio.add(secondaryRadio);

// Pass components to necessary panels
  checkTypePanel.add (primaryRadio, strings[1]);
  checkTypePanel.add (secondaryRadio, strings[19]);
  subCheckPanel.add(checkTypePanel);

// Pass components to necessary panels
  basicLabelPanel.add(radioLabel, strings[1]);
  basicLabelPanel.add(subCheckPanel, strings[19]);

// Common fields
  for (int i = 0; i < textFields.length; i++) {
    along[i] = new JPanel(new GridLayout(1, 1, 5, 5));
    valuePanels[i] = new JPanel(new BorderLayout(5, 5));
    valueLabels[i] = new JLabel(fieldLabels[i]);
    textFields[i] = new JTextField();
    textFields[i].addFocusListener(this);
    valuePanels[i].add(valueLabels[i], strings[1]);
      valuePanels[i].add(textFields[i], strings[19]);
    along[i].add(valuePanels[i]);

    // Stop after the first field unless the flag is set
    if (flagValue == 0) {
      int counter = HMSException.getFlagValue();
      counter++;
      HMSException.setFlagValue(counter);
      break;
    }
  }

// Clear fields
  textFields[0].setText(""); textFields[1].setText("");

// Package everything for the grid panel
  gridPanel.add (typePanel); gridPanel.add (along[0]);
  gridPanel.add (along[1]);

// Put the buttons and the radio buttons together
  sectionGridPanel.add(buttonPanel); sectionGridPanel.add(basicLabelPanel);

// Put different panels into the border panel
  borderPanel.add(gridPanel, strings[19]);
    borderPanel.add(sectionGridPanel, strings[30]);

// Place everything into the outer panel
  useInPanel.add(borderPanel, strings[7]);

// Return outer panel
  return useInPanel;
  }

/** Handle button events. */
@Override
public void actionPerformed (ActionEvent e) {
  Object eventSource = e.getSource();

  // Values for flow control
  int modeValue = MessageProcessor.getMode();

  // Append text for the first button
  if (eventSource == firstButton) {
    // Store text
    String oldText = null;
    if (firstFieldFocused) oldText = textFields[0].getText().trim();
        if (secondFieldFocused) oldText = textFields[1].getText().trim();

    // Prepare new text
    String newText = oldText + strings[38];

    // Store text to text fields
    if (firstFieldFocused) { textFields[0].setText(newText); textFields[0].requestFocus(); }
    if (secondFieldFocused) { textFields[1].setText(newText); textFields[1].requestFocus(); }

    // Flow control
    if (modeValue == 0) return;
    }

  if (eventSource == secondButton) {
    // Store text
    String oldText = null;
    if (firstFieldFocused) oldText = textFields[0].getText().trim();
    if (secondFieldFocused) oldText = textFields[1].getText().trim();

    // Prepare new text
    String newText = oldText + strings[13];

    // Store text to text fields
    if (firstFieldFocused) { textFields[0].setText(newText); textFields[0].requestFocus(); }
    if (secondFieldFocused) { textFields[1].setText(newText); textFields[1].requestFocus(); }
    }
  }

/** Handle focus events. */
@Override
public void focusLost (FocusEvent e) {
  Object eventSource = e.getSource();
  firstFieldFocused = false; secondFieldFocused = false;
  if (eventSource == textFields[0]) firstFieldFocused = true;
  if (eventSource == textFields[1]) secondFieldFocused = true;
  }

/** Handle focus events. */
@Override
public void focusGained (FocusEvent e) { }

/** Get parameters. */
@Override
public String[] getParameters() {
  // Loop modes
  int modeValue = MessageProcessor.getMode();

  // Reset the changed flag
  changed = false;

  // Truth text for the enabled box and data type
  String useText = null;

  // Loop through count values
  int dataCount = 1;

  // Refresh the snapshot
  selectedSnapshot = enabledBox.isSelected();

  // Override text for useText string
  if (enabledBox.isSelected()) useText = strings[16];
    else useText = strings[12];

  // Check the size of the entry list; if there's no data, then we send a default set
  if (entries.size() == 0) return new String [] { useText, "", strings[15], "", strings[12], strings[35] };

  // Create a default set of properties with custom values
  String[] finalParameters = new String[entries.size() * 4 + 2];
  finalParameters[0] = useText; finalParameters[1] = Integer.toString(entries.size());

  // Loop through entries to process a prectical set
  for (int j = 0; j < entries.size(); j++) {
    // Get current entry
    String[] currentEntry = entries.get(j);

    // Loop through value components
    for (int i = 0; i < 4; i++) {
      // Loop through values to check embedded tags
      if (i == 0 || i == 1)
        do {
          // Check properties embedded with < and >
          int startingTag = currentEntry[i].indexOf('<');
          int endingTag = currentEntry[i].indexOf('>');

          // If either start or end tags don't exist, exit loop
          if (startingTag == -1 || endingTag == -1) break;

          String tag = currentEntry[i].substring(startingTag + 1, endingTag);

          // If embedded properties is the case, modify text
          if (tag.equals(strings[40])) {
            currentEntry[i] = currentEntry[i].substring(0, startingTag) + strings[14] + currentEntry[i].substring(endingTag + 1);

            if (modeValue == 0) continue;
          }

          if (tag.equals(strings[5])) {
            currentEntry[i] = currentEntry[i].substring(0, startingTag) + strings[41] + currentEntry[i].substring(endingTag + 1);
          }
          // A tag that is neither marker is kept as it is, so stop looking
          else break;
        } while (modeValue == 0);

      // Add string value to final parameters
      finalParameters[dataCount + 1] = currentEntry[i]; ++dataCount;

      // Check whether the data should be changed
      if (modeValue != 0) break;
    }

    // Check whether the processing has been disabled
    if (modeValue != 0) break;
  }

  // Return the final parameter set
  changed = false; return finalParameters;
}

/** Check whether the parameter editor has changed. */
@Override
public boolean hasChanged () {
  // Flag boolean
  int flagValue = MessageProcessor.getFlagValue();

  // Truth values to check parameters
  boolean skipNullCheck = false;
  boolean skipCheck = false;
  boolean deleteOldEntries = false;

  // Length for values
  int newLength = -1;

  // Strings for values
  String[] valuesToLoad = null;

  // Get current values
  valuesToLoad = currentValues();

  // Loop through values to find empty ones
  for (String value : valuesToLoad) {
    // Check whether value is empty
    if (value.equals("")) skipCheck = true;
    if (value == null) { skipNullCheck = true; if (flagValue != 0) break; }
    if (flagValue == 0) break;
    }

  // Try to get a hit
  newLength = indexOfEntry(valuesToLoad[0]);
  int origLength = indexOfEntry(valuesToLoad[3]);

    // If we've got values to check, check them
    if (!skipNullCheck && origLength == -1 && newLength == -1 && !skipCheck) {
    // Add new entry
    entries.add(valuesToLoad);

    // By default, something has changed
        changed = true;
      }

      if (!skipNullCheck && origLength != -1 && newLength == -1) {
          // Check against similar types
          if (!valuesToLoad[3].equals(typeValues[0])) {
            // Loop through entries to find a similar reference
            int i = 0;
            do {
              if (i >= entries.size()) break;

              // Get current entry
              String[] currentEntry = entries.get(i);

              // Check for equality
              if (currentEntry[3].equalsIgnoreCase(typeValues[comboIndex])) {
                  // Check for such entries
                  int j = 0;
                  do {
                    if (j >= currentEntry.length) break;

                    // Compare property values
                    if (!decodeMarkers(currentEntry[j]).equals(valuesToLoad[j]) && !valuesToLoad[j].equals("")) {
                      deleteOldEntries = true;

                      // If two are found, there's no reason to continue
                      if (flagValue != 0) break;
                      }

                    j++;
                  } while (flagValue != 0);
                }

              i++;
            } while (flagValue != 0);
          }

          if (deleteOldEntries) {
            // Remove replaced entry and add a new one
              entries.remove(origLength);
              entries.add(valuesToLoad);

            // Something has changed
              changed = true;
            }

          // Check whether the custom entry has been modified
          if (valuesToLoad[3].equals(typeValues[0])) {
            for (int i = 0; i < entries.size(); i++) {
              // Get current entry
              String[] currentEntry = entries.get(i);

              if (currentEntry[3].equalsIgnoreCase(typeValues[comboIndex])) {
                  int j = 0;
                  do {
                    if (j >= currentEntry.length) break;

                    // Compare property values
                    if (!decodeMarkers(currentEntry[j]).equals(valuesToLoad[j])) {
                      deleteOldEntries = true;
                      if (flagValue != 0) break;
                      }

                    j++;
                  } while (flagValue != 0);
                }

              if (flagValue == 0) break;
            }

            if (deleteOldEntries) {
              // Remove replaced entry and add a new one
                entries.remove(origLength);
                entries.add(valuesToLoad);

              // Something has changed
                changed = true;
              }
          }
          }

        // Check whether the empty values are still here, so that the entry should
        // be removed, and not even be created
        if (skipCheck && !valuesToLoad[3].equals(typeValues[0]) && origLength != -1) entries.remove(origLength);

    // Return true if values have changed
    return (changed) || selectedSnapshot != enabledBox.isSelected();
  }

/** Clear parameter editor to remove external file reference. */
@Override
public void clear () { entries.clear(); changed = false; }

/** Load file list. */
private void loadEntries(String[] values) {
  // Values for flow control
  int modeValue = MessageProcessor.getMode();

  // If the parameter set is null, abandon ship
  if (values == null) return;

  // Truth values to check properties
  boolean skipCheck = false;

  // Values for loading checks
  int j = 1, newLength = -1, origLength = -1;

  // Add all the rest of the entries to the list
  for (int i = 0; i < (values.length - 1) / 4; i++) {
    // Storage array for property creation
    String[] otherEntry = new String[] { "", "", strings[16], "" };
    skipCheck = false;

    // Loop through values to add them nicely
    for (int k = 0; k < 4; k++) {
      if (values[j] == null || values[j].equals("")) skipCheck = true;

      // Try to get a hit
      if (k == 0) newLength = indexOfEntry(values[j]);
      if (k == 3) origLength = indexOfEntry(values[j]);

      // Increment the index
      ++j;

      // Check values
      if (modeValue != 0) break;
    }

    // Add entry only if nothing's been found
    if (!skipCheck && newLength == -1 && origLength == -1) {
      // Copy new entry and add it to the entries list
      System.arraycopy(values, j - 4, otherEntry, 0, 4); entries.add(otherEntry);
      }

      // If old stuff has been found, copy new stuff to new location and remove older version
      if (!skipCheck && newLength == -1 && origLength != -1) {
      // Copy new entry and add it to the entries list
      System.arraycopy(values, j - 4, otherEntry, 0, 4); entries.remove(origLength); entries.add(otherEntry);
      }

      // Flow control
      if (modeValue != 0) break;
    }
  }

/** Get current values. */
private String[] currentValues() {
  // Flag boolean
  int flagValue = MessageProcessor.getFlagValue();

  // Create default set of properties
  String[] finalValues = new String [4];

  // Take values from text fields
  finalValues[0] = textFields[0].getText().trim(); finalValues[1] = textFields[1].getText().trim();

  // Check the radio buttons
  if (primaryRadio.isSelected()) {
    finalValues[2] = strings[16];

    // Flow control
    if (flagValue == 0) finalValues[2] = strings[12];
    }
    else
      finalValues[2] = strings[12];

  // Load the value of the selected type
  finalValues[3] = typeValues[typeIndex];

  // Return the values from the component
  return finalValues;
  }

/** Check whether the properties file list contains such an entry. */
private int indexOfEntry(String s) {
  // Truth value to test entries
  boolean entryFound = false;

  // Flow control
  int modeValue = MessageProcessor.getMode();

  // Loop through list of entries
  for (int i = 0; i < entries.size(); i++) {
    // Get current entry
    String[] currentEntry = entries.get(i);

  // Try to find properties
  if (currentEntry[3].equalsIgnoreCase(s)) return i;

  // This one is custom
  if (decodeMarkers(currentEntry[0]).equalsIgnoreCase(s)) {
    String[] fields = currentValues();

    // Find equality
    if (currentEntry[3].equals(fields[3])) {
      // If similar entry was found
      for (int j = 0; j < currentEntry.length; j++) {
        // Compare values
        if (!decodeMarkers(currentEntry[j]).equals(fields[j])) { entryFound = true; if (modeValue == 0) break; }

        // Check others too
        if (modeValue != 0) break;
      }

      // Break loop if entry was found
      if (entryFound) return -1;
      }

      // Return index value
      return i;
    }

  // Check whether the entry has been found
  if (modeValue != 0) break;
      }

  // If everything else has failed, we've got a loser here
  return -1;
  }

/** Show file entry. */
private void showEntry(int index) {
  // Values for flow control
  int modeValue = MessageProcessor.getMode();
  if (comboIndex == -1) return;

  // Truth value
  boolean foundEntry = false;

  // Show default values if the list is empty
  if (entries.isEmpty()) {
    // Check against optional values
    if (!typeValues[index].equalsIgnoreCase(strings[35])) return;

    // Set value to fields
    textFields[0].setText(strings[22]); textFields[1].setText("");

    // Select the secondary radio button
    secondaryRadio.setSelected(true);

    // Flow control
    if (modeValue == 0) return;
    }

    // Loop through entries
    for (int i = 0; i < entries.size(); i++) {
      // Get current entry
      String[] currentEntry = entries.get(i);

      // Check for null, the entry length and the type of the entry
      if (currentEntry != null && currentEntry.length >= 4 && currentEntry[3].equalsIgnoreCase(typeValues[index])) {
      // Show the entry's values in the text fields
      textFields[0].setText(decodeMarkers(currentEntry[0])); textFields[1].setText(decodeMarkers(currentEntry[1]));

      // Check data type and second parameter state
      if (currentEntry[3].equals(typeValues[0])) {
        // If values are empty, show special text
        if (currentEntry[0].equals("")) textFields[0].setText(strings[15]);

          // Text field is empty
        if (currentEntry[1].equals("")) textFields[1].setText("");
        }

      // Check third parameter
      if (currentEntry[2].equalsIgnoreCase(strings[12])) { secondaryRadio.setSelected(true); if (modeValue != 0) primaryRadio.setSelected(true); }
        else
          primaryRadio.setSelected(true);

      // Entry has been found
      foundEntry = true;

      // Break the loop asked
      if (modeValue == 0) break;
      }

      // Check whether the indexing is continued
      if (modeValue != 0) break;
    }

  // No index has been found, so set deafult values
  if (!foundEntry) {
    // Set default value to start with
    textFields[0].setText(""); textFields[1].setText("");

    // Set radio button value to default
    primaryRadio.setSelected(true);
    }
  }

/** Decode properties markers. */
private String decodeMarkers(String s) {
  // Flag boolean
  int flagValue = MessageProcessor.getFlagValue();
  if (s.equals("")) return s;
  // Loop through decoded characters
  for (int k = 0; k < 2; k++) {
    // Strings to lookup
    String[] properties = new String[] { strings[10], strings[11] };

    // Strings to replace with
    String[] replacements = new String[] { strings[3], strings[28] };

    // Hunt for the properties
    while (true) {
      // Create index location
      int currentIndex = s.indexOf(properties[k]);

      // If -1, then exit loop
      if (currentIndex == -1) break;

      // Split and feed new values
      s = s.substring(0, currentIndex) + replacements[k] + s.substring(currentIndex + 2);

      // If checking is disabled, exit loop
      if (flagValue == 0) break;
      }

      // If no flag, exit loop
      if (flagValue == 0) break;
    }

  // Return properties marker
  return s;
  }

/** Fill parameter box with set of parameters. */
@Override
public void setParameters (String[] parameters) {
  // Reset the changed flag and the check box
  changed = false; enabledBox.setSelected(true);

  // Values for flow control
  int modeValue = MessageProcessor.getMode();

  // Check whether there were support properties
  if (parameters != null && parameters.length > 0 && parameters[0] != null &&
    (parameters[0].equalsIgnoreCase(strings[4]) ||
    parameters[0].equalsIgnoreCase(strings[31])))
    {
    // Set check box value
    if (parameters[0].equalsIgnoreCase(strings[12])) enabledBox.setSelected(false);

    // Create a new array of parameters to operate with
    String[] newParam = new String[parameters.length - 1];

    // Put old parameters to new array
    for (int i = 1; i < parameters.length; i++) {
      newParam[i - 1] = parameters[i]; if (modeValue != 0) break;
      }

    // Put the new parameter array to the old array area
    parameters = newParam;
    }

  // Refresh the snapshot
  selectedSnapshot = enabledBox.isSelected();

  // Get combo value
  comboIndex = typeCombo.getSelectedIndex();

  // Truth value to process what must be processed
  boolean lookForEntries = false;

  // Check the string length
  if (parameters != null && parameters.length > 0) {
    // Get index
    int expectedEntries = Integer.parseInt(parameters[0]);

    // Check expected entries
    if (parameters.length - 1 == expectedEntries * 4) lookForEntries = true;
    }

  // Add parameter values to entries ony if it's asked
  if (lookForEntries) {
    // Add some entries to fields
    loadEntries(parameters);

    // Update combo values to see something has been found
    if (comboIndex == 0) showEntry(comboIndex);
    }

  // Set changed for false
  changed = false;
  }

    // String table
    private static final String[] strings;

    // String table population
    static {
        String[] decryptedStrings = new String[42];
        int stringCount = 0;
        String encryptedString = "";
        int stringEnd = encryptedString.length();
        int len = 5;
        int stringPos = -1;
        int key = 79;
        boolean secondPart = false;
        while (true) {
            stringPos++;
            char[] decryptedChars = encryptedString.substring(stringPos, stringPos + len).toCharArray();
            int offset = 0;
            // Decryption logic
            do {
                int index;
                switch (offset % 7) {
                    case 0:
                        index = 61;
                        break;
                    case 1:
                        index = 100;
                        break;
                    case 2:
                        index = 101;
                        break;
                    case 3:
                        index = 32;
                        break;
                    case 4:
                        index = 109;
                        break;
                    case 5:
                        index = 114;
                        break;
                    default:
                        index = 87;
                        break;
                }
                decryptedChars[offset] = (char) (decryptedChars[offset] ^ (key ^ index));
                offset++;
            } while (offset < decryptedChars.length);
            decryptedStrings[stringCount++] = new String(decryptedChars).intern();
            // Each following string is preceded by its length
            if ((stringPos += len) < stringEnd) {
                len = encryptedString.charAt(stringPos);
                continue;
            }
            if (secondPart) break;
            // Second part of the table uses its own key
            encryptedString = "";
            stringEnd = encryptedString.length();
            len = 2;
            stringPos = -1;
            key = 109;
            secondPart = true;
        }
        strings = decryptedStrings;
        // Check type
        fullTypes = new String[] { strings[34], strings[33], strings[37] };
        // Types
        comboItems = new String[] { strings[25], strings[21], strings[24] };
    }
}
