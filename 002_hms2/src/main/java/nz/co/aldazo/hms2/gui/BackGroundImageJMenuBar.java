/*
 * Paints an optional image behind the menus of a menu bar. setBackgroundImage only stores the
 * image; while one is set, each paint first makes the bar and all its descendants non-opaque, lets
 * normal painting run, then draws the image unscaled at the top-left corner, beneath the menus
 * that paint afterwards.
 */
package nz.co.aldazo.hms2.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuBar;

import nz.co.aldazo.hms2.tool.GRAKeyEditor;

public class BackGroundImageJMenuBar extends JMenuBar{

    private static final long serialVersionUID = 1L;
    private ImageIcon backgroundImage = null;

    @Override
    public void paintComponent(Graphics g){

        // Without this the opaque menus would fill their own areas and hide the image.
        if(backgroundImage != null)
            setOpaque(this, false);
        super.paintComponent(g);
        if(backgroundImage != null)
            g.drawImage(backgroundImage.getImage(), 0, 0, this);
    }

    public void setBackgroundImage(ImageIcon imageIcon) {
        backgroundImage = imageIcon;

    }

    private void setOpaque(JComponent parGRA, boolean opaque){

        GRAKeyEditor[] editor = LookAndFeelChangeManager.getEditors();
        parGRA.setOpaque(opaque);
        Component[] components = parGRA.getComponents();
        for (int i = 0; i < components.length; i++) {
            setOpaque((JComponent) components[i], opaque);
            if(editor != null){
                return;
            }
        }

    }
}
