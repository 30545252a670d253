package nz.co.aldazo.hms2.gui.panels;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;

import nz.co.aldazo.hms2.tool.types.ControlPanelType;

public class StartStopPanel extends BasePanel {
	private static final long serialVersionUID = 5344079028693623749L;
	
	private static final String[] uiStrings;
	private static final String TITLE_PREFIX;
	
	static {
		String[] decodedStrings = new String[13];
		int count = decodeStrings("", 5, 64, decodedStrings, 0);
		decodeStrings("", 6, 69, decodedStrings, count);
		
		uiStrings = decodedStrings;
		TITLE_PREFIX = uiStrings[8];
		
	}
	
	/**
	 * Decode the chunks of an encoded string into the target array. The first
	 * chunk has the given length, every following chunk is prefixed by its
	 * length as a char.
	 * 
	 * @return the index after the last decoded entry
	 */
	private static int decodeStrings(String encoded, int firstLength, int key, String[] target, int index) {
		int position = 0;
		int length = firstLength;
		while (true) {
			char[] chars = encoded.substring(position, position + length).toCharArray();
			int i = 0;
			do {
				chars[i] = (char) (chars[i] ^ (key ^ mask(i)));
				i++;
			} while (i < chars.length);
			target[index++] = new String(chars).intern();
			position += length;
			if (position >= encoded.length()) {
				return index;
			}
			length = encoded.charAt(position);
			position++;
		}
	}
	
	private static int mask(int position) {
		switch (position % 7) {
			case 0:
				return 69;
			case 1:
				return 43;
			case 2:
				return 71;
			case 3:
				return 108;
			case 4:
				return 66;
			case 5:
				return 62;
			default:
				return 80;
		}
	}
	
	private final JButton startButton;
	private final JButton stopButton;
	private final JLabel startStatus;
	private final ControlPanelType type;
	
	public StartStopPanel(ControlPanelType type){
		super();
		
		this.type = type;
		
		useDefaultGridBagLayoutPanel();
		
		final GridBagConstraints constraints = getFullPanelConstraints();
				
		startButton = new JButton(uiStrings[0], getIcon(uiStrings[9]));
		stopButton = new JButton(uiStrings[5], 
								getIcon(uiStrings[12]));
		startStatus = new JLabel(uiStrings[11]);
		
		add(new TwoButtonsAndStatusPanel(uiStrings[1] + type.capitalised(),
				startButton, stopButton, startStatus), constraints);
		
		setPreferredButtonSize(getPreferredButtonSize());
		
	}
	
	/**
	 * set the actionlistener for the buttons.
	 * 
	 * @param actionListener
	 */
	public void setActionListener(ActionListener actionListener){
		startButton.addActionListener(actionListener);
		stopButton.addActionListener(actionListener);
	}
	
	/**
	 * set the panel in a running state
	 */
	public void setStarted() {		
		startButton.setEnabled(false);
		stopButton.setEnabled(true);					
		startStatus.setText(type.capitalised() + uiStrings[10]);
		startStatus.setForeground(OKAY_COLOR);		
	}

	/**
	 * set the panel in a stopped state
	 */
	public void setStopped() {
		startButton.setEnabled(true);
		stopButton.setEnabled(false);		
		startStatus.setText(type.capitalised() + uiStrings[4]);
		startStatus.setForeground(FAIL_COLOR);
	}

	/**
	 * set the panel in a failed starting state
	 */
	public void setFailedStart() {
		startStatus.setText(uiStrings[7] + type.lowercase());
		startStatus.setForeground(FAIL_COLOR);
		revalidate();
	}

	/**
	 * set the panel in an failed stopping state
	 */
	public void setFailedStop() {
		startStatus.setText(uiStrings[6] + type.lowercase());
		startStatus.setForeground(FAIL_COLOR);	
		revalidate();
	}
	
	/**
	 * set the panel in a disabled state
	 */
	public void setDisabled() {
		startButton.setEnabled(false);
		stopButton.setEnabled(false);				
		startStatus.setText(type.capitalised() + uiStrings[2]);
		startStatus.setForeground(FAIL_COLOR);				
	}
	
	/**
	 * Set the panel to reflect that the service was stopped for administrative 
	 * maintenance.
	 */
	public void setServiceModeActive() {
		startButton.setEnabled(false);
		stopButton.setEnabled(false);		
		startStatus.setText(uiStrings[3]);
		startStatus.setForeground(OKAY_COLOR);
	}

	/**
	 * return if the startButton was pressed
	 * 
	 * @param object
	 * @return true if the startbutton was pressed, false otherwise
	 */
	public boolean wasStartButtonPressed(Object object) {
		return object == startButton;
	}
	
	/**
	 * return if the stopButton was pressed
	 * 
	 * @param object
	 * @return true if the stopbutton was pressed, false otherwise
	 */
	public boolean wasStopButtonPressed(Object object) {
		return object == stopButton;
	}
	
	/**
	 * @return the preferred dimensions for the buttons
	 */
	private Dimension getPreferredButtonSize() {
		Dimension size = startButton.getPreferredSize();
		size.width += 10;
		return size;
	}
	
	/**
	 * set the preferred dimensions for the two buttons
	 * 
	 * @param size
	 */
	private void setPreferredButtonSize(Dimension size) {
		startButton.setPreferredSize(size);
		stopButton.setPreferredSize(size);
		startButton.setMinimumSize(size);
		stopButton.setMinimumSize(size);
		
	}

	public boolean isStopButtonEnabled() {
		return stopButton.isEnabled();
	}
	
	
}
