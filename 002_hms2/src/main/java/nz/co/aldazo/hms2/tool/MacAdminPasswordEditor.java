/*
 * Asks the user for an administrator password in a modal Swing dialog and turns it into a
 * MacSudoBashHelper. The constructor stores the parent component and title and loads an optional
 * icon. getMacSudoBashHelper builds the dialog from those fields and the shared messages table.
 * The static initializer fills that table once when the class loads, before any constructor can
 * read it.
 */
package nz.co.aldazo.hms2.tool;

import java.awt.Component;
import java.io.IOException;
import java.net.URL;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import nz.co.aldazo.hms2.client.exceptions.ServiceException;
import nz.co.aldazo.hms2.client.helpers.MacSudoBashHelper;

public class MacAdminPasswordEditor
{
    private Component parentComponent;
    private String title;
    private Icon icon;
    /**
     * Index 0 is the icon resource path, indexes 1 and 2 are dialog labels, and index 3 is the
     * message used when the user cancels.
     */
    private static final String[] messages;

    public MacAdminPasswordEditor(Component component, String title)
    {
        this.parentComponent = component;
        this.title = title;

        // A missing resource leaves icon null, and with PLAIN_MESSAGE the dialog then shows no
        // icon.
        URL imageURL = getClass().getResource(messages[0]);
        if (imageURL != null) {
            this.icon =  new ImageIcon(imageURL, title);
        }
    }

    public MacSudoBashHelper getMacSudoBashHelper() throws ServiceException
    {
        JPanel inputPanel = new JPanel();
        inputPanel.setLayout(new BoxLayout(inputPanel, BoxLayout.Y_AXIS));
        // BoxLayout Y_AXIS stacks components from top to bottom, so messages[2] appears above
        // messages[1] and the password field comes last.
        inputPanel.add(new JLabel(messages[2]));
        inputPanel.add(new JLabel(messages[1]));                        

        JPasswordField passwordField = new JPasswordField(20);
        inputPanel.add(passwordField);
        int option = JOptionPane.showConfirmDialog(parentComponent, inputPanel, title, JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.PLAIN_MESSAGE, icon);
        if (option == JOptionPane.OK_OPTION)
        {
            String password = new String(passwordField.getPassword());
            try
            {
                MacSudoBashHelper macSudoBashHelper = new MacSudoBashHelper(password);
                return macSudoBashHelper;
            }
            catch (IOException ioe)
            {
                // If building the helper throws IOException, the method calls itself and shows a
                // fresh dialog, so the user is asked again; each retry adds a stack frame.
                return getMacSudoBashHelper();
            }
        }
        // Any result other than OK_OPTION ends up here, whether the user pressed Cancel or closed
        // the dialog.
        throw new ServiceException(messages[3]);
    }

    static
    {
        String[] decoded = new String[4];
        int count = 0;
        // The mask values repeat every seven characters, so each character is XORed with key ^
        // mask[index % 7].
        int[] mask = { 57, 83, 93, 93, 65, 114, 66 };

        // the table is stored as two blocks of length-prefixed chunks, each block with its own key
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\r';
        int key = 108;
        boolean secondBlock = false;
        int position = -1;
        // position is left on the next chunk's length character, so the increment at the top of
        // the loop skips it; the first chunk has a preset length and starts at index 0.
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
            // When the first block is used up, the loop resets the text, length, key and position
            // for the second block, and it exits after the second block; decoded has room for four
            // entries across both blocks.
            if (secondBlock)
            {
                break;
            }
            secondBlock = true;
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = '1';
            key = 36;
            position = -1;
        }
        messages = decoded;
    }
}
