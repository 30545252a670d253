/*
 * Handles user logon and logoff when users are managed by another running instance, reached
 * through InterProcessCommunicator. logon first tries to start the communication server itself. If
 * that works, no other instance is serving, so it stops the server again, warns the user and
 * returns. Otherwise it asks the serving instance for its active users and hands over to the logon
 * dialog. handleLogon and handleLogoff send their commands to that instance, change the profile's
 * active flag only when the command succeeds, and report failures both in a dialog and in the
 * default event log.
 */
package nz.co.aldazo.hms2.tool;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.ipc.InterProcessCommunicator;
import nz.co.aldazo.hms2.exception.InterProcessException;
import nz.co.aldazo.hms2.exception.OperationFailedException;

public class RemoteLogonHandler extends AbstractLogonHandler {

// ##################################################################
// ########################### CONSTANTS ############################
// ##################################################################

	private static final String[] strings;

	// decodes the string table
	static {
		String[] decoded = new String[27];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		int segmentLength = 25;
		int position = -1;
		int key = 47;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + segmentLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 83;
						break;
					case 1:
						mask = 36;
						break;
					case 2:
						mask = 28;
						break;
					case 3:
						mask = 13;
						break;
					case 4:
						mask = 58;
						break;
					case 5:
						mask = 119;
						break;
					default:
						mask = 49;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			if (position < dataLength) {
				segmentLength = data.charAt(position);
				continue;
			}
			if (lastPart)
				break;
			data = "";
			dataLength = "".length();
			segmentLength = 55;
			position = -1;
			key = 10;
			lastPart = true;
		}
		strings = decoded;
	}

// ##################################################################
// ########################### VARIABLES ############################
// ##################################################################

	private JFrame parentFrame;
	private LogonUI logonDialog;

// ##################################################################
// ########################## CONSTRUCTOR ###########################
// ##################################################################

/**
 * Initialize the remote logon handler.
 *
 * @param parentFrame The parent application window.
 */
	public RemoteLogonHandler(JFrame parentFrame) {
		// The frame is checked before it is stored, because it owns the logon dialog built next
		// and every error dialog this handler shows.
		Parameters.checkNullPointer(parentFrame, JFrame.class, strings[5]);
		this.parentFrame = parentFrame;
		logonDialog = new LogonUI(parentFrame, this);
	}

// ##################################################################
// ########################### METHODS ##############################
// ##################################################################

//-------------------------------------------------------------------
	public void logon() {
		int[] controlFlags = GRASecurityTask.getDecodeKey();

	// the server can only be started when no other instance holds it
		try {
			// The server is stopped right after a successful start, so the probe leaves nothing
			// running before the warning appears.
			InterProcessCommunicator.startServer();
			InterProcessCommunicator.stopServer();
			String[] message = {strings[3], strings[4],
				strings[23]};
			String title = strings[7];
			int messageType = JOptionPane.WARNING_MESSAGE;
			JOptionPane.showMessageDialog(parentFrame, message, title, messageType);
			return;
		} catch (Exception eStartServer) {
			// A failed start is the expected path: another instance holds the server and can
			// answer commands.
			UserProfile[] activeUsers = null;
			try {
				// The returned profiles are marked active. Any failure here, including a null
				// array, shows an error dialog only if it is an InterProcessException, and the
				// logon dialog still follows either way.
				activeUsers = InterProcessCommunicator.sendListActiveUsersCommand();
				for (int count = 0; count < activeUsers.length; count++) {
					activeUsers[count].setActive(true);
					if (controlFlags != null)
						break;
				}
			} catch (Exception eListActive) {
				try {
					if (Debug.isDebugMode(this))
						Debug.debug(strings[15], eListActive);
				} catch (Exception ex2) {
					throw ex2;
				}
				if (eListActive instanceof InterProcessException) {
					String title = strings[17]; 
					String message = eListActive.getMessage();
					JOptionPane.showMessageDialog(parentFrame, message, title, JOptionPane.ERROR_MESSAGE);
				}
			}
			// The dialog's timer is switched off before logon(false) is called on it.
			logonDialog.setTimerEnabled(false);
			logonDialog.logon(false);
			return;
		}
	}

