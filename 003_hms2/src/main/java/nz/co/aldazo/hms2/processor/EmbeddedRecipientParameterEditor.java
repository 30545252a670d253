package nz.co.aldazo.hms2.processor;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class EmbeddedRecipientParameterEditor implements ParameterEditor, FocusListener, ActionListener {
	
	// We have two fields to hold primary and secondary values
	private JTextField[] recipientFields = new JTextField[2];
	
	// Fields shown in the prompt dialog for the primary and secondary recipients
	private JTextField primaryField;
	private JTextField secondaryField;
	
	// We will also have two panels one for primary and one for secondary
	private JPanel[] rowPanels = new JPanel[2];
	// Panels have label and edit fields
	private JLabel[] rowLabels = new JLabel[2];
	
	// Radio buttons selecting the mode stored in the third value
	// [String]=recip1;[String]=recip2;[String]=mode
	private JRadioButton firstRadio;
	private JRadioButton secondRadio;
	
	// So we can match labels and values and display
	private String[] labels = new String[]
		{
			strings[9],
			strings[8]
		};
	
	// Set while the prompt dialog is showing
	private boolean inDialog;
	
	// Did we set the included check box
	private JCheckBox includeCheckBox;

	protected boolean changed = false;
	
	// Stored state of the include check box
	private boolean savedChecked;
	
	// Store the values of the parameters
	private String[] values = new String[]
	   {
		"",
		"",
		strings[4]
	   };
	
	private static final String[] strings;

    static
    {
        // Decode the string table from its two encoded blocks
        String[] decoded = new String[19];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0005';
        int position = -1;
        int key = 27;
        boolean secondBlock = false;
        
        while(true)
        {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do
            {
                int mask;
                switch(index % 7)
                {
                    case 0:
                        mask = 54;
                        break;
                    case 1:
                        mask = 37;
                        break;
                    case 2:
                        mask = 33;
                        break;
                    case 3:
                        mask = 118;
                        break;
                    case 4:
                        mask = 77;
                        break;
                    case 5:
                        mask = 86;
                        break;
                    default:
                        mask = 47;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while(index < chars.length);
            
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if(position < dataLength)
            {
                chunkLength = data.charAt(position);
                continue;
            }
            
            if(secondBlock)
            {
                break;
            }
            
            // Move on to the second block
            data = "";
            dataLength = "".length();
            chunkLength = '\u0013';
            position = -1;
            key = 89;
            secondBlock = true;
        }
        
        strings = decoded;
    }

    @Override
    public JComponent getUserInterface()
    {
    	JPanel helpPanel = new JPanel(new BorderLayout(5, 5));
    	JPanel includePanel = new JPanel(new BorderLayout(5,5));
    	//Setup the check box
    	includeCheckBox = new JCheckBox(strings[5], true);
    	includePanel.add(includeCheckBox);
    	
    	//Add header panel to dialog
    	helpPanel.add(includePanel, strings[6]);
    	//Add the center panel
    	helpPanel.add(getCenterPanel(), strings[13]);
    	
    	//return the populated help panel
    	return helpPanel;
    }
    
    public JPanel getCenterPanel()
    {
    	JPanel centerPanel = new JPanel(new GridLayout(3,1,5,5));
    	
    	JPanel emailPanel = new JPanel(new BorderLayout(5,5));
    	JPanel checkboxPanel = new JPanel(new GridLayout(1,2,5,5));
    	        	
    	JLabel toLabel = new JLabel(strings[14]);
    	
    	firstRadio = new JRadioButton(strings[2]);
    	secondRadio = new JRadioButton(strings[15]);
    	
    	//Listen for mode changes
    	firstRadio.addActionListener(this);
    	secondRadio.addActionListener(this);
    	
    	ButtonGroup radioGroup = new ButtonGroup();
    	
    	radioGroup.add(firstRadio);
    	//Select the first option by default
    	firstRadio.setSelected(true);
    	radioGroup.add(secondRadio);
    	
    	checkboxPanel.add(firstRadio);
    	checkboxPanel.add(secondRadio);	
    	
    	emailPanel.add(toLabel, strings[12]);
    	emailPanel.add(checkboxPanel, strings[16]);
    	
    	for(int i = 0; i < recipientFields.length; ++i)
    	{
    		rowPanels[i] = new JPanel(new GridLayout(1,2,5,5));
    		rowLabels[i] = new JLabel(labels[i]);
    		recipientFields[i] = new JTextField();
    		recipientFields[i].addFocusListener(this);
    		rowPanels[i].add(rowLabels[i]);
    		rowPanels[i].add(recipientFields[i]);
    	}
    	
    	//Set the initial values for the primary and secondary recipients
		recipientFields[0].setText(strings[10]);
		recipientFields[1].setText("");
    	
		
		centerPanel.add(rowPanels[0]);
		centerPanel.add(rowPanels[1]);
    	centerPanel.add(emailPanel);
    	
    	return centerPanel;
    	
    }

	@Override
	public void actionPerformed(ActionEvent event)
	{
		// Save values into local string array for parameter editor
		String tmpString = "";
		Object handler = event.getSource();
		
		//Store the values from both of the recipients
		for(int i = 0; i < recipientFields.length; ++i)
		{
			tmpString = recipientFields[i].getText().trim();
			if(tmpString != null && !tmpString.equals(""))
			{
				values[i] = tmpString;
			}
		}
		
		if(handler == firstRadio)
		{
			values[2] = strings[4];
			changed = true;
		}
		
		if(handler == secondRadio)
		{
			values[2] = strings[18];
			changed = true;
		}
	}
	
	private void promptForValue(String prompt, String value, int which)
	{
		inDialog = true;
		String title = strings[3];
		JLabel message = new JLabel(prompt);
		int optionType = -1; // default option
		int messageType = 2; // warning message
		
		JPanel dialogPanel = new JPanel(new GridLayout(2,1,5,5));
		dialogPanel.add(message);
		
		// Create the field for the requested recipient
		if(which == 0)
		{
			primaryField = new JTextField();
			primaryField.setText(value);
			primaryField.addFocusListener(this);
			dialogPanel.add(primaryField);
		}
		else
		{
			secondaryField = new JTextField();
			secondaryField.setText(value);
			secondaryField.addFocusListener(this);
			dialogPanel.add(secondaryField);
		}
		
		int option = JOptionPane.showConfirmDialog(null, dialogPanel, title, optionType, messageType);
		
		if (option == -1 || option == 0)
		{
			if(which == 0 && !recipientFields[0].hasFocus())
			{
				recipientFields[0].requestFocus();
			}
			else if(which == 1 && !recipientFields[1].hasFocus())
			{
				recipientFields[1].requestFocus();;
			}
				
			inDialog = false;
		}
	}
	
	@Override
	public void focusLost(FocusEvent event)
	{
		Object handler = event.getSource();
		String tmpString = "";
		
		//Check the primary text field when focus is lost
		if(handler == primaryField)
		{
			tmpString = primaryField.getText().trim();
			primaryField.setText(tmpString);
			recipientFields[0].setText(tmpString);
		}
		
		//Check the secondary text field when focus is lost
		if(handler == secondaryField)
		{
			tmpString = secondaryField.getText().trim();
			secondaryField.setText(tmpString);
			recipientFields[1].setText(tmpString);
		}
		
		//Find out where focus is lost
		for(int i = 0; i < recipientFields.length; ++i)
		{
			if(handler == recipientFields[i])
			{
				tmpString = recipientFields[i].getText().trim();
				
				if((tmpString == null || tmpString.length() == 0) && !inDialog)
				{
					if(i == 0)
					{
						promptForValue(strings[7], strings[1], i);
					}
					
					if(i == 1)
					{
						promptForValue(strings[17], "", i);
					}
				}
				
				// Check to make sure this is a change
				if(values[i] == null || values.length == 0 || values[i].equals(""))
				{
					values[i] = tmpString;
					changed = true;
				}
				
				if(!tmpString.equals(values[i]))
				{
					values[i] = tmpString;
					changed = true;
				}		
			}
		}		
	}

	@Override
	public void focusGained(FocusEvent event) 
	{
		// Don't care for this event
	}

	@Override
	public String[] getParameters() 
	{
		changed = false;
		savedChecked = includeCheckBox.isSelected();
		// Need to add the include parameter to the array
		String include = includeCheckBox.isSelected()
							? strings[4]
							: strings[0];
							
		// Add space for our extra parameter	
		String[] returnValue = new String[values.length + 1];
		
		returnValue[0] = include;
		
		for(int i = 1; i < returnValue.length; ++i)
		{
			returnValue[i] = values[i - 1];
		}
		
		return(returnValue);
	}

	@Override
	public boolean hasChanged() 
	{
		return((changed) || (savedChecked != includeCheckBox.isSelected()));
	}

	@Override
	public void clear()
	{
		values = new String[3];
		values[0] = "";
		values[1] = "";
		values[2] = strings[11];
	}

	@Override
	public void setParameters(String[] parameters)
	{
		// Clear the fields
		changed = false;
		includeCheckBox.setSelected(true);
		
		// Check if we have a valid parameter set
		if(parameters != null && parameters.length > 0 && parameters[0] != null)
		{
			// Check if we have an include or exclude 
			if(parameters[0].equalsIgnoreCase(strings[4]) || parameters[0].equalsIgnoreCase(strings[0]))
			{
				// Set the check state
				if(parameters[0].equalsIgnoreCase(strings[0]))
				{
					includeCheckBox.setSelected(false);
				}
				//Strip the extra parameter
				String[] strippedParameters = new String[parameters.length - 1];
				
				for(int i = 1; i < parameters.length; ++i)
				{
					strippedParameters[i-1] = parameters[i];
				}
				
				parameters = strippedParameters;
			}
		}
		
		savedChecked = includeCheckBox.isSelected();
		
		if(parameters == null || parameters.length < recipientFields.length || parameters.length == 0 || parameters.length == 1)
		{
			// If only the mode is given, select the matching radio button
			// and use the default recipients
			if(parameters != null && parameters.length == 1 && parameters[0].equals(strings[0]))
			{
				secondRadio.setSelected(true);
				values[2] = strings[0];
			}
			
			// Set the initial values for the primary and secondary recipients
			recipientFields[0].setText(strings[10]);
			recipientFields[1].setText("");
			return;
		}
		
		// User specified primary and secondary
		if(parameters.length == 2)
		{
			// In memory values
			for(int i = 0; i < recipientFields.length; ++i)
			{
				values[i] = parameters[i];
				
				recipientFields[i].setText(values[i]);
			}
			
			values[2] = strings[4];
			
			return;
		}
		
		// User specified values for primary, secondary and the mode
		if(parameters.length == 3)
		{
			for(int i = 0; i < parameters.length; i++)
			{	
				// The mode flag: the first radio unless it is checked below
				if(i == 2)
				{
					firstRadio.setSelected(true);
					values[i] = strings[4];
				}
				else
				{
					if(parameters[i] == null || parameters[i].equals(""))
					{
						// we have a problem, reset to default
						if(i == 0)
						{
							recipientFields[i].setText(strings[10]);						
						}
						
						if(i == 1)
						{
							// We do not have a secondary value
							recipientFields[i].setText("");
						}
					}
					else
					{					
						recipientFields[i].setText(parameters[i]);
						values[i] = parameters[i];
					}
				}
				
				// If we're currently on the mode parameter
				// Check to make sure we're set to the correct value
				if(strings[0].equals(parameters[i]) && i == 2)
				{
					secondRadio.setSelected(true);
					values[i] = strings[0];
				}
			}
		}		
	}
    
}
