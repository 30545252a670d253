package nz.co.aldazo.hms2.gui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A component with a label in front of it (or above it).
 */
public class LabelledJComponent extends JPanel
{
    private static final long serialVersionUID = 1L;

    private final JLabel label;

    /**
     * Creates the label in front of the component, separated by the given gap.
     * 
     * @param text
     *                  the text of the label
     * @param component
     *                  the labelled component
     * @param gap
     *                  the horizontal gap between the label and the component
     */
    public LabelledJComponent(String text, JComponent component, int gap)
    {
        // The gap is used in both directions, but with the label in front only the horizontal gap
        // shows.
        super(new BorderLayout(gap, gap));
        label = new JLabel(text);
        // setLabelFor ties the label to the component, so accessibility tools read it together and
        // a mnemonic on the label focuses the component.
        label.setLabelFor(component);
        add(label, BorderLayout.WEST);
        add(component, BorderLayout.CENTER);
    } // constructor

    /**
     * Creates the label above the component or in front of it.
     * 
     * @param text
     *                  the text of the label
     * @param component
     *                  the labelled component
     * @param above
     *                  true to place the label above the component, false to place it in front
     */
    public LabelledJComponent(String text, JComponent component, boolean above)
    {
        // The gaps are fixed: 5 pixels across when the label is in front, and 2 pixels down when
        // it is above.
        super(new BorderLayout(5, 2));
        label = new JLabel(text);
        label.setLabelFor(component);
        add(label, above ? BorderLayout.NORTH : BorderLayout.WEST);
        add(component, BorderLayout.CENTER);
    } // constructor

    /**
     * @return the label
     */
    public JLabel getLabel()
    {
        return label;
    }
}
