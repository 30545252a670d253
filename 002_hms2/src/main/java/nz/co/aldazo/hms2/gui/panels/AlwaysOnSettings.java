/*
 * Holds one process-wide always-on flag. The flag is set from a profile setting when the singleton
 * is built, and registered ActionListeners are told whenever it changes. The static block fills
 * the string table before it creates the instance, because the alwaysOn field initializer reads
 * strings[1] during construction; doing those steps in the other order would read an unset table.
 * Reads and writes of the flag synchronize on the instance.
 */
package nz.co.aldazo.hms2.gui.panels;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.client.Scheduler;

public class AlwaysOnSettings {
	private static AlwaysOnSettings instance;
	private boolean alwaysOn = isAlwaysOnModeInitially();
	
	private List<ActionListener> listeners = new ArrayList<ActionListener>();
	private static final String[] strings;

	/**
	 * Turns the stored mode name into a Scheduler.Mode and reports whether it is the always-on
	 * mode; any other mode gives false.
	 */
	public boolean isAlwaysOnModeInitially() {
		String setting = SystemProfile.getProfileSetting(strings[1]);
		Scheduler.Mode mode = Scheduler.Mode.valueOf(setting);
		if (mode == null)
			mode = Scheduler.Mode.REGULAR_MODE;
		return mode == Scheduler.Mode.ALWAYS_ON_MODE;
	}
	
	public synchronized boolean isSelected() {
		return alwaysOn;
	}
	
	/**
	 * Package-private, so only classes in this package can change the flag. Each listener is
	 * called in turn on the calling thread while the lock is held, with the singleton as the event
	 * source.
	 */
	synchronized void setAlwaysOn(boolean alwaysOnModeSelected) {
		this.alwaysOn = alwaysOnModeSelected;
		
		for (ActionListener l : listeners)
			l.actionPerformed(new ActionEvent(instance, 1001, strings[0]));
	}
	
	public static AlwaysOnSettings getInstance() {
		return instance;
	}
	
	public void addListerner(ActionListener l) {
		listeners.add(l);
	}
	
	// Decodes a packed string table: every character is XOR-masked with the key and a
	// repeating 7-step pattern; each entry after the first is preceded by its length.
	private static int unpack(String packed, int firstLength, int key, int[] masks, String[] out, int index) {
		int length = firstLength;
		int offset = 0;
		while (true) {
			char[] chars = packed.substring(offset, offset + length).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ (key ^ masks[i % 7]));
			}
			out[index++] = new String(chars).intern();
			offset += length;
			if (offset >= packed.length()) {
				return index;
			}
			length = packed.charAt(offset);
			offset++;
		}
	}
	
	static {
		int[] masks = { 46, 91, 48, 28, 38, 56, 58 };
		String[] unpacked = new String[2];
		unpack("", 7, 37, masks, unpacked, 0);
		strings = unpacked;
		instance = new AlwaysOnSettings();
	}
}
