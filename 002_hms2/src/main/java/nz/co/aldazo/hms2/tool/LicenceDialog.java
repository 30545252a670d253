package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.Resources;

/**
* Shows the licence agreement of the product, read from the licence
* resource shipped with it.
*/
public class LicenceDialog extends JDialog {

  private static final long serialVersionUID = 1L;

  /** The resource holding the licence agreement. */
  static final String LICENCE_RESOURCE = "licence.txt";

  /**
  * Creates the dialog; it is shown with setVisible.
  *
  * @param owner the dialog that opens it
  */
  public LicenceDialog(JDialog owner) {
    // The dialog is modal to its owner.
    super(owner, "Licence", true);
    JTextArea textArea = new JTextArea(readLicence());
    textArea.setEditable(false);
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    // The caret is moved to the start so the view opens at the top of the text rather than at its
    // end.
    textArea.setCaretPosition(0);
    JScrollPane scrollPane = new JScrollPane(textArea);
    scrollPane.setPreferredSize(new Dimension(500, 400));

    JButton closeButton = new JButton("Close");
    closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The dialog is hidden, not disposed, so it can be shown again.
        setVisible(false);
      }
    });
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttonPanel.add(closeButton);

    JPanel contentPanel = new JPanel(new BorderLayout(5, 5));
    contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    contentPanel.add(scrollPane, BorderLayout.CENTER);
    contentPanel.add(buttonPanel, BorderLayout.SOUTH);
    setContentPane(contentPanel);
    pack();
    setLocationRelativeTo(owner);
  }

  /**
  * @return the text of the licence agreement, or a note that it is missing
  */
  static String readLicence() {
    // A missing resource gives a notice in the text area instead of an error.
    InputStream in = Resources.getResourceAsInputStream(LICENCE_RESOURCE);
    if (in == null) {
      return "The licence agreement (" + LICENCE_RESOURCE + ") was not found.";
    }
    StringBuilder text = new StringBuilder();
    try {
      // The text is decoded as UTF-8 whatever the platform's default charset is.
      Reader reader = new InputStreamReader(in, "UTF-8");
      char[] buffer = new char[4096];
      for (int n; (n = reader.read(buffer)) != -1;) {
        text.append(buffer, 0, n);
      }
    } catch (IOException e) {
      // A read error keeps whatever was read before it, which may be nothing.
      Debug.debug("Could not read the licence agreement", e);
    } finally {
      try {
        // The stream is closed whether or not reading succeeded.
        in.close();
      } catch (IOException e) {
        // nothing more to read
      }
    }
    return text.toString();
  }

}
