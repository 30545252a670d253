/*
 * Builds a grid-bag panel inside a titled border that stacks the two given buttons and the status
 * label in one left-aligned column, rows 0 to 2, with 5-pixel insets.
 */
package nz.co.aldazo.hms2.gui.panels;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;

public class TwoButtonsAndStatusPanel extends BasePanel {
	private static final long serialVersionUID = 7996482745233354547L;
	
	/**
	 * One constraints object is reused for all three rows and kept, so getConstraints returns it
	 * with gridy still set to 2.
	 */
	private GridBagConstraints constraints;

	public TwoButtonsAndStatusPanel(String title, JButton button1, JButton button2, JLabel statusLabel) {
		super();
		
		useDefaultGridBagLayoutPanel();
		
		addTitledBorder(title, this);
		constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.insets = new Insets(5,5,5,5);
		constraints.weightx = 1.0f;
		constraints.weighty = 0.0f;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.gridy = 0;
		add(button1, constraints);
		
		constraints.gridy = 1;
		add(button2, constraints);
		
		constraints.gridy = 2;
		add(statusLabel, constraints);
	}

	GridBagConstraints getConstraints() {
		return constraints;
	}

}
