package nz.co.aldazo.hms2.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;

/**
 * Helpers for the user interface.
 */
public class GuiUtils
{
    private GuiUtils()
    {
    }

    /**
     * Sets the cursor on the given component and all components inside it, so that text fields and the like show it
     * too.
     */
    public static void setCursor(Cursor cursor, Component component)
    {
        // A null component is ignored rather than causing a failure.
        if (component == null)
            return;
        component.setCursor(cursor);
        if (component instanceof Container)
        {
            // Recurses into every nested container, so each component in the tree gets the cursor.
            Component [] children = ((Container)component).getComponents();
            for (int i = 0; i < children.length; i++)
                setCursor(cursor, children[i]);
        }
    }

    /**
     * @return the cursor shown while the application is busy
     */
    public static Cursor getCustomWaitCursor()
    {
        // Both this and the default cursor are the platform's predefined cursors.
        return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    }

    /**
     * @return the cursor shown when the application is not busy
     */
    public static Cursor getCustomDefaultCursor()
    {
        return Cursor.getDefaultCursor();
    }
}
