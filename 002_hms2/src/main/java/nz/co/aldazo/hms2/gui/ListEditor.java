package nz.co.aldazo.hms2.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.BevelBorder;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A list of strings with buttons to add, edit, remove and move its items. Every change is told to the attached
 * {@link ListEditorListener}s.
 * <p>
 * By default duplicates are not allowed, comparisons are case insensitive and the list is kept in the order the items
 * were entered; when it is not order sensitive the list is kept alphabetized.
 */
public class ListEditor extends JPanel
{
    private static final long serialVersionUID = 1L;

    /** Event ids passed to {@link #fireListEditorEvent(int, int, String, int, String)}. */
    protected static final int ADDED = 0, REMOVED = 1, CHANGED = 2, SELECTED = 3, MOVED_UP = 4, MOVED_DOWN = 5;

    // COMPONENTS
    protected JList list;
    /**
     * Null until buildUserInterface has run, so with the no-argument constructor every method that
     * touches the list needs the subclass to build it first; setOrderSensitive is the only one
     * that checks.
     */
    protected DefaultListModel listModel;
    protected JButton addButton;
    protected JButton editButton;
    protected JButton removeButton;
    protected JButton upButton;
    protected JButton downButton;

    protected EventListenerList eventListenerList;

    // CONSTRAINTS
    protected boolean duplicatesAllowed;
    protected boolean caseSensitive;
    /**
     * True by default. When false, the up and down buttons stay disabled and every add, edit and
     * setValues sorts the list again.
     */
    protected boolean orderSensitive = true;

    /** The selection last told to the listeners. */
    protected int selectedIndex = -1;
    /**
     * Paired with selectedIndex. The selection listener compares both, so a new value at the same
     * index still counts as a new selection.
     */
    protected String selectedValue;

    /**
     * Creates an empty list editor without its user interface; subclasses build it with
     * {@link #buildUserInterface(String[])}.
     */
    public ListEditor()
    {
        // The 5 pixel gaps separate the list from the button column.
        super(new BorderLayout(5, 5));
        eventListenerList = new EventListenerList();
    } // constructor

    /**
     * Creates a new list editor with the specified array of elements and the default constraints.
     * 
     * @param elements
     *                 the array of elements to initialise the list with
     */
    public ListEditor(String [] elements)
    {
        this();
        buildUserInterface(elements);
        // setValues locks on the list, so it can only run after the list exists.
        setValues(elements);
    } // constructor

    /**
     * Creates a new empty list editor with the specified constraints.
     * 
     * @param duplicatesAllowed
     *                          whether the same value may be entered twice
     * @param caseSensitive
     *                          whether values differing only in case are different
     */
    public ListEditor(boolean duplicatesAllowed, boolean caseSensitive)
    {
        // Builds an empty list first and sets the constraints afterwards. An empty list cannot
        // hold duplicates and is not re-sorted, so the order does no harm.
        this(null);
        this.duplicatesAllowed = duplicatesAllowed;
        this.caseSensitive = caseSensitive;
    } // constructor

