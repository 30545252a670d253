/*
 * Places the given panels in one row of equal-width cells, one column per panel, in argument
 * order.
 */
package nz.co.aldazo.hms2.gui.panels;

import java.awt.GridLayout;

import javax.swing.JPanel;

public class SideBySideLayoutPanel extends BasePanel {
    private static final long serialVersionUID = 6411143591920941013L;

    public SideBySideLayoutPanel(JPanel ... jPanelArray) {
        // With no panels, rows and columns are both zero, so GridLayout throws
        // IllegalArgumentException.
        this.setLayout(new GridLayout(0, jPanelArray.length));
        JPanel[] jPanelArray2 = jPanelArray;
        int n = jPanelArray2.length;
        int n2 = 0;
        while (n2 < n) {
            JPanel jPanel = jPanelArray2[n2];
            this.add(jPanel);
            ++n2;
        }
    }
}
