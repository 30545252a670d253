/*
 * A titled, scrolling text area that collects output line by line. The caret's update policy is
 * ALWAYS_UPDATE, so the caret follows every document change, even ones made off the event thread,
 * and the view scrolls to appended text.
 */
package nz.co.aldazo.hms2.gui.panels;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

public class OutputPanel extends BasePanel {

  private static final long serialVersionUID = -6592601915845081180L;

  private final JTextArea errorTextArea;

  public OutputPanel(String titleKey) {
    useDefaultGridBagLayoutPanel();
    addTitledBorder(titleKey, this);

    // Five rows give the default height; zero columns leave the width to the layout, which
    // stretches the area in both directions.
    errorTextArea = new JTextArea(5, 0);
    ((DefaultCaret) errorTextArea.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.insets = new Insets(5, 5, 5, 5);
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    add(new JScrollPane(errorTextArea), constraints);
  }

  public void appendText(String text) {
    // A newline is added after each text, so every call ends its own line.
    errorTextArea.append(text + "\n");
  }

  public void setText(String text) {
    errorTextArea.setText(text);
  }

  public void setLineWrap(boolean wrap) {
    errorTextArea.setLineWrap(wrap);
  }

  public void setWrapStyleWord(boolean wrap) {
    errorTextArea.setWrapStyleWord(wrap);
  }

  /**
   * Exposes the text area itself, so callers can change it directly beyond the wrappers here.
   */
  public JTextArea getTextArea() {
    return errorTextArea;
  }
}
