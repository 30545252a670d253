package nz.co.aldazo.hms2.gui;

import java.awt.Font;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenuItem;

import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.Resources;
import nz.co.aldazo.hms2.SystemProfile;

/**
 * Class to display an icon in the Windows system tray that contains a menu for
 * the application.
 */
public class WindowsSystemTrayIcon {

	
	/** Tray icon state to turn on the idle icon */
	public static final int STATE_IDLE = 1; 
	/** Tray icon state to turn on the busy/in progress icon */
	public static final int STATE_BUSY = 2; 
	/** Tray icon state to turn on the error icon */
	public static final int STATE_ERROR = 3; 

	/** Name of the icon file for the idle state */
	public static final String ICON_IDLE_FILENAME = "hf_icon_idle.gif";
	/** Name of the icon file for the busy state */
	public static final String ICON_BUSY_FILENAME = "hf_icon_anim.gif";
	/** Name of the icon file for the error state */
	public static final String ICON_ERROR_FILENAME = "hf_icon_error.gif";
	/** Name of the log icon file */
	public static final String ICON_LOG_FILENAME = "hf_icon_log.gif";
	/** Name of the start icon file */
	public static final String ICON_START_FILENAME = "hf_icon_start.gif";

	private static final String[] obfStrings;

	// Decodes the string table from two encoded blocks; each chunk is
	// preceded by its length.
	static {
		String[] strings = new String[28];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = 'F';
		int key = 94;
		boolean secondBlock = false;
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 35;
					break;
				case 1:
					mask = 111;
					break;
				case 2:
					mask = 83;
					break;
				case 3:
					mask = 113;
					break;
				case 4:
					mask = 97;
					break;
				case 5:
					mask = 29;
					break;
				default:
					mask = 99;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			strings[count++] = new String(chars).intern();
			if ((pos += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(pos);
				continue;
			}
			if (secondBlock) {
				break;
			}
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\u0010';
			key = 115;
			secondBlock = true;
			pos = -1;
		}
		obfStrings = strings;
	}

	private static final SystemTray systemTray = SystemTray.getSystemTray();

	public boolean isDialogShown = false;

	private javax.swing.ImageIcon startIcon;
	private javax.swing.ImageIcon busyIcon;
	private javax.swing.ImageIcon errorIcon;
	private javax.swing.ImageIcon logIcon;
	private javax.swing.ImageIcon idleIcon;

	private TrayIcon trayIcon;
	private JFrame frame;
	private int state;
	private String currentIconFilename = obfStrings[13];
	private final java.awt.PopupMenu popupMenu = new java.awt.PopupMenu();

	public WindowsSystemTrayIcon(int initState, JFrame callback) {
		try {
			if (!SystemTray.isSupported()) {
				throw new RuntimeException(
						obfStrings[0]
								+ System.getProperty(obfStrings[19])
								+ obfStrings[12]
								+ System.getProperty(obfStrings[9])
								+ obfStrings[22]);
			}

			this.frame = callback;

			LookAndFeelChangeManager.setSystemLookAndFeel();

			startIcon = loadIcon(obfStrings[8]);
			busyIcon = loadIcon(obfStrings[25]);
			errorIcon = loadIcon(obfStrings[4]);
			logIcon = loadIcon(obfStrings[27]);
			idleIcon = loadIcon(obfStrings[24]);

			// create a tray icon and associate the popup menu with it
			trayIcon = new TrayIcon(loadIcon(currentIconFilename).getImage(),
					obfStrings[18], popupMenu);
			setState(initState);

			trayIcon.addMouseListener(new RestoreListener());

			buildPopupMenu();

			systemTray.add(trayIcon);

			this.frame.addWindowListener(new java.awt.event.WindowAdapter() {
				public void windowIconified(
						java.awt.event.WindowEvent winEvent) {
					frame.setVisible(false);
				}
			});

			// start iconified, which hides the frame through the listener above
			frame.setState(JFrame.ICONIFIED);
			frame.dispatchEvent(new java.awt.event.WindowEvent(frame,
					java.awt.event.WindowEvent.WINDOW_ICONIFIED));
		} catch (Throwable t) {
			Log.getDefaultErrorLog().log(obfStrings[1], t);
			throw new RuntimeException(obfStrings[10], t);
		}
	}

	/**
	 * Set the appropriate image to indicate the icon state (idle, busy or
	 * error).
	 * 
	 * @param state
	 *            Either STATE_IDLE, STATE_BUSY or error
	 */
	public void setState(int state) {
		this.state = state;

		String iconFilename = state == STATE_BUSY ? obfStrings[26]
				: (state == STATE_ERROR ? obfStrings[6]
						: obfStrings[14]);

		if (iconFilename.equals(currentIconFilename) || trayIcon == null) {
			return;
		}

		trayIcon.setImage(loadIcon(iconFilename).getImage());
		currentIconFilename = iconFilename;
	}

	/**
	 * Remove the icon from the system tray.
	 */
	public void removeIcon() {
		systemTray.remove(trayIcon);
	}

	public int getState() {
		return state;
	}