    /**
     * Builds the list in the centre and the buttons (see {@link #createEastPanel()}) on the east side.
     */
    protected void buildUserInterface(String [] elements)
    {
        listModel = new DefaultListModel();
        list = new JList(listModel);
        JScrollPane scrollPane = new JScrollPane(list);
        scrollPane.setBorder(new BevelBorder(BevelBorder.LOWERED));
        add(scrollPane, BorderLayout.CENTER);
        add(createEastPanel(), BorderLayout.EAST);

        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e)
            {
                // Events sent while the value is adjusting are skipped. This covers the bulk
                // changes in setValues, moveSelected and alphabetize.
                if (e.getValueIsAdjusting())
                    return;
                int index = list.getSelectedIndex();
                // The up and down buttons are updated even when no event follows, for example when
                // the selection is cleared.
                updateMovingButtons();
                // Methods in this class record the new index and value before they select an item,
                // so their own selections fall through here and fire no SELECTED event.
                if (index < 0 || index == selectedIndex && listModel.get(index).equals(selectedValue))
                    return;
                int oldIndex = selectedIndex;
                String oldValue = selectedValue;
                selectedIndex = index;
                selectedValue = (String)listModel.get(index);
                fireListEditorEvent(SELECTED, selectedIndex, selectedValue, oldIndex, oldValue);
            }
        });
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent me)
            {
                // A double click edits the item only while editing is enabled, which means the
                // list is not empty.
                if (me.getClickCount() == 2 && list.locationToIndex(me.getPoint()) != -1 && editButton.isEnabled())
                    edit();
            }
        });
    } // buildUserInterface

    /**
     * Creates the panel holding the add, edit and remove buttons on top and the up and down buttons below.
     */
    protected JPanel createEastPanel()
    {
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        JPanel eastPanel = new JPanel(gbl);
        // Three rows for add, edit and remove, and two rows below for up and down.
        JPanel buttonPanel = new JPanel(new GridLayout(3, 1, 5, 5));
        JPanel upDownButtonsPanel = new JPanel(new GridLayout(2, 1, 5, 5));

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTH;
        // Both cells share the spare height. The north and south anchors pin the first panel to
        // the top of the column and the up and down buttons to the bottom.
        gbc.weighty = 1;
        gbl.setConstraints(buttonPanel, gbc);
        eastPanel.add(buttonPanel);
        gbc.gridy = 1;
        // Keeps 5 pixels between the two panels when the column is too short for both.
        gbc.insets = new Insets(5, 0, 0, 0);
        gbc.anchor = GridBagConstraints.SOUTH;
        gbl.setConstraints(upDownButtonsPanel, gbc);
        eastPanel.add(upDownButtonsPanel);

        // One listener serves all five buttons and dispatches on the event source.
        ActionListener btnListener = new ActionListener() {
            public void actionPerformed(ActionEvent ae)
            {
                Object source = ae.getSource();
                if (source == addButton)
                    add();
                else if (source == editButton)
                    edit();
                else if (source == removeButton)
                    remove();
                else if (source == upButton)
                    up();
                else if (source == downButton)
                    down();
            }
        };
        addButton = new JButton("Add...");
        addButton.setMnemonic('a');
        addButton.addActionListener(btnListener);
        buttonPanel.add(addButton);
        editButton = new JButton("Edit...");
        editButton.setMnemonic('e');
        editButton.addActionListener(btnListener);
        buttonPanel.add(editButton);
        removeButton = new JButton("Remove");
        removeButton.setMnemonic('r');
        removeButton.addActionListener(btnListener);
        buttonPanel.add(removeButton);
        upButton = new JButton("Up");
        upButton.setMnemonic('u');
        upButton.addActionListener(btnListener);
        upDownButtonsPanel.add(upButton);
        downButton = new JButton("Down");
        downButton.setMnemonic('d');
        downButton.addActionListener(btnListener);
        upDownButtonsPanel.add(downButton);
        return eastPanel;
    } // createEastPanel

    /**
     * Replaces the items of the list (blank values are left out) and selects the first one. No event is fired.
     */
    public void setValues(String [] values)
    {
        // Every method that changes the model locks on the list. The lock is reentrant, so the
        // nested alphabetize and getValues calls do not block.
        synchronized (list)
        {
            // The selection is reset before the model is cleared. Setting it to the first item
            // before setSelectedIndex keeps the listener from firing.
            selectedIndex = -1;
            selectedValue = null;
            // While adjusting, clearing the model and adding items send no SELECTED events.
            list.setValueIsAdjusting(true);
            listModel.clear();
            if (values != null)
            {
                for (int i = 0; i < values.length; i++)
                {
                    // Null and blank entries are dropped and the rest are trimmed, so {" a ", "",
                    // null} gives ["a"]. Duplicates are not checked here.
                    if (values[i] != null && !values[i].trim().equals(""))
                        listModel.addElement(values[i].trim());
                }
            }
            // selectedValue is still null at this point, so sorting leaves nothing selected; the
            // first item is selected afterwards.
            if (!orderSensitive)
                alphabetize();
            int size = listModel.getSize();
            if (size > 0)
            {
                selectedIndex = 0;
                selectedValue = (String)listModel.get(0);
                list.setSelectedIndex(0);
            }
            list.setValueIsAdjusting(false);
            // Add is always enabled. Edit and remove are enabled only when the list has items.
            setEditingButtonsEnabled(true, size > 0, size > 0);
            updateMovingButtons();
        }
    } // setValues

    /**
     * @return the items of the list, in their order
     */
    public String [] getValues()
    {
        synchronized (list)
        {
            // The values are copied under the lock, so callers get a snapshot that later changes
            // do not touch.
            String [] values = new String[listModel.getSize()];
            listModel.copyInto(values);
            return values;
        }
    }

    /**
     * @return the item at the given index
     */
    public String getValueAt(int index)
    {
        // DefaultListModel.get throws ArrayIndexOutOfBoundsException for an index outside the
        // list.
        return (String)listModel.get(index);
    }

    /**
     * @return the index of the selected item, -1 if none
     */
    public int getSelectedIndex()
    {
        // This reads the JList itself, not the last selection told to the listeners.
        return list.getSelectedIndex();
    }

    /**
     * Sets whether the list keeps the order in which the items were entered; if not it is kept alphabetized.
     */
    public void setOrderSensitive(boolean orderSensitive)
    {
        this.orderSensitive = orderSensitive;
        // Before the UI exists only the flag is set, and setValues sorts later. Setting it back to
        // true keeps the current sorted order.
        if (!orderSensitive && listModel != null)
            alphabetize();
    }

    /**
     * Adds a listener for the events of this list editor.
     */
    public void addListEditorListener(ListEditorListener listener)
    {
        eventListenerList.add(ListEditorListener.class, listener);
    }

    /**
     * Prompts the user for a new value and adds it to the list after it has been validated.
     */
    protected void add()
    {
        // The dialog returns null when cancelled, and that ends the add like blank input does.
        String input = JOptionPane.showInputDialog(getTopLevelAncestor(), "Enter the new value:", "Add",
            JOptionPane.QUESTION_MESSAGE);
        if (input == null || input.trim().equals(""))
            return;
        input = input.trim();
        // Subclass validation runs before the lock is taken, so it may show its own dialogs.
        if (!addValidation(input))
            return;
        synchronized (list)
        {
            // Duplicates are checked under the lock, against the list as it is at that moment.
            if (isDuplicate(input))
            {
                JOptionPane.showMessageDialog(getTopLevelAncestor(), "'" + input + "' is already in the list.", "Add",
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
            int oldIndex = selectedIndex;
            String oldValue = selectedValue;
            listModel.addElement(input);
            int size = listModel.getSize();
            // The new value is recorded before it is selected, so only the ADDED event is fired
            // and no SELECTED event.
            selectedIndex = size - 1;
            selectedValue = input;
            // Sorting moves selectedIndex to where the new value ends up, so the event carries its
            // sorted index.
            if (!orderSensitive)
                alphabetize();
            list.setSelectedIndex(selectedIndex);
            setEditingButtonsEnabled(true, true, true);
            updateMovingButtons();
            fireListEditorEvent(ADDED, selectedIndex, selectedValue, oldIndex, oldValue);
        }
    } // add

    /**
     * Prompts the user for a new value of the selected item and replaces it after it has been validated.
     */
    protected void edit()
    {
        int index = list.getSelectedIndex();
        if (index < 0)
            return;
        String old = (String)listModel.get(index);
        String input = (String)JOptionPane.showInputDialog(getTopLevelAncestor(), "Enter the new value:", "Edit",
            JOptionPane.QUESTION_MESSAGE, null, null, old);
        // A value equal to the old one after trimming is treated as no edit.
        if (input == null || input.trim().equals("") || input.trim().equals(old))
            return;
        input = input.trim();
        if (!editValidation(input))
            return;
        synchronized (list)
        {
            // When case does not matter, a new value differing from the item only in case would
            // match the item itself. In that case the check is skipped, so "abc" can become "ABC".
            if (isDuplicate(input) && !(input.equalsIgnoreCase(old) && !caseSensitive))
            {
                JOptionPane.showMessageDialog(getTopLevelAncestor(), "'" + input + "' is already in the list.", "Edit",
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
            listModel.setElementAt(input, index);
            selectedIndex = index;
            selectedValue = input;
            if (!orderSensitive)
                alphabetize();
            list.setSelectedIndex(selectedIndex);
            // The old index is the item's position before any sorting.
            fireListEditorEvent(CHANGED, selectedIndex, selectedValue, index, old);
        }
    } // edit

    /**
     * Removes the selected item and selects the one before it.
     */
    protected void remove()
    {
        synchronized (list)
        {
            int index = list.getSelectedIndex();
            if (index < 0)
                return;
            String old = (String)listModel.get(index);
            listModel.removeElementAt(index);
            int size = listModel.getSize();
            // Removing index 3 of 5 selects index 2, and removing index 0 selects the new first
            // item. When the list becomes empty the selection is -1 and null.
            selectedIndex = size == 0 ? -1 : (index != 0 ? index - 1 : 0);
            selectedValue = size == 0 ? null : (String)listModel.get(selectedIndex);
            if (size != 0)
                list.setSelectedIndex(selectedIndex);
            setEditingButtonsEnabled(true, size > 0, size > 0);
            updateMovingButtons();
            // The new index and value are the selection afterwards; the old ones are the removed
            // item.
            fireListEditorEvent(REMOVED, selectedIndex, selectedValue, index, old);
        }
    } // remove

    /**
     * Moves the selected item one place up.
     */
    protected void up()
    {
        moveSelected(-1, MOVED_UP);
    }

    /**
     * Moves the selected item one place down.
     */
    protected void down()
    {
        moveSelected(1, MOVED_DOWN);
    }

    /**
     * Swaps the selected item with its neighbour: offset -1 moves it up and +1 moves it down.
     */
    private void moveSelected(int offset, int eventID)
    {
        synchronized (list)
        {
            int index = list.getSelectedIndex();
            int target = index + offset;
            // Does nothing when nothing is selected, when moving the first item up or when moving
            // the last item down.
            if (index < 0 || target < 0 || target >= listModel.getSize())
                return;
            Object selected = listModel.getElementAt(index);
            // While adjusting, the two swaps send no intermediate selection events.
            list.setValueIsAdjusting(true);
            listModel.setElementAt(listModel.getElementAt(target), index);
            listModel.setElementAt(selected, target);
            // The moved value is still the value in selectedValue. Setting the index first makes
            // the listener see no change, so only the move event is fired.
            selectedIndex = target;
            list.setSelectedIndex(target);
            list.setValueIsAdjusting(false);
            updateMovingButtons();
            // Both the new and old value are the moved item; only the index differs.
            fireListEditorEvent(eventID, target, selectedValue, index, selectedValue);
        }
    }

    /**
     * @return true if duplicates are not allowed and the value is already in the list
     */
    protected boolean isDuplicate(String value)
    {
        // When duplicates are allowed, no value counts as already present.
        if (duplicatesAllowed)
            return false;
        for (int i = 0; i < listModel.getSize(); i++)
        {
            String item = (String)listModel.get(i);
            if (caseSensitive ? item.equals(value) : item.equalsIgnoreCase(value))
                return true;
        }
        return false;
    }

    protected void setEditingButtonsEnabled(boolean addEnabled, boolean editEnabled, boolean removeEnabled)
    {
        addButton.setEnabled(addEnabled);
        editButton.setEnabled(editEnabled);
        removeButton.setEnabled(removeEnabled);
    }

    protected void setMovingButtonsEnabled(boolean upEnabled, boolean downEnabled)
    {
        upButton.setEnabled(upEnabled);
        downButton.setEnabled(downEnabled);
    }

    private void updateMovingButtons()
    {
        int index = list.getSelectedIndex();
        int size = listModel.getSize();
        // Up and down work only in an ordered list. For example, with 3 items index 0 enables only
        // down and index 2 enables only up.
        setMovingButtonsEnabled(orderSensitive && index > 0, orderSensitive && index >= 0 && index < size - 1);
    }

    /**
     * Sorts the items alphabetically, keeping the selected value selected.
     */
    protected void alphabetize()
    {
        synchronized (list)
        {
            String [] values = getValues();
            // A null comparator gives natural, case-sensitive order, which puts "B" before "a".
            // Case-insensitive order puts "a" before "B".
            Arrays.sort(values, caseSensitive ? null : String.CASE_INSENSITIVE_ORDER);
            // The caller's adjusting state is restored afterwards, so a sort inside setValues does
            // not end its adjusting early.
            boolean adjusting = list.getValueIsAdjusting();
            list.setValueIsAdjusting(true);
            listModel.clear();
            for (int i = 0; i < values.length; i++)
            {
                listModel.addElement(values[i]);
                // If the list holds the selected value more than once, the last match is selected.
                // If there is no match, selectedIndex is left as it was.
                if (values[i].equals(selectedValue))
                    selectedIndex = i;
            }
            if (selectedIndex >= 0 && selectedIndex < values.length)
                list.setSelectedIndex(selectedIndex);
            list.setValueIsAdjusting(adjusting);
        }
    } // alphabetize

    /**
     * Validates a value entered to be added; subclasses reject a value by returning false (after telling the user).
     */
    protected boolean addValidation(String value)
    {
        // By default every value is accepted.
        return true;
    }

    /**
     * Validates a value entered to replace the selected one; subclasses reject a value by returning false.
     */
    protected boolean editValidation(String value)
    {
        return true;
    }

    /**
     * Fires an event to all attached list editor listeners.
     * 
     * @param eventID
     *                 one of {@link #ADDED}, {@link #REMOVED}, {@link #CHANGED}, {@link #SELECTED}, {@link #MOVED_UP},
     *                 {@link #MOVED_DOWN}
     */
    protected void fireListEditorEvent(int eventID, int newIndex, String newItem, int oldIndex, String oldItem)
    {
        // The array holds (class, listener) pairs, which is why the loop steps by 2.
        Object [] listeners = eventListenerList.getListenerList();
        if (listeners.length == 0)
            return;
        ListEditorEvent event = new ListEditorEvent(this, newIndex, newItem, oldIndex, oldItem);
        // Listeners are walked from the last added to the first.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            // The shared list may hold other listener types; those are skipped.
            if (listeners[i] != ListEditorListener.class)
                continue;
            ListEditorListener listener = (ListEditorListener)listeners[i + 1];
            // An unknown event id reaches no callback.
            if (eventID == ADDED)
                listener.onItemAdded(event);
            else if (eventID == REMOVED)
                listener.onItemRemoved(event);
            else if (eventID == CHANGED)
                listener.onItemChanged(event);
            else if (eventID == SELECTED)
                listener.onItemSelected(event);
            else if (eventID == MOVED_UP)
                listener.onItemMovedUp(event);
            else if (eventID == MOVED_DOWN)
                listener.onItemMovedDown(event);
        }
    } // fireListEditorEvent
}
