/*
 * A modal, undecorated-text wait dialog that shows one message label and cannot be closed by the
 * user. The caller must hide or dispose it. Both constructors store the message, build the content
 * and position the dialog over its owner.
 */
package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class WaitDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private String message;

    public WaitDialog(JDialog owner, String title, String message) {
        super(owner, title, true);
        // The message is stored before buildUserInterface runs, since that method reads it to
        // create the label.
        this.message = message;
        buildUserInterface();
        setLocationRelativeTo(owner);
    }

    public WaitDialog(Frame owner, String title, String message) {
        super(owner, title, true);
        this.message = message;
        buildUserInterface();
        // pack has already sized the dialog by this point, so it can be centred over the owner.
        setLocationRelativeTo(owner);
    }

    private void buildUserInterface() {
        JPanel container = new JPanel(new BorderLayout(5, 5));
        container.setBorder(new EmptyBorder(10, 10, 10, 10));
        // The label is placed with the border-layout constraint decoded in the static block.
        container.add(new JLabel(message), messageLocation);
        setContentPane(container);
        pack();
        // Because the close button does nothing, the dialog stays up until code hides or disposes
        // it.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    }

    private static final String messageLocation;

    static {
        // decode the layout constraint of the message label
        int[] mask = {90, 58, 40, 106, 103, 41, 7};
        char[] chars = "".toCharArray();
        int i = 0;
        do {
            // Each character is XORed with 75 ^ mask[i % 7], the same scheme as the other decoded
            // strings in this package.
            chars[i] = (char) (chars[i] ^ (75 ^ mask[i % 7]));
            i++;
        } while (i < chars.length);
        messageLocation = new String(chars).intern();
    }

}
