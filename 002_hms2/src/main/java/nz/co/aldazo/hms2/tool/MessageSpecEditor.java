package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.ProfileEvent;
import nz.co.aldazo.hms2.ProfileListener;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.gui.ListEditor;
import nz.co.aldazo.hms2.gui.ListEditorEvent;
import nz.co.aldazo.hms2.gui.ListEditorListener;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;

public class MessageSpecEditor implements CustomEditor, ListEditorListener
{
    protected static String[] structuredProcessors;
    private final static String[] tabTitles;
    private static final int DEFAULT_MAX_SPECS = 50;
    
    private JComponent userInterface;  // This is the main user interface of this editor
    private Properties specSettings;  // This property only stores the MessageSpec-related settings of the Profile's settings
    private int maxSpecs;
    private boolean changed;
    private ListEditor specListEditor;
    private Editor[] editors;
    private static String baseDirectory;
    
    
    private static final String[] stringTable;
    
    public MessageSpecEditor()
    {
       initUserInterface();
    }
   
    
    @Override
    public String getTitle()
    {
        return stringTable[18];
    }

    @Override
    public String getUsernameWrapper(boolean encrypt)
    {
        return null;
    }

    @Override
    public JComponent getUserInterface()
    {
        if (userInterface == null)
        {
            initUserInterface();
        }
        
        return userInterface;
    }

    @Override
    public void load(Properties profile, String componentName)
    {
        Parameters.checkNullPointer(profile, Properties.class, stringTable[13]);
        
        // Assign maxSpecs
        try
        {
            maxSpecs = Integer.parseInt(SystemProfile.getProfileSetting(stringTable[8]));
        }
        catch (Exception e)
        {
            maxSpecs = DEFAULT_MAX_SPECS;
        }
        
        // To load in all the message spec settings
        specSettings = new Properties();
        Map<String, String> specs = new HashMap<String, String>();
    	Iterator i = profile.entrySet().iterator();
        
    	while (i.hasNext())
        {
            Map.Entry entry = (Map.Entry) i.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            // the spec name starts at index 12 of a spec key
            int index = key.indexOf('.', 12);
            
            if (key.startsWith(stringTable[12]))
            {
                specSettings.setProperty(key, value);
                specs.put(key.substring(12, index), "");
            }
        }

        baseDirectory = profile.getProperty(stringTable[30]);
    	
        if ((baseDirectory == null) || (baseDirectory.length() == 0))
        {
            baseDirectory = stringTable[9] + File.separator + stringTable[24] + File.separator;  // Default directory name
        }
        
        if (File.separatorChar == '/')
        {
            baseDirectory = baseDirectory.replace('\\', File.separatorChar);
        }
        else
        {
            baseDirectory = baseDirectory.replace('/', File.separatorChar);
        }
        
        if (!baseDirectory.endsWith(File.separator))
        {
            baseDirectory += File.separator;
        }
        
        if (editors.length > 1)
        {
            ((DirectoryEditor) editors[1]).setBaseDirectory(baseDirectory);
        }
        
        Iterator keys = specs.keySet().iterator();
        String[] values = new String[specs.size()];
        
        for (int j = 0; keys.hasNext(); j++)
        {
            values[j] = (String) keys.next();
        }
        
        Arrays.sort(values);
        specListEditor.setValues(values);

        // Add entries from the Message Spec, so that All the tabs can display the appropriate values.
        if (values.length == 0)
        {
            for (int j = 0; j < editors.length; j++)
            {
                editors[j].clear();
            }
            
            JComponent panel = (JComponent)userInterface.getComponent(1);
            setEnabledRecursive(panel, false);
            panel.setEnabled(false);  
        }
        else
        {
            JComponent panel = (JComponent)userInterface.getComponent(1);
            setEnabledRecursive(panel, true);
            panel.setEnabled(true);
            for (int j = 0; j < editors.length; j++)
            {
                editors[j].load(profile, values[0]);
            }
        }
        
        changed = false;
    }

    @Override
    public void store(Properties profile, String componentName)
    {
        Parameters.checkNullPointer(profile, Properties.class, stringTable[7]);
        
        int index = specListEditor.getSelectedIndex();
        
        if (index >= 0)
        {
            String value = specListEditor.getValueAt(index);
            
            for (int i = 0; i < editors.length; i++)
            {
                if (editors[i].hasChanged())
                {
                    editors[i].store(specSettings, value);
                }
            } 
        }
        
        Iterator i = specSettings.entrySet().iterator();
        
        while (i.hasNext())
        {
            Map.Entry entry = (Map.Entry) i.next();
            profile.setProperty((String) entry.getKey(), (String) entry.getValue());
        }
        
        changed = false;
    }

