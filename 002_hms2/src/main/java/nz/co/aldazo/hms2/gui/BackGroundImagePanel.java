/*
 * Draws an optional image unscaled at the panel's top-left corner, after the usual background and
 * before the child components, so the children appear over it; with no image set it paints like a
 * plain panel.
 */
package nz.co.aldazo.hms2.gui;

import java.awt.Graphics;
import java.awt.LayoutManager;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class BackGroundImagePanel extends JPanel{

    private static final long serialVersionUID = 1L;
    private ImageIcon backgroundImage = null;

    public BackGroundImagePanel() {
        super();
    }

    public BackGroundImagePanel(boolean isDoubleBuffered) {
        super(isDoubleBuffered);
    }

    public BackGroundImagePanel(LayoutManager layout, boolean isDoubleBuffered) {
        super(layout, isDoubleBuffered);
    }

    public BackGroundImagePanel(LayoutManager layout) {
        super(layout, true);
    }

    @Override
    public void paintComponent(Graphics g){
        super.paintComponent(g);
        if(backgroundImage != null)
            g.drawImage(backgroundImage.getImage(), 0, 0, this);

    }

    /**
     * Takes effect on the next paint; no repaint is requested here.
     */
    public void setBackgroundImage(ImageIcon imageIcon) {
        backgroundImage = imageIcon;

    }

}
