/*
 * Provides a panel that shows a scrolling list of trimmed, non-blank strings next to add, edit,
 * remove, move-up and move-down buttons, with each new or edited value entered in an input dialog.
 * The constructor lays out the list and the button column, then setValues fills the model. Button
 * clicks and list double-clicks call the private add, edit, remove, up and down methods, which
 * change the DefaultListModel while holding a lock on the JList and set a changed flag. A
 * selection listener recomputes which buttons are enabled, and hasChanged reports and clears the
 * flag.
 */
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

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class EditableJList extends JPanel {

    private static final long serialVersionUID = 1L;
    private JList list;
    private JButton addButton;
    private JButton editButton;
    private JButton removeButton;
    private JButton upButton;
    private JButton downButton;
    private DefaultListModel listModel;
    /**
     * Set by every mutating action and cleared by setValues and by hasChanged, so it records edits
     * made since the last load or check.
     */
    private boolean changed;
    /**
     * Read by index for button labels, dialog titles and messages, and layout constraints; filled
     * once by the static initializer below.
     */
    private static final String[] uiText;

    public EditableJList() {
        this(null);
    }

    public EditableJList(String[] values) {
        super(new BorderLayout(5, 5));
        // The interface is built before the values are loaded because setValues needs list,
        // listModel and all five buttons to exist.
        buildUserInterface(values);
        setValues(values);
    }

    public void setDuplicatesAllowed(boolean allowed) {
    }

    public JList getJList() {
        return list;
    }

    /**
     * Replaces the contents with the trimmed non-blank entries of values, selects the first entry
     * and clears the changed flag; a null array leaves everything as it was. Example: {" a ", "",
     * null, "b"} yields the model [a, b].
     */
    public void setValues(String values[]) {
        if (values == null) {
            return;
        }
        synchronized (list) {
            list.setValueIsAdjusting(true);
            listModel.clear();
            for (int i = 0; i < values.length; i++) {
                if (values[i] != null && !values[i].trim().equals("")) {
                    listModel.addElement(values[i].trim());
                }
            }

            list.setValueIsAdjusting(false);
            int i = listModel.getSize();
            // Add stays enabled, edit and remove need at least one entry, and down needs at least
            // two; up starts disabled because index 0 is selected.
            setEditingButtonsEnabled(true, i > 0, i > 0);
            setMovingButtonsEnabled(false, i > 1);
            list.setSelectedIndex(0);
            changed = false;
        }
    }

    /**
     * Returns a new array sized from the model, in display order; an empty list gives a
     * zero-length array.
     */
    public String[] getValues() {
        String values[];
        synchronized (list) {
            values = new String[listModel.getSize()];
            listModel.copyInto(values);
        }
        return values;
    }

    /**
     * Clears the flag as it reports it, so a second call in a row returns false unless another
     * edit happened in between.
     */
    public boolean hasChanged() {
        if (changed) {
            changed = false;
            return true;
        } else {
            return false;
        }
    }

    private void buildUserInterface(String[] aValues) {
        JPanel jpanel = createCenterPanel();
        add(jpanel, uiText[4]);
        add(createEastPanel(), uiText[3]);
        // listModel was just created empty by createCenterPanel, so i is 0 here and only add ends
        // up enabled; the constructor's values are loaded afterwards by setValues.
        int i = listModel.getSize();
        if (i > 0) {
            list.setSelectedIndex(0);
        }
        setEditingButtonsEnabled(true, i > 0, i > 0);
        setMovingButtonsEnabled(false, i > 1);
    }

    private JPanel createCenterPanel() {
        JPanel jpanel = new JPanel(new BorderLayout(5, 5));
        list = new JList(listModel = new DefaultListModel());
        JScrollPane jscrollpane = new JScrollPane(list);
        jscrollpane.setBorder(new BevelBorder(1));
        jpanel.add(jscrollpane, uiText[1]);
        // With 3 entries and index 2 selected, up is enabled and down is not; with no selection
        // (index -1), edit, remove, up and down are all disabled.
        list.addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                int i = list.getSelectedIndex();
                int j = list.getModel().getSize();
                setEditingButtonsEnabled(true, i >= 0, i >= 0);
                setMovingButtonsEnabled(i > 0, i >= 0 && i != j - 1);
            }
        });
        list.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent mouseevent) {
                // locationToIndex returns -1 for an empty list, so a double click there does not
                // open the edit dialog.
                if (mouseevent.getClickCount() == 2 && list.locationToIndex(mouseevent.getPoint()) != -1) {
                    edit();
                }
            }
        });
        return jpanel;
    }

    private JPanel createEastPanel() {
        GridBagLayout gridbaglayout = new GridBagLayout();
        GridBagConstraints gridbagconstraints = new GridBagConstraints();
        JPanel jpanel = new JPanel(gridbaglayout);
        JPanel editingPanel = new JPanel(new GridLayout(3, 1, 5, 5));
        JPanel movingPanel = new JPanel(new GridLayout(2, 1, 5, 5));
        // 2, 11 and 15 are GridBagConstraints.HORIZONTAL, NORTH and SOUTH: both rows share the
        // extra height, the editing buttons sit at the top of the first row, and the moving
        // buttons sit at the bottom of the second row after a 5-pixel gap.
        gridbagconstraints.fill = 2;
        gridbagconstraints.anchor = 11;
        gridbagconstraints.weighty = 1.0D;
        gridbaglayout.setConstraints(editingPanel, gridbagconstraints);
        jpanel.add(editingPanel);
        gridbagconstraints.gridy = 1;
        gridbagconstraints.insets = new Insets(5, 0, 0, 0);
        gridbagconstraints.anchor = 15;
        gridbaglayout.setConstraints(movingPanel, gridbagconstraints);
        jpanel.add(movingPanel);
        java.awt.event.ActionListener actionlistener = new java.awt.event.ActionListener() {

            // One listener serves all five buttons and dispatches by comparing the event source
            // with each button field.
            public void actionPerformed(ActionEvent actionevent) {
                Object source = actionevent.getSource();
                if (source == addButton) {
                    add();
                }
                if (source == editButton) {
                    edit();
                }
                if (source == removeButton) {
                    remove();
                }
                if (source == upButton) {
                    up();
                }
                if (source == downButton) {
                    down();
                }
            }
        };
        addButton = new JButton(uiText[7]);
        addButton.setMnemonic('a');
        addButton.addActionListener(actionlistener);
        editingPanel.add(addButton);
        editButton = new JButton(uiText[9]);
        editButton.setMnemonic('e');
        editButton.addActionListener(actionlistener);
        editingPanel.add(editButton);
        removeButton = new JButton(uiText[10]);
        removeButton.setMnemonic('r');
        removeButton.addActionListener(actionlistener);
        editingPanel.add(removeButton);
        upButton = new JButton(uiText[2]);
        upButton.setMnemonic('u');
        upButton.addActionListener(actionlistener);
        movingPanel.add(upButton);
        downButton = new JButton(uiText[11]);
        downButton.setMnemonic('d');
        downButton.addActionListener(actionlistener);
        movingPanel.add(downButton);
        return jpanel;
    }

    private void setEditingButtonsEnabled(boolean addEnabled, boolean editEnabled, boolean removeEnabled) {
        addButton.setEnabled(addEnabled);
        editButton.setEnabled(editEnabled);
        removeButton.setEnabled(removeEnabled);
    }

    private void setMovingButtonsEnabled(boolean upEnabled, boolean downEnabled) {
        upButton.setEnabled(upEnabled);
        downButton.setEnabled(downEnabled);
    }

    /**
     * Appends the trimmed input, selects it and sets changed; cancelling or entering only blanks
     * adds nothing. Message type 2 is JOptionPane.WARNING_MESSAGE.
     */
    private void add() {
        String title = uiText[6];
        String message = uiText[0];
        String input = JOptionPane.showInputDialog(this, message, title, 2);
        if (input == null || input.trim().equals("")) {
            return;
        }
        synchronized (list) {
            listModel.addElement(input.trim());
            int i = listModel.getSize();
            list.setSelectedIndex(i - 1);
            // The first entry enables edit and remove; when a second entry is added and selected
            // at index 1, up becomes possible and down does not.
            if (i == 1) {
                setEditingButtonsEnabled(true, true, true);
            } else if (i == 2) {
                setMovingButtonsEnabled(true, false);
            }
            changed = true;
        }
    }

    /**
     * The dialog is prefilled with the current value; cancel, blank input or an unchanged trimmed
     * value returns early without setting changed.
     */
    private void edit() {
        String title = uiText[5];
        String message = uiText[8];
        int messageType = 2;
        synchronized (list) {
            String selectedValue = (String) list.getSelectedValue();
            String input = (String) JOptionPane.showInputDialog(this, message, title, messageType, null, null, selectedValue);
            if (input == null || input.trim().equals("")) {
                return;
            }
            if (input.trim().equals(selectedValue)) {
                return;
            }
            listModel.setElementAt(input.trim(), list.getSelectedIndex());
            changed = true;
        }
    }

    /**
     * Selects the entry above the removed one, or the new first entry when index 0 was removed:
     * removing index 2 of 4 selects index 1.
     */
    private void remove() {
        synchronized (list) {
            int i = list.getSelectedIndex();
            listModel.removeElementAt(i);
            int j = listModel.getSize();
            // A single remaining entry cannot be moved, and an empty list leaves only add enabled.
            if (j == 1) {
                setMovingButtonsEnabled(false, false);
            } else if (j == 0) {
                setEditingButtonsEnabled(true, false, false);
            }
            if (j != 0) {
                list.setSelectedIndex(i != 0 ? i - 1 : 0);
            }
            changed = true;
        }
    }

    /**
     * Swaps the selected entry with the one above and keeps it selected: [a, b, c] with b selected
     * becomes [b, a, c] with index 0 selected. The selection listener disables up at index 0, so i
     * - 1 is in range when this is called from the button.
     */
    private void up() {
        synchronized (list) {
            int i = list.getSelectedIndex();
            Object selected = listModel.getElementAt(i);
            Object neighbour = listModel.getElementAt(i - 1);
            list.setValueIsAdjusting(true);
            listModel.setElementAt(selected, i - 1);
            listModel.setElementAt(neighbour, i);
            list.setSelectedIndex(i - 1);
            list.setValueIsAdjusting(false);
            changed = true;
        }
    }

    /**
     * Mirrors up: the entry moves below its neighbour, which the listener only allows when the
     * selection is not the last entry.
     */
    private void down() {
        synchronized (list) {
            int i = list.getSelectedIndex();
            Object selected = listModel.getElementAt(i);
            Object neighbour = listModel.getElementAt(i + 1);
            list.setValueIsAdjusting(true);
            listModel.setElementAt(selected, i + 1);
            listModel.setElementAt(neighbour, i);
            list.setSelectedIndex(i + 1);
            list.setValueIsAdjusting(false);
            changed = true;
        }
    }

    // Decodes the XOR-obfuscated UI texts; chunks after the first are prefixed by their length
    static {
        String texts[] = new String[12];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 37;
        // offset starts at -1 and is incremented before each read, which also skips the length
        // character that precedes every chunk after the first.
        int offset = -1;
        int seed = 82;
        boolean lastPart = false;
        while (true) {
            offset++;
            char chars[] = packed.substring(offset, offset + chunkLength).toCharArray();
            int k = 0;
            do {
                int key;
                // The key depends on the character's position within its chunk modulo 7 and is
                // combined with the current seed, which differs between the two packed strings.
                switch (k % 7) {
                    case 0:
                        key = 12;
                        break;
                    case 1:
                        key = 99;
                        break;
                    case 2:
                        key = 1;
                        break;
                    case 3:
                        key = 22;
                        break;
                    case 4:
                        key = 86;
                        break;
                    case 5:
                        key = 99;
                        break;
                    default:
                        key = 74;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (seed ^ key));
                k++;
            } while (k < chars.length);
            texts[count++] = new String(chars).intern();
            offset += chunkLength;
            // When the first packed string is exhausted, a second one is processed with chunk
            // length 6 and seed 90, and lastPart ends the loop after that pass.
            if (offset < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = 6;
            offset = -1;
            seed = 90;
            lastPart = true;
        }
        // The array has 12 slots, and the UI code reads every index from 0 to 11.
        uiText = texts;
    }

}
