package nz.co.aldazo.hms2.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.exception.InvalidCapitalLetterException;
import nz.co.aldazo.hms2.exception.InvalidCharacterException;
import nz.co.aldazo.hms2.exception.MaximumNoExceedException;
import nz.co.aldazo.hms2.tool.GRAKeyEditor;

/**
 * A list editor whose items are accounts, each entered together with a username and a password.
 * <p>
 * Duplicates are not allowed and insertions are order sensitive (the list is not sorted) by default. When an account
 * is added, listeners are told whether it was added or copied.
 */
public class CustomListEditor extends ListEditor implements ItemListener
{
    private static final long serialVersionUID = 1L;
    
    // COMPONENTS
    private JCheckBox copy;
    private boolean copyStatus = true;
    private JTextField accountField;
    private JTextField usernameField;
    private JPasswordField passwordField;
    
    private String account = null;
    private String username = null;
    private String password = null;
    
    /** Stores all the messages used in this class. */
    private static final String [] messages;
    
    static
    {
        // The messages are stored as length-prefixed, XOR-encoded chunks
        String[] decoded = new String[14];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = '\u0011';
        int position = -1;
        int xorKey = 117;
        boolean lastPart = false;
        
        while (true)
        {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int length = chars.length;
            int index = 0;
            
            do
            {
                int mask;
                switch (index % 7)
                {
                    case 0:
                        mask = 60;
                        break;
                    case 1:
                        mask = 79;
                        break;
                    case 2:
                        mask = 57;
                        break;
                    case 3:
                        mask = 94;
                        break;
                    case 4:
                        mask = 41;
                        break;
                    case 5:
                        mask = 31;
                        break;
                    default:
                        mask = 31;
                        break;
                }
                chars[index] = (char)(chars[index] ^ (xorKey ^ mask));
                index++;
            }
            while (index < length);
            
            decoded[count++] = new String(chars).intern();
            
            position += chunkLength;
            if (position < dataLength)
            {
                chunkLength = data.charAt(position);
                continue;
            }
            
            if (lastPart)
                break;
            
            // Continue with the second part, which uses another key
            data = "";
            dataLength = "".length();
            chunkLength = '\u0004';
            position = -1;
            xorKey = 1;
            lastPart = true;
        }
        
        messages = decoded;
    }
    
    /**
     * Creates a new list editor without initial elements and the default constraints (not sorted and no duplicates
     * allowed).
     */
    public CustomListEditor()
    {
        this(null);
    } // constructor
    
    /**
     * Creates a new list editor with the specified array of elements and the default constraints (not sorted and no
     * duplicates allowed).
     * 
     * @param elements
     *                 the array of elements to initialise the list with
     */
    public CustomListEditor(String [] elements)
    {
        super();
        
        eventListenerList = new EventListenerList();
        
        buildUserInterface(elements);
        
        setValues(elements);
        
        duplicatesAllowed = false;
        caseSensitive = false;
        orderSensitive = true;
    } // constructor
    
    protected JPanel createEastPanel()
    {
        JPanel eastPanel;
        JPanel buttonPanel, upDownButtonsPanel;
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        
        eastPanel = new JPanel(gbl);
        
        buttonPanel = new JPanel(new GridLayout(3, 1, 5, 5));
        upDownButtonsPanel = new JPanel(new GridLayout(2, 1, 5, 5));
        
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTH;
        
        gbc.weighty = 1;
        gbl.setConstraints(buttonPanel, gbc);
        eastPanel.add(buttonPanel);
        
        gbc.gridy = 1; // position down
        
        gbc.insets = new Insets(5, 0, 0, 0);
        gbc.anchor = GridBagConstraints.SOUTH;
        gbl.setConstraints(upDownButtonsPanel, gbc);
        eastPanel.add(upDownButtonsPanel);
        
        ActionListener btnListener = new ActionListener() {
            public void actionPerformed(ActionEvent ae)
            {
                Object source = ae.getSource();
                
                if (source == addButton)
                {
                    add();
                }
                
                if (source == editButton)
                {
                    edit();
                }
                
                if (source == removeButton)
                {
                    remove();
                }
                
                if (source == upButton)
                {
                    up();
                }
                
                if (source == downButton)
                {
                    down();
                }
            } // actionPerformed
        }; // ActionListener
          // BUTTONS
        addButton = new JButton(messages[9]);
        addButton.addActionListener(btnListener);
        buttonPanel.add(addButton);
        
        editButton = new JButton(messages[13]);
        editButton.addActionListener(btnListener);
        buttonPanel.add(editButton);
        
        removeButton = new JButton(messages[5]);
        removeButton.addActionListener(btnListener);
        buttonPanel.add(removeButton);
        
        upButton = new JButton(messages[4]);
        upButton.addActionListener(btnListener);
        upDownButtonsPanel.add(upButton);
        
        downButton = new JButton(messages[12]);
        downButton.addActionListener(btnListener);
        upDownButtonsPanel.add(downButton);
        
        if (GRAKeyEditor.isActive())
            LookAndFeelChangeManager.setKeyEditors(new GRAKeyEditor[4]);
        
        return eastPanel;
    } // createEastPanel
    
    /**
     * Prompts the user for a new account together with its username and password and adds it to the end of the list
     * after it has been checked.
     */
    protected void add()
    {
        
        account = null;
        username = null;
        password = null;
        
        add(messages[1], JOptionPane.QUESTION_MESSAGE);
    } // add
    
