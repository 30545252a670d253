package nz.co.aldazo.hms2.gui;

import java.awt.event.ActionEvent;

import javax.swing.text.JTextComponent;

/**
 * The default action of a keymap that lets only digits be typed into a text component, and only as long as the number
 * stays within the given range.
 */
public class NumericInputAction extends LimitedInputAction
{
    private static final long serialVersionUID = 1L;

    private final long minimum;
    private final long maximum;

    /**
     * @param component
     *                  the text component
     * @param minimum
     *                  the smallest number accepted
     * @param maximum
     *                  the largest number accepted
     */
    public NumericInputAction(JTextComponent component, long minimum, long maximum)
    {
        // Only digits are accepted, so a sign can never be typed.
        super(component, "0123456789".toCharArray());
        this.minimum = minimum;
        this.maximum = maximum;
    } // constructor

    /**
     * Inserts the typed digit if the resulting number is within range; an empty field stays allowed while typing.
     */
    public void actionPerformed(ActionEvent e)
    {
        String typed = e.getActionCommand();
        if (!isAllowed(typed))
            return;
        String text = getResultingText(typed);
        try
        {
            // Text too long for a long fails to parse and beeps.
            long value = Long.parseLong(text);
            // a number below the minimum may still grow into range while typing
            if (value > maximum || (value < minimum && text.length() >= Long.toString(minimum).length()))
            {
                component.getToolkit().beep();
                return;
            }
        }
        catch (NumberFormatException nfe)
        {
            component.getToolkit().beep();
            return;
        }
        // The digit replaces any selected text and is inserted at the caret.
        component.replaceSelection(typed);
    }
}
