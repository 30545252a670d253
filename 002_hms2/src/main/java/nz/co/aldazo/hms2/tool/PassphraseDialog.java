package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
* Asks the user for a passphrase. The dialog is shown when it is created;
* afterwards {@link #getResult()} tells whether the user confirmed it.
*/
public class PassphraseDialog {

  /**
   * 1 when confirmed, 0 otherwise, including when the window is closed.
   */
  private final int result;
  private final char[] passphrase;

  /**
  * Shows the dialog and waits for the user.
  *
  * @param parent the component the dialog is shown over
  * @param title the title of the dialog
  * @param message the message above the passphrase field
  * @param modal whether the dialog blocks its owner window
  */
  public PassphraseDialog(Component parent, String title, String message, boolean modal) {
    JPanel panel = new JPanel(new BorderLayout(5, 5));
    JPasswordField field = new JPasswordField(20);
    panel.add(new JLabel(message), BorderLayout.NORTH);
    panel.add(field, BorderLayout.CENTER);
    JOptionPane pane = new JOptionPane(panel, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
    JDialog dialog = pane.createDialog(parent, title);
    dialog.setModal(modal);
    // A modeless dialog returns from setVisible at once; the secondary loop keeps events flowing
    // while this constructor waits for the dialog to be hidden.
    final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
    dialog.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentHidden(ComponentEvent e) {
        // The option pane hides the dialog on a button or on closing the window; that ends the
        // wait of a modeless dialog.
        loop.exit();
      }
    });
    field.requestFocusInWindow();
    dialog.setVisible(true);
    if (!modal) {
      loop.enter();
    }
    dialog.dispose();
    Object value = pane.getValue();
    // Closing the window leaves a value other than OK_OPTION, so it counts as cancelled.
    boolean confirmed = value instanceof Integer && ((Integer) value).intValue() == JOptionPane.OK_OPTION;
    result = confirmed ? 1 : 0;
    // The entered characters are kept only on confirmation.
    passphrase = confirmed ? field.getPassword() : null;
  }

  /**
  * @return 1 if the user confirmed the passphrase, 0 if the dialog was cancelled
  */
  public int getResult() {
    return result;
  }

  /**
  * @return the passphrase entered, null if the dialog was cancelled
  */
  public char[] getpassphrase() {
    return passphrase;
  }

}
