/*
 * Edits three string properties through a Swing panel of labelled text fields, one per key, with
 * the second field read-only. getUserInterface builds the panel lazily and also allocates the
 * fields and values arrays that load, store and clear depend on, so it must be called before any
 * of them. load copies each property into both its field and values, losing focus commits the
 * trimmed field text into values and raises the changed flag, and store writes values back. Key
 * names, labels, the title and a layout constraint come from a string table filled once in the
 * static initializer.
 */
package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

import nz.co.aldazo.hms2.gui.LabelledJComponent;

public class KeyAndCertificateEditor implements Editor, FocusListener, TextListener
{
	/**
	 * Built from table entries 7, 6 and 2; index i lines up with labels[i], fields[i] and
	 * values[i].
	 */
	private static final String[] keyNames;
	private static final String[] labels;
	
	private static final int FIRST_FIELD_INDEX = 0;
	private static final int EDITABLE_FIELD_INDEX = 1;
	
	private JPanel panel;
	private JTextField[] fields;
	/**
	 * Last committed text per key; store writes these rather than the live field contents.
	 */
	private String[] values;
	
	private boolean changed;
	
	public String getTitle()
	{
		return strings[5];
	}
	
	public JComponent getUserInterface()
	{
		if (panel == null)
			buildUserInterface();
				
		return panel;
	}
	
	public void load(Properties properties, String prefix)
	{
		String value;
	
		for (int i = 0; i < keyNames.length; i++)
		{
			// A missing key loads as an empty string, so values never holds null after load.
			value = properties.getProperty(keyNames[i], "");
			fields[i].setText(value);
			values[i] = value;	
		}
		
		changed = false;
	}
	
	public void store(Properties properties, String prefix)
	{
		for (int i = 0; i < keyNames.length; i++)
			properties.setProperty(keyNames[i], values[i]);
			
		changed = false;
	}
	
	public void clear()
	{
		for (int i = 0; i < keyNames.length; i++)
		{
			fields[i].setText("");
			values[i] = "";
		}
		
		changed = false;
	}
	
	public boolean hasChanged()
	{
		return changed;
	}
	//******************************************************************
	// UI Building
	//******************************************************************
	protected void buildUserInterface()
	{
		panel = new JPanel(new GridLayout(1, 1, 5, 5));
		
		fields = new JTextField[keyNames.length];
		values = new String[keyNames.length];
		
		// Properties rejects null values, so starting every entry at empty lets store run before
		// any load.
		for (int i = 0; i < values.length; i++)
			values[i] = "";
			
		panel.add(buildFieldsPanel());
	}
	
	private JPanel buildFieldsPanel()
	{
		JPanel docTypePanel = new JPanel(new BorderLayout(5, 5));
		docTypePanel.setBorder(createTitledBorder(strings[1]));
		
		// One grid row per key, three in all.
		JPanel optionsPanel = new JPanel(new GridLayout(keyNames.length, 1, 5, 5));
		docTypePanel.add(optionsPanel, strings[8]);
		
		for (int i = FIRST_FIELD_INDEX; i < keyNames.length; i++)
		{
			optionsPanel.add(new LabelledJComponent(labels[i], (fields[i] = new JTextField()), true));
			fields[i].setBorder(createBevelBorder());
			fields[i].addFocusListener(this);
		}
		
		// Index 1 is shown but cannot be typed into, so its text changes only through load or
		// clear.
		fields[EDITABLE_FIELD_INDEX].setEditable(false);
		
		return docTypePanel;
	}
	
	private Border createTitledBorder(String title)
	{
		return BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder(" "+title+" "), BorderFactory.createEmptyBorder(5, 5, 5, 5));
	}
	
	protected static Border createBevelBorder()
	{
		return new CompoundBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED),
			BorderFactory.createEmptyBorder(0, 2, 0, 2));
	}
	
	public void focusGained(FocusEvent event)
	{
	}
	
	public void focusLost(FocusEvent event)
	{
		JTextField field;
		String value;
		
		field = (JTextField)event.getSource();
		
		// Maps the event source back to its index in the parallel fields and values arrays.
		for (int i = 0; i < fields.length; i++)
		{
			if (field == fields[i])
			{
				// Trimmed text is written back so the field shows what is kept; for example " abc
				// " becomes "abc", and if values already holds "abc" the method returns without
				// touching the flag.
				value = field.getText().trim();
				field.setText(value);
				
				if (value.equals(values[i]))
					return;
				
				values[i] = value;
				
				changed = true;
				
				return;
			}
		}
	}

	public void textValueChanged(TextEvent e)
	{
		values[0] = fields[0].getText();
		changed = true;
	}
	
	public String getUsernameWrapper(boolean z)
	{
		return null;
	}
	
	private static final String[] strings;
	
	// Decodes the string table used for property keys, labels and layout constraints.
	static
	{
		String[] decoded = new String[9];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int partLength = 13;
		int pos = -1;
		
		outer:
		while (true)
		{
			// The first segment is decoded with key 103; every later segment uses 37.
			int key = 103;
			String part = data.substring(++pos, pos + partLength);
			int stage = -1;
			
			while (true)
			{
				char[] chars = part.toCharArray();
				int n = 0;
				
				do
				{
					int mask;
					
					switch (n % 7)
					{
					case 0:
						mask = 65;
						break;
					case 1:
						mask = 48;
						break;
					case 2:
						mask = 34;
						break;
					case 3:
						mask = 11;
						break;
					case 4:
						mask = 35;
						break;
					case 5:
						mask = 113;
						break;
					default:
						mask = 38;
						break;
					}
					
					// Each character is XORed with key ^ mask, where mask cycles through seven
					// constants by position within the segment.
					chars[n] = (char)(chars[n] ^ (key ^ mask));
					n++;
				}
				while (n < chars.length);
				
				String value = new String(chars).intern();
				
				if (stage == 0)
				{
					decoded[count++] = value;
					
					// Stops once the read position passes the end of the data; otherwise the
					// character at the new position gives the next segment's length.
					if ((pos += partLength) >= dataLength)
						break outer;
					
					partLength = data.charAt(pos);
				}
				else
				{
					decoded[count++] = value;
					
					if ((pos += partLength) < dataLength)
					{
						partLength = data.charAt(pos);
						continue outer;
					}
					
					data = "";
					dataLength = data.length();
					partLength = 13;
					pos = -1;
				}
				
				key = 37;
				part = data.substring(++pos, pos + partLength);
				stage = 0;
			}
		}
		
		strings = decoded;
		keyNames = new String[] {strings[7], strings[6], strings[2]};
		// Entries 0, 4 and 3 label the fields in the same order as keyNames.
		labels = new String[] {strings[0], strings[4], strings[3]};
	}
	
}
