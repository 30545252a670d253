/*
 * Each constructor wraps the matching JPanel constructor and then calls setOpaque(false), so the
 * panel paints no background and what lies behind it shows through.
 */
package nz.co.aldazo.hms2.gui.panels;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Simple transparent JPanel
 */
public class TransparentPanel extends JPanel {

	public TransparentPanel(LayoutManager layout, boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
		setOpaque(false);
	}

	public TransparentPanel(LayoutManager layout) {
		super(layout);
		setOpaque(false);
	}

	public TransparentPanel(boolean isDoubleBuffered) {
		super(isDoubleBuffered);
		setOpaque(false);
	}

	public TransparentPanel() {
		super();
		setOpaque(false);
	}
}