    @Override
    public void addListener(ProfileListener listener){}

    @Override
    public void onItemChanged(List changedSettings){}

    @Override
    public void clear()
    {
        specListEditor.setValues(new String[0]);

        for (int i = 0; i < editors.length; i++)
        {
            editors[i].clear();
        }
        
        JComponent panel = (JComponent)userInterface.getComponent(1);
        setEnabledRecursive(panel, false);
        panel.setEnabled(false);      
        changed = false;
    }

    @Override
    public boolean hasChanged()
    {
        if(changed == true)
            return true;
        
        for (int i = 0; i < editors.length; i++)
        {
            if (editors[i].hasChanged())
            {
                return true;
            }
        }
        
        return false;
    }

    private void initUserInterface()
    {
        userInterface = new JPanel(new BorderLayout(5, 5));
        
        userInterface.add(createSpecPanel(), stringTable[15]);
        userInterface.add(createEditorTabs(), stringTable[20]);
    }

    // Spec panel will show a list of all the message spec from re parameter configuration file
    private JComponent createSpecPanel()
    {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        
        panel.setBorder(CustomBorderFactory.createTitledBorder(stringTable[5]));
        
        specListEditor = new MessageSpecListEditor();
        specListEditor.setOrderSensitive(false);
        specListEditor.addListEditorListener(this);
        
        panel.add(specListEditor, stringTable[0]);
        
        return panel;
    }


