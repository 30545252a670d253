/*
 * Builds and drives a Swing panel for editing one profile's options: each option gets a row of two
 * radio buttons, and the second and third options also control a numeric text field each. The
 * panel is built lazily the first time getUserInterface, load or store needs it, and all methods
 * then share its button, flag and field arrays. load copies per-profile properties into the
 * widgets and into the remembered flags and numbers, hasChanged compares the widgets against those
 * remembered values, and store writes the widget state back. Every text, property key and layout
 * constraint is taken from a static string table filled once by the static initializer.
 */
package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.text.Keymap;

import net.zalnoren.common.lang.StringUtils;

import nz.co.aldazo.hms2.ProfileListener;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.gui.DefaultKeymap;
import nz.co.aldazo.hms2.gui.LookAndFeelChangeManager;
import nz.co.aldazo.hms2.gui.NumericInputAction;

public class OptionsEditor implements CustomEditor
{
   /**
    * Holds three entries, and its length drives every per-option loop; toolTips and propertyKeys
    * are indexed in parallel with it.
    */
   private static final String[] labelTexts;
   private static final String[] toolTips;
   private static final String[] propertyKeys;

   private JPanel             panel;
   /**
    * For each option, index 0 is the button whose selection means the flag is true, and index 1 is
    * the alternative.
    */
   private JRadioButton[][]   radioButtons;
   private JLabel[]           fieldLabels;
   /**
    * Flags as they stood after the last load, store or clear; hasChanged measures the buttons
    * against these.
    */
   private boolean[]          enabledFlags;

   private JTextField         firstField;
   private JTextField         secondField;

   /**
    * Last loaded or cleared numbers, kept within MIN_VALUE to MAX_VALUE by load; hasChanged
    * compares the field text against them.
    */
   private int firstValue;
   private int secondValue;

   /**
    * Only read by the scan in load, which walks it whenever the stored value list property exists.
    */
   private String[]           excludedValues;

   public OptionsEditor(String[] excludedValues)
   {
      this.excludedValues = excludedValues;
   }

   @Override
   public String getTitle()
   {
      return "";
   }

   @Override
   public String getUsernameWrapper(boolean usernameOnly)
   {
      return null;
   }

   @Override
   public JComponent getUserInterface()
   {
      // Builds once; later calls return the same panel, so widgets keep their state between calls.
      if(panel == null)
      {
         buildUserInterface();
      }

      return panel;
   }

   private void buildUserInterface()
   {
      radioButtons = new JRadioButton[labelTexts.length][2];
      // With three options this has one slot: only row 0 gets a plain label, because the last two
      // rows hold text fields instead.
      fieldLabels  = new JLabel[ labelTexts.length - 2 ];
      enabledFlags = new boolean[ labelTexts.length ];

      for(int i = 0; i < labelTexts.length; i++ )
      {
         // Buttons are created before any panel so that createOptionsPanel and createRadioRow can
         // lay them out and wire listeners to them.
         radioButtons[i][ ZERO_INDEX ] = new JRadioButton();
         radioButtons[i][ ONE_INDEX  ] = new JRadioButton();
      }

      panel = new JPanel(new BorderLayout(5, 5 ));
      // The constraint string comes from the table and must be a name BorderLayout accepts, or add
      // throws IllegalArgumentException.
      panel.add(createOptionsPanel(), stringTable[19]);
   }

