package nz.co.aldazo.hms2.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

/**
 * The default action of a keymap that lets only the given characters be typed into a text component. Control
 * characters are passed on unchanged.
 */
public class LimitedInputAction extends AbstractAction
{
    private static final long serialVersionUID = 1L;

    protected final JTextComponent component;
    private final char [] allowedChars;

    /**
     * @param component
     *                     the text component
     * @param allowedChars
     *                     the characters that may be typed
     */
    public LimitedInputAction(JTextComponent component, char [] allowedChars)
    {
        this.component = component;
        this.allowedChars = allowedChars;
    } // constructor

    public void actionPerformed(ActionEvent e)
    {
        String typed = e.getActionCommand();
        // Accepted text replaces the selection, as ordinary typing does. Refused text changes
        // nothing.
        if (isAllowed(typed))
            component.replaceSelection(typed);
    }

    /**
     * @return true if the typed text may be inserted; beeps if not
     */
    protected boolean isAllowed(String typed)
    {
        // Nothing is inserted into a read-only or disabled component. Empty input is refused
        // without a beep.
        if (typed == null || typed.length() == 0 || !component.isEditable() || !component.isEnabled())
            return false;
        for (int i = 0; i < typed.length(); i++)
        {
            char c = typed.charAt(i);
            if (c < ' ' || c == 127) // control characters are handled by the key bindings
                return false;
            boolean found = false;
            // This is a linear search of the allowed characters. One disallowed character refuses
            // the whole input.
            for (int j = 0; j < allowedChars.length && !found; j++)
                found = allowedChars[j] == c;
            if (!found)
            {
                // Only a disallowed printable character beeps; control characters are refused
                // silently.
                component.getToolkit().beep();
                return false;
            }
        }
        return true;
    }

    /**
     * @return the text of the component as it would be after replacing the selection with the typed text
     */
    protected String getResultingText(String typed)
    {
        String text = component.getText();
        int start = component.getSelectionStart();
        int end = component.getSelectionEnd();
        // The selection bounds give the range replaced. For example, text "abcd" with "bc"
        // selected and "x" typed gives "axd". With no selection both bounds are the caret, so the
        // typed text is inserted there.
        return text.substring(0, start) + typed + text.substring(end);
    }
}
