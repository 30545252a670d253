/*
 * Provides a Swing panel with a checkbox and a recipient text field, and converts between that
 * panel and a processor parameter array. getUserInterface must run before the other methods,
 * because they read the checkbox and text field it creates. setParameters loads an array whose
 * optional first element is an option string that sets the checkbox, and getParameters returns the
 * option chosen by the checkbox followed by the trimmed recipient. Edits are caught on focus loss
 * and compared with savedValue, which clear fills from pendingValue.
 */
package nz.co.aldazo.hms2.processor;

import java.awt.BorderLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A parameter editor class for a single recipient value
 */

public class SingleRecipientParameterEditor implements ParameterEditor,
		FocusListener {

		/**
		 * Set by focusLost when the normalised text differs from savedValue; getParameters and
		 * setParameters reset it.
		 */
		protected boolean changed;
		private JPanel panel;
		private JTextField firstField;
		private JTextField recipientField;
		private JCheckBox selectBox;
		/**
		 * The latest value loaded by setParameters or typed by the user; clear moves it into
		 * savedValue and empties it.
		 */
		private String pendingValue;
		private String savedValue;
		/**
		 * The checkbox state at the last getParameters or setParameters call, which hasChanged
		 * uses to detect a toggle.
		 */
		private boolean selected;

		private static final String[] stringTable;

		public JComponent getUserInterface()
		{
			// Each call builds a new panel and replaces the component fields, so only the most
			// recent panel feeds getParameters and hasChanged.
			panel = new JPanel(new BorderLayout(5, 5));

			JPanel headerPanel = new JPanel(new BorderLayout(5,5));
			selectBox = new JCheckBox(stringTable[2], true);
			headerPanel.add(selectBox);
			panel.add(headerPanel, stringTable[3]);

			JPanel selectionPanel = new JPanel(new BorderLayout(5, 5));
			selectionPanel.add(new JLabel(stringTable[9]),
					stringTable[5]);

			recipientField = new JTextField(10);
			selectionPanel.add(recipientField, stringTable[0]);
			// Registers this editor so that focusLost normalises the typed text and records the
			// edit.
			recipientField.addFocusListener(this);

			panel.add(selectionPanel, stringTable[7]);
			return panel;
		}//end getUserInterface

		public void focusLost(FocusEvent fe)
		{
			Object source = fe.getSource();
			int continueFlag = MessageProcessor.getContinueFlag();
			changed = false;
			if (source == firstField)
			{
				String idField = (firstField.getText().trim()).toLowerCase();
				firstField.setText(idField);
				recipientField.setText(idField);
				if(continueFlag != 0) return;
			}
			if (source == recipientField)
			{
				// The text is trimmed, lowercased and written back so the user sees the stored
				// form; typing " Ward3 " stores "ward3" and sets changed unless savedValue is
				// already "ward3".
				String pathField = (recipientField.getText().trim()).toLowerCase();
				recipientField.setText(pathField);
				if (pathField != null && !pathField.equals(savedValue))
				{
					pendingValue = pathField;
					changed = true;
				}
			}//end if source is recipient field
		}//end focusLost

		public void focusGained(FocusEvent e){}

		/**
		 * Gets the option string followed by parameters specific to the message processor
		 */
		public String[] getParameters()
		{
			changed = false;
			selected = selectBox.isSelected();
			return new String[]{selected ? stringTable[4] : stringTable[6], 
					recipientField.getText().trim()};
		}//end getParameters

		public void clear()
		{
			savedValue = pendingValue;
			pendingValue = "";

		}//end clear

		public boolean hasChanged()
		{
			// A checkbox toggle since the last get or set counts as a change even when the text is
			// unchanged.
			return changed || (selected != selectBox.isSelected());
		}

		public void setParameters(String[] parameters)
		{
			int stopFlag = MessageProcessor.getStopFlag();
			changed = false;
			// Defaults to selected; only a first element equal to stringTable[6] clears the box
			// below.
			selectBox.setSelected(true);
			//pop off the option parameter
			if(parameters != null)
				if(parameters.length > 0)
					if(parameters[0] != null)
						if(parameters[0].equalsIgnoreCase(stringTable[1])
							||
							parameters[0].equalsIgnoreCase(stringTable[8]))
						{
							if(parameters[0].equalsIgnoreCase(stringTable[6]))
								selectBox.setSelected(false);
							// Drops the option element so that the recipient becomes
							// parameters[0].
							String[] tmp = new String[parameters.length - 1];
							for(int i = 1; i < parameters.length; i++){
								tmp[i-1] = parameters[i];
								if(stopFlag != 0) break;
							}
							parameters = tmp;
						}
			selected = selectBox.isSelected();
			// A null or empty array blanks both the text field and the pending value.
			if (parameters == null || parameters.length == 0)
			{
				pendingValue = "";
				recipientField.setText("");
				if(stopFlag == 0) return;
			}
			pendingValue = parameters[0];
			recipientField.setText(pendingValue);
		}//end setParameters

		static{
			//decode the string table from two packed parts
			String[] strings = new String[10];
			// Each segment's chars are XORed with key ^ a mask chosen by index % 7, and the char
			// right after a segment gives the next segment's length; the second part restarts with
			// its own key and first length.
			int count = 0;
			String packed = "";
			int packedLength = "".length();
			int segmentLength = 6;
			int position = -1;
			int key = 57;
			boolean lastPart = false;
			while(true){
				position++;
				char[] chars = packed.substring(position, position + segmentLength).toCharArray();
				int index = 0;
				do{
					int mask;
					switch(index % 7){
					case 0:
						mask = 2;
						break;
					case 1:
						mask = 99;
						break;
					case 2:
						mask = 20;
						break;
					case 3:
						mask = 108;
						break;
					case 4:
						mask = 120;
						break;
					case 5:
						mask = 50;
						break;
					default:
						mask = 26;
						break;
					}
					chars[index] = (char)(chars[index] ^ (key ^ mask));
					index++;
				}while(index < chars.length);
				strings[count++] = new String(chars).intern();
				if((position += segmentLength) < packedLength){
					segmentLength = packed.charAt(position);
					continue;
				}
				if(lastPart)
					break;
				//switch to the second packed part
				packed = "";
				packedLength = "".length();
				segmentLength = 5;
				position = -1;
				key = 64;
				lastPart = true;
			}
			stringTable = strings;
		}
	}
