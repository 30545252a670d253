package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import nz.co.aldazo.hms2.gui.ListEditor;
import nz.co.aldazo.hms2.gui.ListEditorEvent;
import nz.co.aldazo.hms2.gui.ListEditorListener;
import nz.co.aldazo.hms2.processor.ParameterEditor;

public class MessageFilterParameterEditor implements ParameterEditor, ListEditorListener
{
    /** Holds value of property changed. */
    protected boolean changed;
    private ListEditor listEditor;
    private String[] parameters;
    private JPanel panel;
    private static final String[] messages;

    public MessageFilterParameterEditor()
    {
        listEditor = new ListEditor(false, false);
    }

    private void createUserInterface()
    {
        panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(new CompoundBorder(new TitledBorder(new EtchedBorder(), messages[1]),
            BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        listEditor.setValues(parameters);
        listEditor.setOrderSensitive(false);
        listEditor.addListEditorListener(this);
        panel.add(listEditor, messages[0]);

        Dimension preferredSize = listEditor.getPreferredSize();
        preferredSize.height = 75;
        listEditor.setPreferredSize(preferredSize);
    }

    public JComponent getUserInterface()
    {
        createUserInterface();
        return panel;
    }

    /** Getter for property changed.
     * @return Value of property changed.
     *
     */
    public boolean hasChanged()
    {
        return changed;
    }

    /** Sets the parameters which will be displayed.
     * @param parameters The parameters which will be displayed.
     */
    public void setParameters(String[] parameters)
    {
        this.parameters = parameters;
        listEditor.setValues(parameters);
    }

    public void clear()
    {
        listEditor.setValues(new String[0]);
    }

    /** Returns the parameters currently displayed.
     * @return The parameters currently displayed.
     */
    public String[] getParameters()
    {
        return listEditor.getValues();
    }

    public void onItemAdded(ListEditorEvent event)
    {
        changed = true;
    }

    public void onItemRemoved(ListEditorEvent event)
    {
        changed = true;
    }

    public void onItemSelected(ListEditorEvent event)
    {
    }

    public void onItemMovedUp(ListEditorEvent event)
    {
    }

    public void onItemMovedDown(ListEditorEvent event)
    {
    }

    public void onItemChanged(ListEditorEvent event)
    {
        changed = true;
    }

    static
    {
        String[] decoded = new String[2];
        int count = 0;
        int[] mask = { 28, 105, 24, 36, 119, 35, 58 };

        // the table is stored as length-prefixed chunks
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\u0006';
        int key = 125;
        int position = -1;
        while (true)
        {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do
            {
                chars[index] = (char) (chars[index] ^ (key ^ mask[index % 7]));
                index++;
            }
            while (index < chars.length);
            decoded[count++] = new String(chars).intern();

            if ((position += chunkLength) < encodedLength)
            {
                chunkLength = encoded.charAt(position);
                continue;
            }
            break;
        }
        messages = decoded;
    }
}
