/*
 * Records into an installer variable which user the system tray process reports, during both
 * install and uninstall. If the tray is running and reports a non-blank username, that name is
 * stored. Otherwise the value of another context variable is copied into the same slot and logged.
 * Both paths return true, so this action never fails its step.
 */
package nz.co.aldazo.hms2.install4j.installoruninstall;

import com.install4j.api.actions.AbstractInstallOrUninstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

import nz.co.aldazo.hms2.client.SystemTrayCommunicator;
import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;

import org.apache.commons.lang.StringUtils;

public class GetCurrentUserOfSystemTrayAction extends AbstractInstallOrUninstallAction {
	
	/**
	 * Filled once by the static block; the indices select log prefixes and context variable names
	 * used below.
	 */
	private static final String[] messages;

	static {
		String[] decoded = new String[9];
		int count = unpack("", '7', decoded, 0);
		unpack("", '\n', decoded, count);
		messages = decoded;
	}

	// Splits a packed segment into length-prefixed chunks and XOR-decodes each one.
	private static int unpack(String packed, int firstLength, String[] target, int count) {
		// The caller gives the first chunk's length, and each later chunk is preceded by one char
		// holding its length. For example, lengths 3 then 2 read chars 0–2, the length at 3, then
		// chars 4–5. The return value is the next free slot, so the second call appends after the
		// first.
		int length = firstLength;
		int offset = 0;
		while (true) {
			char[] chars = packed.substring(offset, offset + length).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				// The key repeats every seven characters and restarts at index 0 for each chunk.
				chars[i] = (char) (chars[i] ^ keyAt(i));
			}
			target[count++] = new String(chars).intern();
			offset += length;
			if (offset >= packed.length()) {
				return count;
			}
			length = packed.charAt(offset);
			offset++;
		}
	}

	private static int keyAt(int index) {
		switch (index % 7) {
			case 0:
				return 99;
			case 1:
				return 6;
			case 2:
				return 97;
			case 3:
				return 42;
			case 4:
				return 41;
			case 5:
				return 92;
			default:
				return 121;
		}
	}

	public boolean install(InstallerContext context) throws UserCanceledException {
		InstallUtil.logUpdate(messages[2]+this.getClass().getName());
		boolean isInstall = checkCurrentUser(context);
		InstallUtil.logUpdate(messages[7] + this.getClass().getName());
		return isInstall;
	}

	public boolean uninstall(UninstallerContext context) throws UserCanceledException {
		return checkCurrentUser(context);
	}

	private boolean checkCurrentUser(Context context) {
		int flowFlag = InstallNativeDllAction.flowFlag;
		InstallUtil.logUpdate(messages[3]);
		
		if (isSystemTrayWithUser()) {
			storeCurrentUsername(context);
			
			// When flowFlag is nonzero, control falls through, and the copy step below also runs
			// after the store.
			if (flowFlag == 0) {
				return true;
			}
		}
		logStoredUsername(context);
		
		return true;
	}

	private void storeCurrentUsername(Context context) {
		String currentUsername = SystemTrayCommunicator.getGetCurrentUsername();
		context.setVariable(messages[8], currentUsername);
		InstallUtil.logUpdate(messages[1] + context.getVariable(messages[8]));
	}

	private void logStoredUsername(Context context) {
		InstallUtil.logUpdate(messages[5]);
		copyUsernameVariable(context);
		InstallUtil.logUpdate(messages[0] + context.getVariable(messages[4]));
	}

	private boolean isSystemTrayWithUser() {
		if (SystemTrayCommunicator.isZalnoRenSystemTrayRunning()) {
			// The username is only queried once the tray is known to be running.
			return isUserSpecified();
		}

		return false;
	}

	private boolean isUserSpecified() {
		return StringUtils.isNotBlank(SystemTrayCommunicator.getGetCurrentUsername());
	}

	private void copyUsernameVariable(Context context) {
		// Overwrites the stored username slot with the other variable's value, even if that value
		// is absent.
		context.setVariable(messages[8], context.getVariable(messages[6]));
	}

}
