package nz.co.aldazo.hms2.install4j.installoruninstall;

import com.install4j.api.actions.AbstractInstallOrUninstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.UninstallerContext;

import java.io.IOException;

import nz.co.aldazo.hms2.install4j.handlers.AdvancedOptionsStopper;
import nz.co.aldazo.hms2.install4j.handlers.DelayHandler;
import nz.co.aldazo.hms2.install4j.handlers.ZalnoRenClientStopper;
import nz.co.aldazo.hms2.install4j.handlers.IApplicationStopper;
import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;
import nz.co.aldazo.hms2.install4j.handlers.QuantumAdministratorStopper;

public class CheckClientI4JRunningStatusAction extends AbstractInstallOrUninstallAction {

	private ProgressInterface progress;
	private Context context;
	private String mode;

	private static final String[] messages;

	static {
		String[] decoded = new String[12];
		int count = unpack("", '\u0015', decoded, 0);
		unpack("", '\u0007', decoded, count);
		messages = decoded;
	}

	// Splits a packed segment into length-prefixed chunks and XOR-decodes each one.
	private static int unpack(String packed, int firstLength, String[] target, int count) {
		int length = firstLength;
		int offset = 0;
		while (true) {
			char[] chars = packed.substring(offset, offset + length).toCharArray();
			for (int i = 0; i < chars.length; i++) {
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
				return 33;
			case 1:
				return 79;
			case 2:
				return 104;
			case 3:
				return 83;
			case 4:
				return 25;
			case 5:
				return 44;
			default:
				return 114;
		}
	}

	public boolean install(InstallerContext context) {
			InstallUtil.logUpdate(messages[5] + this.getClass().getName());
			int flowFlag = InstallNativeDllAction.flowFlag;
			this.context = context;
			this.mode=messages[9];

			boolean isInstall = runChecks((String) context.getVariable(messages[0]));

			InstallUtil.logUpdate(messages[11] + this.getClass().getName());
			
			if (flowFlag != 0) {
				DelayHandler.flowToggle = !DelayHandler.flowToggle;
			}
		return isInstall;
	}

	public boolean uninstall(UninstallerContext context) {
		this.context = context;
		this.mode=messages[8];

		return runChecks(context.getInstallationDirectory().getAbsolutePath());
	}

	private boolean runChecks(String installDir) {

		if (installDir == null) {
			return showStatusError();
		} else {
			return runStopperChecks(installDir);
		}
	}

	private boolean showStatusError() {
					this.progress = getProgress(context);
					setProgress(100);
					try {
						displayModeError();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return false;
		
	}

	private boolean runStopperChecks(String installDir) {
		this.progress = getProgress(context);
		setProgress(0);
		super.init(context);

		if (!checkAdvancedOptions(installDir)) {
			return false;
		} else if (!checkZalnoRen(installDir)) {
			return false;
		} else if (!checkQuantumAdministrator(installDir)) {
			return false;
		} else {
			setProgress(100);
		}

		return true;
	}

	private boolean checkAdvancedOptions(String installDir){
		IApplicationStopper stopper = new AdvancedOptionsStopper(mode,context);
		return checkApplication(installDir, stopper, 20);
	}
	
	private boolean checkZalnoRen(String installDir){
		try {
			IApplicationStopper stopper = new ZalnoRenClientStopper(mode,context,installDir);
			return checkApplication(installDir, stopper, 50);
		} catch (IOException e) {
			InstallUtil.logUpdateError(messages[2], e);
			return false;
		}
	}
	
	private boolean checkQuantumAdministrator(String installDir){
		IApplicationStopper stopper = new QuantumAdministratorStopper(mode,context);
		return checkApplication(installDir, stopper, 80);
	}
	
	private boolean checkApplication(String installDir, final IApplicationStopper stopper, int status) {
		int flowFlag = InstallNativeDllAction.flowFlag;
		updateStatus(stopper.getApplicationName(), status);
		boolean result;
		if (stopper.isApplicationRunning(installDir)) {
			if (InstallUtil.isUnattended(context)) {
				result = forceStopApplication(stopper, status);
				if (flowFlag == 0) {
					return result;
				}
			}
			result = askUserToStop(installDir, stopper, status);
			if (flowFlag == 0) {
				return result;
			}
		}
		
		return true;
	}

	private boolean askUserToStop(String installDir, final IApplicationStopper stopper, int status) {
		updateStatus(stopper.getApplicationName(), status);
		return stopper.askUserToStopApplication(installDir, progress) || forceStopApplication(stopper, status);
	}

	private boolean forceStopApplication(final IApplicationStopper stopper, int status) {
		updateStatus(stopper.getApplicationName(), status);
		return stopper.forceStop();
	}

	private void updateStatus(String applicationName, int percent) {
		String status = messages[7] + applicationName + messages[3];
		progress.setStatusMessage(status);
		setProgress(percent);
	}

	private void setProgress(int percent) {
		progress.setPercentCompleted(percent);
	}

	private ProgressInterface getProgress(Context context) {
		return context.getProgressInterface();
	}

	private void displayModeError() throws Exception {
		int flowFlag = InstallNativeDllAction.flowFlag;
		String[] messages = new String[]{CheckClientI4JRunningStatusAction.messages[6],CheckClientI4JRunningStatusAction.messages[1]};
			if (mode.equals(CheckClientI4JRunningStatusAction.messages[10])) {
				InstallUtil.displayErrorMessage(progress, InstallUtil.isUnattended(context), messages);
				if (flowFlag == 0) {
					return;
				}
			}
			if (mode.equals(CheckClientI4JRunningStatusAction.messages[4])) {
				InstallUtil.displayError(InstallUtil.isUnattended(context), messages);
			} 
	}
}
