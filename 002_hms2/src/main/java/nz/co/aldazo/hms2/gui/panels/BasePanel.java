/*
 * Base JPanel for the settings panels. It gives subclasses a GridBagLayout setup, a titled border,
 * icon loading, default constraints and a username held in a static field shared by every panel.
 */
package nz.co.aldazo.hms2.gui.panels;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import nz.co.aldazo.hms2.Resources;

public class BasePanel extends JPanel {
	private static final long serialVersionUID = 5282550855930491172L;
	
	protected static final int BUTTON_WIDTH_SPACER = 10;
	protected static final Color OKAY_COLOR = new Color(0, 125, 0);
	protected static final Color FAIL_COLOR = new Color(125, 0, 0);
	
	/**
	 * Static, so one value is shared across all panels; it is null until setCurrentUser is called.
	 */
	private static String currentUser = null;
	
	protected void useDefaultGridBagLayoutPanel()
	{
		setLayout(new GridBagLayout());
	}
	
	protected void addTitledBorder(String titleBorder, JPanel panel)
	{
		// A throwaway JLabel supplies the look-and-feel's label font for the title. The title is
		// padded with a space on each side, and the null border lets Swing pick its default
		// border.
		JLabel l = new JLabel(labelText);
		Font font = l.getFont();
		panel.setBorder(BorderFactory.createTitledBorder(null, " " + titleBorder + " ", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, font));
	}
	
	protected ImageIcon getIcon(String resourceName)
	{
		// Returns null when the resource cannot be found, so callers must handle a missing icon.
		URL resource = Resources.getResourceAsURL(resourceName);
		ImageIcon icon = null;
		
		if (resource != null)
			icon = new ImageIcon(resource);
		
		return icon;
	}
	
	protected GridBagConstraints getFullPanelConstraints()
	{
		// Fills in both directions and takes a full share of spare space; each call returns a
		// fresh object that callers then adjust.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        
        return c;
	}
	
	public static void setCurrentUser(String username)
	{
		currentUser = username;
	}

	public static String getCurrentUser()
	{
		return currentUser;
	}
	
	private static final String labelText;
	static {
		// Every character is XOR-masked with the key and a repeating 7-step pattern
		int[] masks = { 6, 45, 13, 44, 87, 5, 59 };
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ (109 ^ masks[i % 7]));
		}
		labelText = new String(chars).intern();
	}
}
