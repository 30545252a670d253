package nz.co.aldazo.hms2.gui;

import javax.swing.JFrame;

/**
 * An invisible frame that owns the dialogs shown while the application has no window of its own.
 */
public class DialogOwner extends JFrame
{
    private static final long serialVersionUID = 1L;

    /**
     * @param title
     *              the title of the owner frame
     */
    public DialogOwner(String title)
    {
        // A JFrame starts hidden, and nothing here shows it.
        super(title);
    } // constructor
}
