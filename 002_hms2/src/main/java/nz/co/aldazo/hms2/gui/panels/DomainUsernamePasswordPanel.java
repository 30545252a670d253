/*
 * A three-row grid-bag form for a domain, a username and a password, with labels in the left
 * column and input fields in the right. The label texts come from a static array that is built
 * once, when the class loads. Callers can show or enable the domain row separately from the
 * username and password rows. They can read, set or clear each value and move focus to a field.
 * Callers should read the password as a char array so that they can zero it after use.
 */
package nz.co.aldazo.hms2.gui.panels;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class DomainUsernamePasswordPanel extends BasePanel {

  /**
   * Each field asks for a preferred width of 20 columns; the grid can stretch them wider, but not
   * narrower than that.
   */
  private final JTextField domainField = new JTextField(20);
  private final JTextField usernameField = new JTextField(20);
  private final JPasswordField passwordField = new JPasswordField(20);
  private final JLabel domainLabel;
  private final JLabel usernameLabel;
  private final JLabel passwordLabel;

  /**
   * Slots follow the order the segments are decoded in, not the row order: the constructor uses
   * slot 2 for domain, slot 0 for username and slot 1 for password.
   */
  private static final String[] labelTexts;

  static {
    String[] texts = new String[3];
    int count = 0;
    String encoded = "";
    int encodedLength = encoded.length();
    int segmentLength = 9;
    int position = -1;
    // Segments after the first are prefixed with their length; each is XOR-masked with a rotating key.
    while (true) {
      position++;
      // position starts at -1 so the first increment reads from 0; for later segments the
      // increment skips the length character just read at position, so a segment of length n
      // starting after a length char at 9 is substring(10, 10 + n).
      char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0:
            mask = 77;
            break;
          case 1:
            mask = 5;
            break;
          case 2:
            mask = 96;
            break;
          case 3:
            mask = 23;
            break;
          case 4:
            mask = 43;
            break;
          case 5:
            mask = 57;
            break;
          default:
            mask = 39;
            break;
        }
        // Each character is XORed with 103 ^ mask, where mask is one of seven values picked by
        // index % 7, so the mask pattern repeats every seven characters.
        chars[index] = (char) (chars[index] ^ (103 ^ mask));
        index++;
      } while (index < chars.length);
      texts[count++] = new String(chars).intern();
      position += segmentLength;
      // Decoding stops when no length character follows the last segment. At most three segments
      // fit, because the array holds three slots.
      if (position < encodedLength) {
        segmentLength = encoded.charAt(position);
        continue;
      }
      break;
    }
    labelTexts = texts;
  }

  public DomainUsernamePasswordPanel() {
    domainLabel = new JLabel(labelTexts[2]);
    usernameLabel = new JLabel(labelTexts[0]);
    passwordLabel = new JLabel(labelTexts[1]);

    // layoutPanel adds every component with GridBagConstraints, so the layout call comes before
    // it.
    useDefaultGridBagLayoutPanel();

    layoutPanel();
  }

  private void layoutPanel() {
    // GridBagLayout copies the constraints on each add, so this one object can be changed and
    // reused for all six components.
    GridBagConstraints constraints = new GridBagConstraints();

    constraints.anchor = GridBagConstraints.LINE_START;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;
    constraints.gridx = 0;

    constraints.gridy = 0;
    add(domainLabel, constraints);
    constraints.gridy++;
    add(usernameLabel, constraints);
    constraints.gridy++;
    add(passwordLabel, constraints);

    // The fill, inset and weight changes come after the three labels are added, so they apply only
    // to the fields. The fields stretch across the extra width, with a 10-pixel gap to the left.
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(0, 10, 0, 0);
    constraints.weightx = 1.0;
    constraints.gridx = 1;

    constraints.gridy = 0;
    add(domainField, constraints);
    constraints.gridy++;
    add(usernameField, constraints);
    constraints.gridy++;
    add(passwordField, constraints);
  }

  /**
   * Only the domain row is hidden; the username and password rows keep their places in the grid.
   */
  public void showDomain(boolean show) {
    domainLabel.setVisible(show);
    domainField.setVisible(show);
  }

  public void enableDomain(boolean enable) {
    domainLabel.setEnabled(enable);
    domainField.setEnabled(enable);
  }

  public void enableUsernamePassword(boolean enable) {
    usernameLabel.setEnabled(enable);
    usernameField.setEnabled(enable);
    passwordLabel.setEnabled(enable);
    passwordField.setEnabled(enable);
  }

  public String getDomain() {
    return domainField.getText();
  }

  public String getUsername() {
    return usernameField.getText();
  }

  /**
   * JPasswordField returns the text as a char array so the caller can overwrite it after use
   * instead of holding a String.
   */
  public char[] getPassword() {
    return passwordField.getPassword();
  }

  public void setDomain(String domain) {
    domainField.setText(domain);
  }

  public void setUsername(String username) {
    usernameField.setText(username);
  }

  public void setPassword(String password) {
    passwordField.setText(password);
  }

  /**
   * Clears only the text; visibility and enabled state stay as they were.
   */
  public void clearFields() {
    domainField.setText("");
    usernameField.setText("");
    passwordField.setText("");
  }

  public void setUsernameFieldFocused() {
    setFieldFocused(usernameField);
  }

  public void setDomainFieldFocused() {
    setFieldFocused(domainField);
  }

  private void setFieldFocused(JTextField field) {
    // requestFocus has no effect on a component that is not focusable, so focusability is switched
    // on first.
    field.setFocusable(true);
    field.requestFocus();
  }

  /**
   * True only when all three fields are enabled, so a disabled domain field makes this false even
   * while it is hidden.
   */
  public boolean fieldsEnabled() {
    return domainField.isEnabled() && usernameField.isEnabled() && passwordField.isEnabled();
  }
}