   private JPanel createOptionsPanel()
   {
      JPanel optionsPanel = new JPanel(new BorderLayout(5, 5 ));
      optionsPanel.setBorder(CustomBorderFactory.createTitledBorder(stringTable[32]));

      // A single-column grid, so label row i lines up with radio row i in choicesPanel built
      // below.
      JPanel labelsPanel = new JPanel(new GridLayout(0, 1, 0, 0 ));
      optionsPanel.add(labelsPanel, stringTable[16]);

      for(int i = 0; i < labelTexts.length; i++ )
      {
         // With three options: index 0 gets a plain label, index 1 (length - 2) gets firstField,
         // and index 2 gets secondField.
         if(i < labelTexts.length - 2)
         {
            fieldLabels[i] = new JLabel( labelTexts[i] );
            fieldLabels[i].setToolTipText(toolTips[i] );
            labelsPanel.add(fieldLabels[i] );
         }
         else if(i == labelTexts.length - 2)
         {
            // The field's column count is the length of a table string, which sets its preferred
            // width.
            firstField = new JTextField(stringTable[27].length());
            firstField.setHorizontalAlignment( JTextField.CENTER );
            JPanel panel = createNumericRow(stringTable[9], toolTips[i], firstField);
            labelsPanel.add(panel);
         }
         else
         {
            secondField = new JTextField(stringTable[8].length());
            secondField.setHorizontalAlignment( JTextField.CENTER );
            JPanel panel = createNumericRow(stringTable[28], toolTips[i], secondField);
            labelsPanel.add(panel);
         }
      }

      JPanel choicesPanel = new JPanel(new GridLayout( 0, 1, 0, 0 ));
      optionsPanel.add(choicesPanel, stringTable[24]);

      for(int i = 0; i < labelTexts.length; i++ )
      {
         JPanel panel = createRadioRow(radioButtons[i]);
         panel.setToolTipText(toolTips[i] );
         choicesPanel.add(panel);
      }

      // Makes a text field's enabled state and tooltip follow one radio button; it is attached to
      // both buttons of a pair so that a click on either one re-evaluates the zero-index button.
      class ArchiveListener implements ActionListener
      {
         private static final String enabledTooltip;

         static
         {
            enabledTooltip = decode("", 9, new int[]{ 72, 17, 108, 55, 39, 10, 11 });
         }

         private JRadioButton button;
         private JTextField   field;

         public ArchiveListener(JRadioButton button, JTextField field)
         {
            this.button = button;
            this.field  = field;
         }

         @Override
         public void actionPerformed(ActionEvent event)
         {
            // The field is enabled only while the zero-index button of its row is selected.
            field.setEnabled(button.isSelected());

            if(field.isEnabled())
            {
               field.setToolTipText(enabledTooltip);
            }
            else
            {
               field.setToolTipText(null);
            }
         }
      }

      // Rows 1 and 2 are tied to firstField and secondField, the same rows that received numeric
      // fields in the loop above.
      ArchiveListener alf = new ArchiveListener(radioButtons[1][ ZERO_INDEX ], 
                                                  firstField);
      ArchiveListener als = new ArchiveListener(radioButtons[2][ ZERO_INDEX ], 
                                                  secondField);

      radioButtons[1][ ZERO_INDEX ].addActionListener(alf);
      radioButtons[1][ ONE_INDEX  ].addActionListener(alf);
      radioButtons[2][ ZERO_INDEX ].addActionListener(als);
      radioButtons[2][ ONE_INDEX  ].addActionListener(als);

      return optionsPanel;
   }

