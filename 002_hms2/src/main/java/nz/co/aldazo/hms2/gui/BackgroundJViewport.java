/*
 * Viewport that paints a fixed background image and a second image at a random spot inside the
 * view. The constructor starts a thread that, about every two seconds while running is true,
 * raises repaintLogo around a repaint request; paintComponent chooses a new random spot only while
 * first or repaintLogo is true and otherwise redraws at the stored spot. The repaint flag, held
 * high during paint, makes the thread skip cycles that overlap a paint. On each paint the view
 * tree is made non-opaque so both images show through it.
 */
package nz.co.aldazo.hms2.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JViewport;

import nz.co.aldazo.hms2.tool.GRAKeyEditor;

public class BackgroundJViewport extends JViewport{

    private static final long serialVersionUID = 1L;
    private ImageIcon backgroundImage;
    private ImageIcon bouncingImage;
    /**
     * True only while paint runs; read by the logo thread.
     */
    private boolean repaint;
    /**
     * True until the first paint that draws the bouncing image, which forces an initial random
     * position.
     */
    private boolean first = true;
    private Thread logoThread;
    /**
     * Top-left corner of the bouncing image, kept between paints so ordinary repaints redraw it in
     * place.
     */
    private int logoX;
    private int logoY;
    private boolean repaintLogo;
    private boolean running;
    private static final String threadName;

    // decodes the obfuscated thread name
    static {
        char[] chars = "".toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 7) {
            case 0:
                key = 107;
                break;
            case 1:
                key = 28;
                break;
            case 2:
                key = 69;
                break;
            case 3:
                key = 106;
                break;
            case 4:
                key = 116;
                break;
            case 5:
                key = 20;
                break;
            default:
                key = 67;
                break;
            }
            chars[i] ^= (char) (9 ^ key);
            i++;
        } while (i < chars.length);
        threadName = new String(chars).intern();
    }

    public BackgroundJViewport(ImageIcon bgImage, ImageIcon bouncingImage) {
        this.backgroundImage = bgImage;
        this.bouncingImage = bouncingImage;
        startPaintingLogo();

    }

    /**
     * Each call creates and starts a new thread, and all such threads read the same running field,
     * so one stopPaintingLogo call ends every loop.
     */
    public void startPaintingLogo() {
        running = true;
        logoThread = new Thread(threadName){
            @Override
            public void run(){
                GRAKeyEditor[] editors = LookAndFeelChangeManager.getEditors();
                while(running){
                    // Nothing is requested before the first paint, during a paint, or when there
                    // is no bouncing image.
                    if(!first && !repaint && bouncingImage != null){
                        repaintLogo = true;
                        BackgroundJViewport.this.repaint();
                        repaintLogo = false;
                    }
                    try {
                        // Sets the polling interval, so a stop request is seen after at most one
                        // more sleep.
                        sleep(2000);
                    } catch (Exception e) {
                        if(editors != null){
                            return;
                        }
                    }
                }
            }
        };
        logoThread.start();

    }

    public void stopPaintingLogo() {
        running = false;

    }

    /* (non-Javadoc)
     * @see javax.swing.JViewport#paint(java.awt.Graphics)
     */
    @Override
    public void paint(Graphics g) {
        repaint = true;
        super.paint(g);
        repaint = false;
    }

    /* (non-Javadoc)
     * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
     */
    @Override
    public void paintComponent(Graphics g) {
        // Runs on every paint, so components added to the view later also become transparent.
        Component view = getView();
        if(view instanceof JComponent){
            setOpaque((JComponent) view, false);
        }
        super.paintComponent(g);
        if(backgroundImage != null)
            g.drawImage(backgroundImage.getImage(), 0, 0, this);
        if(bouncingImage != null){
            int viewWidth =  getView().getWidth();
            int viewHeight =  getView().getHeight();

            if(first ||  repaintLogo){
                // Math.random gives a value in [0,1), so a view 800 wide with an icon 100 wide
                // yields logoX from 0 to 699, keeping the icon inside the view.
                logoX = (int) ((viewWidth - bouncingImage.getIconWidth()) * Math.random());
                logoY = (int) ((viewHeight - bouncingImage.getIconHeight()) * Math.random());

            }
            g.drawImage(bouncingImage.getImage(), logoX, logoY, this);
            if(first)
                first = false;
        }
        // Applied on every paint, so the scroll mode returns to blitting even if something changed
        // it in between.
        setScrollMode(BLIT_SCROLL_MODE);

    }

    /**
     * Only JComponent children are recursed into; other AWT components keep their opacity.
     */
    private void setOpaque(JComponent parGRA, boolean opaque){
        GRAKeyEditor[] editor = LookAndFeelChangeManager.getEditors();


        parGRA.setOpaque(opaque);
        Component[] components = parGRA.getComponents();
        for (int i = 0; i < components.length; i++) {
            if(components[i] instanceof JComponent){
                setOpaque((JComponent) components[i], opaque);
            }
            if(editor != null){
                break;
            }
        }

    }
}