//-------------------------------------------------------------------
	@Override
	public boolean handleLogon(UserProfile userProfile, String password) {
		int[] controlFlags = GRASecurityTask.getDecodeKey();
		Parameters.checkNullPointer(userProfile, UserProfile.class, strings[2]);
		Parameters.checkNullPointer(password, String.class, strings[21]);

	// check password is not blank
		if (password.length() == 0) {
			String title = strings[13] + userProfile.getName();
			String message = strings[12];
			JOptionPane.showMessageDialog(parentFrame, message, title, JOptionPane.ERROR_MESSAGE);
			Log.getDefaultEventLog().log(strings[8] + userProfile.getName() + strings[25]);
			return false;
		}

	// check username/password is correct
		try {
			// If this call throws, the user is not logged on. The exception's message becomes the
			// dialog text, and the method returns false before the profile is marked active.
			InterProcessCommunicator.sendLogOnUserCommand(userProfile, password);
		} catch (Exception eLogon) {
			try {
				if (Debug.isDebugMode(this))
					Debug.debug(strings[9], eLogon);
			} catch (Exception ex2) {
				throw ex2;
			}
			String title = strings[24] + userProfile.getName();
			String message = eLogon.getMessage();
			JOptionPane.showMessageDialog(parentFrame, message, title, JOptionPane.ERROR_MESSAGE);
			Log.getDefaultEventLog().log(strings[19] + userProfile.getName() + strings[11]);
			return false;
		}

	// user logged on
		userProfile.setActive(true);

	// configure application to start up automatically if requested
		try {
			// Boolean.valueOf turns a missing or non-"true" setting into false. Auto start-up is
			// changed only when the stored value and the dialog checkbox differ. For example,
			// stored "true" with the box unticked calls toggleAutoStartUp(false, ...).
			String autoStartUpSetting = userProfile.getProfileSetting(strings[18]);
			if (Boolean.valueOf(autoStartUpSetting).booleanValue() != logonDialog.isAutoStartUpSelected()) {
				if (logonDialog.isAutoStartUpSelected()) {
					toggleAutoStartUp(true, userProfile, password);
					if (controlFlags != null)
						toggleAutoStartUp(false, userProfile, password);
				} else
					toggleAutoStartUp(false, userProfile, password);
			}
		} catch (OperationFailedException eOperationFailed) {
			String message = eOperationFailed.getMessage();
			String title = strings[24] + userProfile.getName();
			JOptionPane.showMessageDialog(parentFrame, message, title, JOptionPane.ERROR_MESSAGE);
		} catch (nz.co.aldazo.hms2.exception.UnsupportedOperationException eUnsupported) {
			// ignore exception
		}

		Log.getDefaultEventLog().log(strings[16] + userProfile.getName() + strings[26]);

		return true;
	}

//-------------------------------------------------------------------
	@Override
	public boolean handleLogoff(UserProfile userProfile) {
		// The profile is null-checked first, since its name is used in every message below.
		Parameters.checkNullPointer(userProfile, UserProfile.class, strings[10]);

	// log the user off
		try {
			// If logoff fails, the profile keeps its active flag and false is returned after the
			// error is shown and logged.
			InterProcessCommunicator.sendLogOffUserCommand(userProfile);
		} catch (Exception eLogoff) {
			try {
				if (Debug.isDebugMode(this))
					Debug.debug(strings[6], eLogoff);
			} catch (Exception ex2) {
				throw ex2;
			}
			String title = strings[14] + userProfile.getName();
			String message = eLogoff.getMessage();
			JOptionPane.showMessageDialog(parentFrame, message, title, JOptionPane.ERROR_MESSAGE);
			Log.getDefaultEventLog().log(strings[1] + userProfile.getName() + strings[0]);
			return false;
		}

	// user logged off
		Log.getDefaultEventLog().log(strings[22] + userProfile.getName() + strings[20]);
		// The active flag is cleared only after the other instance has accepted the logoff.
		userProfile.setActive(false);
		return true;
	}

}
