package nz.co.aldazo.hms2.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

/**
 * The default action of a keymap that types every letter into a text component in lower case.
 */
public class SingleCaseInputAction extends AbstractAction
{
    private static final long serialVersionUID = 1L;

    private final JTextComponent component;

    public SingleCaseInputAction(JTextComponent component)
    {
        this.component = component;
    } // constructor

    public void actionPerformed(ActionEvent e)
    {
        String typed = e.getActionCommand();
        // Null or empty commands are ignored, as is any typing while the component is read-only or
        // disabled.
        if (typed == null || typed.length() == 0 || !component.isEditable() || !component.isEnabled())
            return;
        char c = typed.charAt(0);
        // Characters below space and DEL are left out of this action.
        if (c < ' ' || c == 127) // control characters are handled by the key bindings
            return;
        // toLowerCase() uses the default locale.
        component.replaceSelection(typed.toLowerCase());
    }
}