    private JComponent createEditorTabs()
    {
        JTabbedPane tabbedPane = new JTabbedPane();
        editors = new CustomEditor[tabTitles.length];
        
        editors[0] = new OptionsEditor(structuredProcessors);
        editors[1] = new DirectoryEditor();
        editors[2] = new ProcessorEditor(structuredProcessors);
        ((CustomEditor) editors[2]).addListener(new ProfileListener() {
			
			@Override
			public void onProfileChanged(ProfileEvent evt) {
				 ((CustomEditor) editors[1]).onItemChanged(evt.getChangedSettings());
			}
		});
        ((ProcessorEditor) editors[2]).getProcessorComboBox().addActionListener(
				   new ActionListener()
				   {
					   @Override
					   public void actionPerformed(ActionEvent evt)
					   {
						   JComboBox comboBox = (JComboBox) evt.getSource();
						   
						   if (comboBox.getItemCount() > 0)
						   {
					        	String choice = comboBox.getSelectedItem().toString();
					            if(!(((DirectoryEditor) editors[1]).onMessageFormatChange(choice)))
					            {  
					            	((ProcessorEditor) editors[2]).resetComboBoxToPreviousValue();
					            }
					        }
					    }
				    } );

        for (int i = 0; i < tabTitles.length; i++)
        {
            JPanel panel = new JPanel(new GridLayout(1, 1, 5, 5));
            panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));  // add 5-pixel border to the 4 borders of the tab
            panel.add(editors[i].getUserInterface());
            tabbedPane.addTab(tabTitles[i], panel);
        }
        
        return tabbedPane;
    }
	
    private void setEnabledRecursive(final JComponent component, boolean enabled)
    {
        Component[] c = component.getComponents();
        if(c==null || c.length==0)
        {
            return;
        }
        for (int i = 0 ; i < c.length; i++)
        {
            if(c[i] instanceof JComponent)
            {
                setEnabledRecursive((JComponent)c[i], enabled);
                c[i].setEnabled(enabled);
            }
        }
    }
    
    @Override
    public void onItemAdded(ListEditorEvent evt)
    {
        // When adding the first item in spec panel, the user will be able to configure settings in the TabbedPane in the lower half 
        if (specListEditor.getValues().length == 1)
        {
            JComponent panel = (JComponent)userInterface.getComponent(1);
            setEnabledRecursive(panel, true);
            panel.setEnabled(true);
        }
        
        // Save the settings of current spec and load in the settings for the new spec
        String newItemName = evt.getValue();
        String oldItemName = evt.getPreviousValue();
        
        for (int i = 0; i < editors.length; i++)
        {
            if (editors[i].hasChanged())
            {
                editors[i].store(specSettings, oldItemName);
            }
            editors[i].load(specSettings, newItemName);
            editors[i].store(specSettings, newItemName);  // default value saved
        }
        
        changed = true;
    }


    public void onItemCopied(ListEditorEvent evt)
    {
        
    }

    // Removes the settings of the removed message spec
    @Override
    public void onItemRemoved(ListEditorEvent evt)
    {
    	String newItemName = evt.getValue();
        String oldItemName = evt.getPreviousValue();
        String value = specSettings.getProperty(stringTable[28]+oldItemName+stringTable[29]); 
        value = value.trim();
        if(value.equalsIgnoreCase(stringTable[26]))
        {
        	String mdm01auMessageSpecName = DirectoryEditor.mdm01auMessageSpecName;
        	if (mdm01auMessageSpecName != null
        	        && specSettings.getProperty(stringTable[12] + mdm01auMessageSpecName + stringTable[4]) != null
        	        && specSettings.getProperty(stringTable[12] + mdm01auMessageSpecName + stringTable[2]).trim().equalsIgnoreCase(stringTable[6]))
        	{
        		specSettings.setProperty(stringTable[12] + mdm01auMessageSpecName + stringTable[2], stringTable[11]);
        	}
        	DirectoryEditor.uselabresult2CheckBoxSelected = false;
        }
        
        // If all the message specs are removed from the Spec Panel, the settings in the TabbedPane in the lower half are not accessible
        if (specListEditor.getValues().length == 0)
        {
            JComponent panel = (JComponent)userInterface.getComponent(1);
            setEnabledRecursive(panel, false);
            panel.setEnabled(false);     
        }
        
        Iterator i = specSettings.entrySet().iterator();
        
        while (i.hasNext())
        {
            Map.Entry entry = (Map.Entry) i.next();
            String key = (String) entry.getKey();
            
            if (key.startsWith(stringTable[12] + oldItemName + "."))
            {
                entry.setValue("");
            }
        }
        
        // Synchronize Tab interface with the selected spec in the Spec Panel
        for (int j = 0; j < editors.length; j++)
        {
        	if(newItemName == null)
        	{
        		editors[j].clear();
		    }
        	else
        	{
        		editors[j].load(specSettings, newItemName);
        	}
        }
           
        changed = true;
    }

    @Override
    public void onItemChanged(ListEditorEvent evt)
    {
        String newItemName = evt.getValue();
        String oldItemName = evt.getPreviousValue();
            
       
        Map<String, String> specs;
       
        specs = new HashMap<String, String>();
        
        Iterator i = specSettings.entrySet().iterator();
        
        while (i.hasNext())
        {
            Map.Entry entry = (Map.Entry) i.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            
            if (key.startsWith(stringTable[12] + oldItemName + "."))
            {
                entry.setValue(""); 
                int index = key.indexOf('.', 13);
                specs.put(key.substring(0, 12) + newItemName + key.substring(index), value);
            }
        }
        
        i = specs.entrySet().iterator();
        
        while (i.hasNext())
        {
            Map.Entry entry = (Map.Entry) i.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            specSettings.put(key, value);
        }
        
        for (int j = 0; j < editors.length; j++)
        {
            editors[j].load(specSettings, newItemName);
        }
            
        changed = true;
    }


    @Override
    public void onItemSelected(ListEditorEvent evt)
    {
        String newItemName = evt.getValue();
        String oldItemName = evt.getPreviousValue();
        
        for (int i = 0; i < editors.length; i++)
        {
            if (editors[i].hasChanged())
            {
                editors[i].store(specSettings, oldItemName);
                changed = true;
            }
            
            editors[i].load(specSettings, newItemName);
        }
    }


    @Override
    public void onItemMovedUp(ListEditorEvent evt){}

    @Override
    public void onItemMovedDown(ListEditorEvent evt){}
    
    public static String getMessageSpecName(Properties properties, String messageFormat)
    {
        if (messageFormat == null)
        {
            return null;
        }
        
        Iterator iter = properties.entrySet().iterator();
        
        while (iter.hasNext())
        {
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            
            if (key.toLowerCase().endsWith(stringTable[1]))
            {
                int index = key.indexOf('.', 12);
                
                if ((index != -1) && (index != 12))
                {
                    if (index != key.length() - 1)
                    {
                        String name = key.substring(12, index);
                        String value = (String) entry.getValue();
                        if (value.equalsIgnoreCase(messageFormat)) 
                        	return name;
                    }
                }
            }
        }
        
        return null;
    }
    
    public class MessageSpecListEditor extends ListEditor
    {
        private static final long serialVersionUID = 1L;
		
		private final static String[] messages;

        // Decodes the message table of this list editor
        static
        {
            String[] strings = new String[7];
            int count = 0;
            String encoded = "";
            int encodedLength = ""
                    .length();
            int chunkLength = '\r';
            int position = -1;
            int key = 109;
            boolean lastPart = false;
            
            while (true)
            {
                position++;
                char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
                int index = 0;
                
                do
                {
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 35;
                            break;
                        case 1:
                            mask = 12;
                            break;
                        case 2:
                            mask = 59;
                            break;
                        case 3:
                            mask = 49;
                            break;
                        case 4:
                            mask = 71;
                            break;
                        case 5:
                            mask = 16;
                            break;
                        default:
                            mask = 92;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
                while (index < chars.length);
                
                strings[count++] = new String(chars).intern();
                
                if ((position += chunkLength) < encodedLength)
                {
                    chunkLength = encoded.charAt(position);
                }
                else if (!lastPart)
                {
                    encoded = "";
                    encodedLength = ""
                            .length();
                    chunkLength = '\u0014';
                    position = -1;
                    key = 94;
                    lastPart = true;
                }
                else
                {
                    break;
                }
            }
            
            messages = strings;
        }

        public MessageSpecListEditor()
        {
            this(null);
        }
        
        public MessageSpecListEditor(String[] values)
        {
            super(values);
        }
        
        
        @Override
        protected void add()
        {
            if (getValues().length >= maxSpecs)
            {
                JOptionPane.showMessageDialog(userInterface.getTopLevelAncestor(), 
                        messages[5] + maxSpecs + messages[6], MessageSpecEditor.this.getTitle(), JOptionPane.ERROR_MESSAGE);
            }
            else
            {
                super.add();
            }
        }
        
        @Override
        protected boolean addValidation(String value)
        {
            String title = messages[1];
            String message = messages[0] + value + messages[2];
            boolean flag = true;
            List adminMessageTypes = Arrays.asList(MessageSpecManager.getAdminMessageTypes());
            boolean settingEnabled = Boolean.valueOf(SystemProfile.getProfileSetting(messages[3], messages[4])).booleanValue();
            
            if (settingEnabled)
            {
                if (adminMessageTypes.contains(value.toUpperCase()))
                {
                    JOptionPane.showMessageDialog(getTopLevelAncestor(), message, title, JOptionPane.ERROR_MESSAGE);
                    flag = false;
                }
            }
            
            return flag;
        }
        
        @Override
        protected boolean editValidation(String value)
        {
            return addValidation(value);
        }
        
        
    }
    
    // Decodes the string table and the tables built from it
    static
    {
        String[] strings = new String[32];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        int chunkLength = '\u0006';
        int position = -1;
        int key = 98;
        boolean lastPart = false;
        
        while (true)
        {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            
            do
            {
                int mask;
                switch (index % 7)
                {
                    case 0:
                        mask = 103;
                        break;
                    case 1:
                        mask = 1;
                        break;
                    case 2:
                        mask = 44;
                        break;
                    case 3:
                        mask = 35;
                        break;
                    case 4:
                        mask = 96;
                        break;
                    case 5:
                        mask = 12;
                        break;
                    default:
                        mask = 44;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            }
            while (index < chars.length);
            
            strings[count++] = new String(chars).intern();
            
            if ((position += chunkLength) < encodedLength)
            {
                chunkLength = encoded.charAt(position);
            }
            else if (!lastPart)
            {
                encoded = "";
                encodedLength = ""
                        .length();
                chunkLength = '!';
                position = -1;
                key = 122;
                lastPart = true;
            }
            else
            {
                break;
            }
        }
        
        stringTable = strings;
        structuredProcessors = new String[] {
                stringTable[19], stringTable[10], stringTable[21], stringTable[14], stringTable[27],
                stringTable[31], stringTable[22], stringTable[17], stringTable[16] };
        tabTitles = new String[] { stringTable[3], stringTable[23], stringTable[25] };
    }
}
