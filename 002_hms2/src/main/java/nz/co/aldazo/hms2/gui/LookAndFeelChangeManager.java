package nz.co.aldazo.hms2.gui;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.tool.GRAKeyEditor;

/**
 * Changes the look and feel of the application and keeps the managed components in line with it.
 * <p>
 * Installing a look and feel replaces the keymap of every text component, so a text component with a custom keymap
 * registers it here to get it back after each change. Components that are not always part of a window (such as the
 * panels of dialogs created once and shown again) register to be updated too.
 */
public class LookAndFeelChangeManager
{
    /**
     * keymapComponents and keymaps are parallel lists: the same position pairs a component with
     * its keymap. Entries are only ever added, never removed.
     */
    private static final List<JTextComponent> keymapComponents = new ArrayList<JTextComponent>();
    private static final List<Keymap> keymaps = new ArrayList<Keymap>();
    private static final List<JComponent> components = new ArrayList<JComponent>();

    /**
     * Set and read without taking the class lock.
     */
    private static GRAKeyEditor [] keyEditors;

    private LookAndFeelChangeManager()
    {
    }

    /**
     * Sets the look and feel of the operating system.
     */
    public static void setSystemLookAndFeel()
    {
        setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }

    /**
     * Sets the look and feel of the given class name and updates all windows and managed components.
     * 
     * @param className
     *                  the class name of the look and feel
     */
    public static synchronized void setLookAndFeel(String className)
    {
        // If the look and feel cannot be set, the current one stays and nothing is updated.
        try
        {
            UIManager.setLookAndFeel(className);
        }
        catch (Exception e)
        {
            Debug.debug("Could not set look and feel " + className, e);
            return;
        }
        // All windows are updated first, then registered components that may not be inside any
        // window.
        Window [] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++)
            SwingUtilities.updateComponentTreeUI(windows[i]);
        for (int i = 0; i < components.size(); i++)
            SwingUtilities.updateComponentTreeUI(components.get(i));
        // Keymaps are restored last, after updating the UI has replaced them.
        for (int i = 0; i < keymapComponents.size(); i++)
            keymapComponents.get(i).setKeymap(keymaps.get(i));
    }

    /**
     * Registers a custom keymap to be set again on its text component after each change of the look and feel.
     */
    public static synchronized void manageCustomKeymapUpdate(Keymap keymap, JTextComponent component)
    {
        keymapComponents.add(component);
        keymaps.add(keymap);
    }

    /**
     * Registers a component to be updated after each change of the look and feel.
     */
    public static synchronized void manageComponentUpdate(JComponent component)
    {
        components.add(component);
    }

    /**
     * @return the key editors registered by {@link #setKeyEditors(GRAKeyEditor[])}, null if none
     */
    public static GRAKeyEditor [] getEditors()
    {
        // Returns the same array as getKeyEditors.
        return keyEditors;
    }

    /**
     * @return the key editors registered by {@link #setKeyEditors(GRAKeyEditor[])}, null if none
     */
    public static GRAKeyEditor [] getKeyEditors()
    {
        return keyEditors;
    }

    public static void setKeyEditors(GRAKeyEditor [] editors)
    {
        keyEditors = editors;
    }
}