	/**
	 * Construct menu items and event handlers.
	 */
	private void buildPopupMenu() {
		Font defaultFont = new JMenuItem(obfStrings[16]).getFont();
		Font boldFont = defaultFont.deriveFont(java.awt.Font.BOLD);

		// Add components to the popup menu
		MenuItem item = new MenuItem(obfStrings[21]);
		item.setFont(boldFont);
		item.addActionListener(new WindowsSystemTrayIcon.RestoreListener());
		popupMenu.add(item);

		popupMenu.addSeparator();

		item = new MenuItem(obfStrings[17]);
		item.setFont(defaultFont);
		item
				.addActionListener(new WindowsSystemTrayIcon.LogFileListener(
						SystemProfile.getProfileSetting(obfStrings[20])));
		popupMenu.add(item);

		item = new MenuItem(obfStrings[3]);
		item.setFont(defaultFont);
		item.addActionListener(new WindowsSystemTrayIcon.LogFileListener(
				SystemProfile.getProfileSetting(obfStrings[7])));
		popupMenu.add(item);

		popupMenu.addSeparator();

		item = new MenuItem(obfStrings[11]);
		item.setFont(defaultFont);
		popupMenu.add(item);
		item.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				frame.dispatchEvent(new java.awt.event.WindowEvent(frame,
						java.awt.event.WindowEvent.WINDOW_CLOSING));
			}
		});

		// Set the popup menu for the tray icon
		trayIcon.setPopupMenu(popupMenu);
	}

	public static void main(String[] args) {
		try {
			JFrame frame = new JFrame(obfStrings[5]); 
			frame.setSize(300, 300); 
			frame.setVisible(true);
			new WindowsSystemTrayIcon(STATE_IDLE, frame);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	private ImageIcon loadIcon(String iconFilename) {
		ImageIcon icon = obfStrings[8].equals(iconFilename) && startIcon != null ? startIcon
				: (obfStrings[26].equals(iconFilename) && busyIcon != null ? busyIcon
						: (obfStrings[6].equals(iconFilename) && errorIcon != null ? errorIcon
								: (obfStrings[23].equals(iconFilename) && logIcon != null ? logIcon
										: (obfStrings[14]
												.equals(iconFilename) && idleIcon != null ? idleIcon
												: null))));

		if (icon == null) {
			URL iconUrl = Resources.getResourceAsURL(iconFilename);

			if (iconUrl == null) {
				throw new RuntimeException(obfStrings[2] + iconFilename
						+ obfStrings[15]);
			}

			icon = new ImageIcon(iconUrl);
		}

		return icon;
	}

	/**
	 * Listener that restores the main window from its menu item or a left
	 * click on the tray icon.
	 */
	private class RestoreListener implements java.awt.event.MouseListener,
			java.awt.event.ActionListener {

		public RestoreListener() {
			super();
		}

		public void actionPerformed(java.awt.event.ActionEvent e) {
			restoreWindow();
		}

		private void restoreWindow() {
			frame.setVisible(true);
			frame.toFront();
			frame.requestFocus();

			// Restore the state (if iconified)
			if (frame.getState() == JFrame.ICONIFIED) {
				frame.setState(JFrame.NORMAL);
			}
		}

		public void mouseClicked(java.awt.event.MouseEvent e) {
			// Only restore the window on a left click
			if (e.getButton() == java.awt.event.MouseEvent.BUTTON1) {
				restoreWindow();
			}
		}

		public void mousePressed(java.awt.event.MouseEvent e) {
			// no impl
		}

		public void mouseReleased(java.awt.event.MouseEvent e) {
			// no impl
		}

		public void mouseEntered(java.awt.event.MouseEvent e) {
			// no impl
		}

		public void mouseExited(java.awt.event.MouseEvent e) {
			// no impl
		}

	}

	/**
	 * Listener that opens a log file with an external command.
	 */
	private class LogFileListener implements java.awt.event.ActionListener {

		protected String logFilename;

		private static final String[] listenerStrings;

		// Decodes the listener's string table; each chunk is preceded by its
		// length.
		static {
			String[] strings = new String[3];
			int count = 0;
			String encoded = "";
			int encodedLength = "".length();
			char chunkLength = '\u0015';
			int pos = -1;
			while (true) {
				pos++;
				char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
				int index = 0;
				do {
					int mask;
					switch (index % 7) {
					case 0:
						mask = 96;
						break;
					case 1:
						mask = 21;
						break;
					case 2:
						mask = 74;
						break;
					case 3:
						mask = 4;
						break;
					case 4:
						mask = 19;
						break;
					case 5:
						mask = 11;
						break;
					default:
						mask = 31;
						break;
					}
					chars[index] = (char) (chars[index] ^ (74 ^ mask));
					index++;
				} while (index < chars.length);
				strings[count++] = new String(chars).intern();
				if ((pos += chunkLength) < encodedLength) {
					chunkLength = encoded.charAt(pos);
					continue;
				}
				break;
			}
			listenerStrings = strings;
		}

		public LogFileListener(String logFilename) {
			super();
			this.logFilename = logFilename;
		}

		public void actionPerformed(java.awt.event.ActionEvent e) {
			try {
				Runtime.getRuntime().exec(
						listenerStrings[0] + logFilename + "");
			} catch (Exception ex) {
				Log.getDefaultErrorLog().log(
						listenerStrings[1] + logFilename
								+ listenerStrings[2],
						ex);
			}
		}
	}

}