    /**
     * This is a helper method for the add method. It shows the input dialog again with an error message as title when
     * the entered values are rejected.
     * 
     * @param title
     *              - the title of the dialog
     * @param msg
     *              - the message type of the dialog, one of the types defined in JOptionPane
     */
    protected void add(String title, int msg)
    {
        int reply = 0;
        String value;
        int index, size;
        String old;
        
        JPanel panel = new JPanel(new GridLayout(4, 2, 5, 5));
        
        panel.add(new JLabel(messages[11]));
        
        accountField = new JTextField(account);
        panel.add(accountField);
        
        panel.add(new JLabel(messages[0]));
        
        usernameField = new JTextField(username);
        panel.add(usernameField);
        
        panel.add(new JLabel(messages[10]));
        
        passwordField = new JPasswordField(password);
        panel.add(passwordField);
        
        panel.add(new JLabel()); // blank
        copy = new JCheckBox(messages[3]);
        copy.addItemListener(this);
        copy.setSelected(true); // selected by default
        
        panel.add(copy);
        
        if (getValues().length == 0) // disabled while the list is empty
        {
            copy.setSelected(false);
            copy.setEnabled(false);
        }
        
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                accountField.requestFocus();
            }
        });
        
        reply = JOptionPane.showConfirmDialog(getTopLevelAncestor(), panel, title, JOptionPane.OK_CANCEL_OPTION, msg);
        
        if (reply == JOptionPane.OK_OPTION)
        {
            // Get back the new content
            account = accountField.getText();
            username = usernameField.getText();
            password = new String(passwordField.getPassword());
        } // end if
        else
        {
            account = null;
            username = null;
            password = null;
            return;
        } // end else
        
        // Now the checkings
        if (!(account == null || account.trim().equals("") || username == null || username.trim().equals("") || password == null || password
            .trim().equals("")))
        {
            
            try
            {
                DotNetNaming.validateEDI(username.trim());
            } // end try
            catch (InvalidCharacterException ice)
            {
                add(messages[2] + ice.getMessage(), JOptionPane.ERROR_MESSAGE);
                return;
            } // end catch
            catch (InvalidCapitalLetterException ice)
            {
                add(messages[8] + ice.getMessage(), JOptionPane.ERROR_MESSAGE);
                return;
            } // end catch
            catch (MaximumNoExceedException mnee)
            {
                add(messages[8] + mnee.getMessage(), JOptionPane.ERROR_MESSAGE);
                return;
            } // end catch
            
            synchronized (list)
            {
                account = account.trim();
                
                // Reject duplicates
                if (isDuplicate(account))
                {
                    value = messages[7];
                    
                    JOptionPane.showMessageDialog(getTopLevelAncestor(), value, title, JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                index = list.getSelectedIndex();
                
                old = index >= 0 ? (String)listModel.get(index) : null;
                
                listModel.addElement(account.trim());
                size = listModel.getSize();
                
                // Select the newly added item
                list.setSelectedIndex(size - 1);
                
                if (size == 1) // first item added to an empty list
                    setEditingButtonsEnabled(true, true, true);
                
                if (size == 2)
                    setMovingButtonsEnabled(true, false);
                this.selectedIndex = size - 1;
                selectedValue = (String)listModel.elementAt(size - 1);
                
                if (!orderSensitive)
                    alphabetize();
                
                // Fire once the ordering is ensured
                if (copyStatus)
                    fireListEditorEvent(6, this.selectedIndex, selectedValue, index, old);
                else
                    fireListEditorEvent(0, this.selectedIndex, selectedValue, index, old);
            } // end synchronized
        } // end if
        else
        {
            value = messages[6];
            
            add(value, JOptionPane.ERROR_MESSAGE);
        } // end else
    } // add( String,int )
    
    // Implementation of ItemListener interface
    public void itemStateChanged(ItemEvent ie)
    {
        Object source = ie.getSource();
        
        if (source == copy)
        {
            if (ie.getStateChange() == ItemEvent.SELECTED)
                copyStatus = true;
            else
                copyStatus = false;
        } // end if
    } // itemStateChanged
    
    /**
     * Fires an event to all attached list editor listeners. The event carries the username and password of the
     * current entry; copy events only reach listeners that are CustomListEditorListeners.
     */
    protected void fireListEditorEvent(int eventID, int newIndex, String newItem, int oldIndex, String oldItem)
    {
        Object [] listeners = eventListenerList.getListenerList();
        
        if (listeners.length == 0)
            return;
        
        // Notify the listeners that are interested in this event
        CustomListEditorEvent loee = new CustomListEditorEvent(this, newIndex, newItem, oldIndex, oldItem, username, password);
        
        for (int i = 0; i < listeners.length; i += 2)
        {
            if (!((ListEditorListener.class).isInstance(listeners[i + 1])))
                continue;
            
            if (eventID == 0)
                ((ListEditorListener)listeners[i + 1]).onItemAdded(loee);
            
            else if (eventID == 1)
                ((ListEditorListener)listeners[i + 1]).onItemRemoved(loee);
            
            else if (eventID == 2)
                ((ListEditorListener)listeners[i + 1]).onItemChanged(loee);
            
            else if (eventID == 3)
                ((ListEditorListener)listeners[i + 1]).onItemSelected(loee);
            
            else if (eventID == 4)
                ((ListEditorListener)listeners[i + 1]).onItemMovedUp(loee);
            
            else if (eventID == 6) // when adding a copy of an existing item
            {
                if (listeners[i + 1] instanceof CustomListEditorListener)
                    ((CustomListEditorListener)listeners[i + 1]).onItemCopied(loee);
            } // end if
            else
                ((ListEditorListener)listeners[i + 1]).onItemMovedDown(loee);
                                                                              
            // ONLY ONE possible (mutually exclusive)
            
        } // end for
    } // fireListEditorEvent
    
}