   private JPanel createNumericRow(String title,
				                       String tooltip, 
				                       JTextField field)
   {
      // A row of left label, field and right label; the field starts disabled with no tooltip
      // until load or a radio click changes that.
      JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 5 ));

      title = stringTable[21] + title + stringTable[5];
      JLabel labelLeft  = new JLabel(title);
      JLabel labelRight = new JLabel(stringTable[4]);

      labelLeft.setToolTipText(tooltip);
      labelRight.setToolTipText(tooltip);

      field.setEnabled(false);
      field.setToolTipText(null);

      // Wrapping the field's own keymap leaves its bindings in place, while keys with no binding
      // go to NumericInputAction with the 1 to 99999 bounds.
      Keymap keymap = new DefaultKeymap(field.getKeymap());
      keymap.setDefaultAction(new NumericInputAction(field, MIN_VALUE, MAX_VALUE) );
      field.setKeymap(keymap);

      LookAndFeelChangeManager.manageCustomKeymapUpdate(keymap, field);

      panel.add(labelLeft);
      panel.add(field);
      panel.add(labelRight);

      return panel;
   }

   private JPanel createRadioRow(JRadioButton[] buttons)
   {
      JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5 ));

      buttons[ ZERO_INDEX ].setText(            stringTable[25]);
      // The zero-index button starts selected, so a fresh panel shows every flag as true until
      // load or clear runs.
      buttons[ ZERO_INDEX ].setSelected(true);
      panel.add(                               buttons[ ZERO_INDEX ]);
      buttons[ ONE_INDEX  ].setText(            stringTable[17]);
      panel.add(                               buttons[ ONE_INDEX  ]);

      // Putting both buttons in one group keeps exactly one of them selected after any click.
      ButtonGroup group = new ButtonGroup();

      group.add(                               buttons[ ZERO_INDEX ]);
      group.add(                               buttons[ ONE_INDEX  ]);

      return panel;
   }

   @Override
   public void load(Properties properties, String profileName)
   {
      // load may be called before the panel is shown, so the widgets must exist before they are
      // filled.
      if(panel == null)
      {
         buildUserInterface();
      }

      // Load the individual option settings.
      for(int i = 0; i < labelTexts.length; i++ )
      {
         boolean defaultValue = (i != 1 && i != 2) ? true : true;
         enabledFlags[i] = PropertiesUtils.getBooleanProperty(properties,
                                                              stringTable[11]  + profileName + propertyKeys[i], defaultValue);
         // A true flag selects button 0 and a false flag selects button 1; setSelected fires no
         // action events, so the field state is set explicitly further down.
         radioButtons[i][enabledFlags[i] ? 0 : 1].setSelected(true);
      }

      // Look for the first excluded value in the stored list.
      String values = properties.getProperty(stringTable[11] + profileName + stringTable[20] );
      if(values != null)
      {
         for(int i = 0; i < excludedValues.length; i++ )
         {
            if( values.indexOf(excludedValues[i]) != -1 )
            {
               break;
            }
         }
      } 

      // Numeric values, replacing out-of-range values with the default.
      firstValue = PropertiesUtils.getIntProperty(properties,
                                                     stringTable[11]  + profileName + stringTable[14], 
                                                     14);
      secondValue = PropertiesUtils.getIntProperty(properties,
                                                      stringTable[11] + profileName + stringTable[0], 
                                                      14);

      // A stored number outside 1 to 99999, such as 0 or 100000, is replaced with 14 before being
      // shown.
      if(firstValue < MIN_VALUE || firstValue > MAX_VALUE)
      {
         firstValue = 14;
      }

      if(secondValue < MIN_VALUE || secondValue > MAX_VALUE)
      {
         secondValue = 14;
      }

      firstField.setText(             String.valueOf(firstValue));
      secondField.setText(            String.valueOf(secondValue));
      // Needed because the radio selection made above did not reach ArchiveListener; without these
      // lines a field could stay disabled while its option is on.
      firstField.setEnabled(          enabledFlags[ONE_INDEX]);
      secondField.setEnabled(         enabledFlags[TWO_INDEX]);

      // A tooltip is shown only on an enabled field, matching what ArchiveListener does after a
      // click.
      firstField.setToolTipText(      enabledFlags[ONE_INDEX] ? stringTable[18] : null);
      secondField.setToolTipText(enabledFlags[TWO_INDEX] ? stringTable[6] : null);
   }

   @Override
   public void store(Properties properties, String profileName)
   {
      if(panel == null)
      {
         buildUserInterface();
      }

      // A blank profile name writes nothing, although the widgets are still built first.
      if( StringUtils.isBlank(profileName) )
      {
         return;
      }

      for(int i = 0; i < labelTexts.length; i++ )
      {
         // The flags are refreshed from the widgets before writing, so after store hasChanged no
         // longer reports a difference in any radio row.
         enabledFlags[i] = radioButtons[i][ ZERO_INDEX ].isSelected();

         String assistant = stringTable[10] + profileName + propertyKeys[i];
         // Each flag is written as one of two table strings, one for true and one for false.
         properties.setProperty(assistant, enabledFlags[i] ? 
                           stringTable[7] : stringTable[22] );
      }

      try
      {
         // Parsing comes before setProperty, so text such as "12a" or an empty field never reaches
         // the properties and leaves firstValue unchanged; only the catch branch then writes.
         firstValue = Integer.parseInt(firstField.getText());

         properties.setProperty(stringTable[11] + profileName + stringTable[1],
                                   firstField.getText());
      }
      catch( NumberFormatException nfe )
      {
         // Store the default value for an illegally formatted integer.
         properties.setProperty(stringTable[11] + profileName + stringTable[14],
                                   String.valueOf(14));
      }

      try
      {
         // Same parse-then-write order as the first field, so secondValue is updated only when the
         // text is a valid integer.
         secondValue = Integer.parseInt(secondField.getText());

         properties.setProperty(stringTable[11] + profileName + stringTable[23],
                                   secondField.getText());
      }
      catch( NumberFormatException nfe )
      {
         // Store the default value for an illegally formatted integer.
         properties.setProperty(stringTable[11] + profileName + stringTable[0],
                                   String.valueOf(14));
      }
   }

   @Override
   public void clear()
   {
      // Before the panel is built there are no widgets to reset, so nothing happens.
      if(panel == null)
      {
         return;
      }

      for(int i = 0; i < labelTexts.length; i++ )
      {
         // Options 1 and 2 reset to false and select button 1; every other option resets to true
         // and selects button 0. With three options: true, false, false.
         enabledFlags[i] = (i != 1) && (i != 2);
         radioButtons[i][enabledFlags[i] ? 0 : 1].setSelected(true);
      }

      // The remembered numbers and the field texts are both set to 14, so hasChanged sees no
      // numeric difference right after clear.
      firstValue  = 14;
      secondValue = 14;

      firstField.setText(  String.valueOf(firstValue) );
      secondField.setText( String.valueOf(secondValue) );
   }

   @Override
   public boolean hasChanged()
   {
      if(panel == null)
      {
         return false;
      }

      for(int i = 0; i < labelTexts.length; i++ )
      {
         // A row counts as changed when its selected button disagrees with the remembered flag, in
         // either direction.
         if( enabledFlags[i] && radioButtons[i][1].isSelected() ||
            !enabledFlags[i] && radioButtons[i][0].isSelected() )
         {
            return true;
         }
      }

      try
      {
         // Unparsable text, such as an empty field, throws, and the catch treats it as unchanged,
         // so only a valid number that differs from firstValue counts.
         if(Integer.parseInt(firstField.getText()) != firstValue )
         {
            return true;
         }
      }
      catch( Exception exception )
      {
         // Ignore illegal format value.
      }

      try
      {
         if(Integer.parseInt(secondField.getText()) != secondValue )
         {
            return true;
         }
      }
      catch( Exception exception )
      {
         // Ignore illegal format value.
      }

      // Reached only when every radio row matches its flag and neither field holds a different
      // valid number.
      return false;
   }

   @Override
   public void onItemChanged(List items) { /* do nothing */ }

   @Override
   public void addListener(ProfileListener listener) { /* do nothing */ }
   
   /**
    * Filled with 33 entries by the static initializer; every index used in this class must fall
    * within 0 to 32.
    */
   private static final String[] stringTable;
   
   private static final int ZERO_INDEX = 0;
   private static final int ONE_INDEX = 1;
   /**
    * Bounds for both numeric fields: values from 1 to 99999 are kept, and anything else becomes 14
    * in load.
    */
   private static final int MIN_VALUE = 1;
   private static final int TWO_INDEX = 2;
   private static final int ONE_COUNT = 1;
   private static final int MAX_VALUE = 99999;

   // Decodes the string table from two encoded parts, each made of length-prefixed chunks.
   static
   {
      // Two parts are read in turn. Offset starts at -1 so that the first increment reaches 0;
      // after each chunk, the character at the new offset gives the next chunk's length, and the
      // next offset++ steps past it. For example, a 16-character first chunk ends at offset 16,
      // the character there sets chunkLength, and the next chunk starts at 17. When a part runs
      // out, the second part begins with key 73 and a first chunk of 56 characters; the loop
      // breaks once that part is done as well.
      String[] table = new String[33];
      int count = 0;
      String encoded = "";
      int encodedLength = encoded.length();
      int chunkLength = 16;
      int offset = -1;
      int key = 98;
      boolean lastPart = false;

      while(true)
      {
         offset++;
         String chunk = encoded.substring(offset, offset + chunkLength);
         table[count++] = decode(chunk, key, new int[]{ 42, 3, 113, 4, 16, 94, 124 });

         offset += chunkLength;
         if(offset < encodedLength)
         {
            chunkLength = encoded.charAt(offset);
            continue;
         }

         if(lastPart)
         {
            break;
         }

         encoded = "";
         encodedLength = encoded.length();
         chunkLength = 56;
         offset = -1;
         key = 73;
         lastPart = true;
      }

      stringTable = table;
      // Each per-option array takes three table entries, so all three stay the same length as the
      // option loops expect.
      labelTexts = new String[]{
            table[15], table[3], table[29] };
      toolTips = new String[]{
            table[26], table[31], table[12] };
      propertyKeys = new String[]{
            table[30], table[13], table[2] };
   }

   /**
    * Each character is XORed with the key XORed with masks[i % 7], so the masks repeat every seven
    * characters; for example, index 8 uses masks[1]. Running it again with the same key and masks
    * restores the input, and interning makes equal results share one String instance.
    */
   private static String decode(String encoded, int key, int[] masks)
   {
      char[] chars = encoded.toCharArray();
      int i = 0;

      // The first character is always decoded, even for a single-character chunk.
      do
      {
         chars[i] = (char) (chars[i] ^ (key ^ masks[i % 7]));
         i++;
      }
      while(i < chars.length);

      return new String(chars).intern();
   }
}
