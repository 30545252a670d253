/*
 * Stops two services named by installer variables and then removes services, reporting progress
 * through the installer's progress interface. uninstall delegates to performUninstall, which reads
 * both service names into fields and stops the HMS-named service and then the main one. It then
 * uninstalls the HMS service, removes the service named by STRINGS[0], and moves the percentage
 * from 0 to 100. A failing step shows an error through InstallUtil and makes the action return
 * false. All waits go through the DelayHandler, and the static loopGuard decides whether the
 * polling loops repeat.
 */
package nz.co.aldazo.hms2.install4j.uninstallation;

import com.install4j.api.actions.AbstractUninstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.UninstallerContext;

import nz.co.aldazo.hms2.client.ServiceManager;
import nz.co.aldazo.hms2.install4j.handlers.DelayHandler;
import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;

public class UninstallNTServiceDeinstallationAction extends AbstractUninstallAction {
	private String serviceName;
	private String hmsName;
	private ProgressInterface progress;
	/**
	 * Supplied by the one-argument constructor, or created by the no-argument one; every pause in
	 * this action goes through it.
	 */
	private final DelayHandler delayHandler;
	/**
	 * Zero makes each wait loop poll until the service state changes; any other value ends such a
	 * loop after one pass.
	 */
	public static int loopGuard;
	private static final String[] STRINGS;

	static {
		// Message table: two blocks of length-prefixed, XOR-masked entries
		String[] table = new String[17];
		int count = 0;
		String block = "";
		int blockLength = "".length();
		int entryLength = '\u0012';
		int position = -1;
		boolean secondBlock = false;
		while (true) {
			position++;
			table[count++] = decode(block.substring(position, position + entryLength));
			position += entryLength;
			if (position < blockLength) {
				entryLength = block.charAt(position);
				continue;
			}
			if (secondBlock) {
				break;
			}
			secondBlock = true;
			block = "";
			blockLength = "".length();
			entryLength = '\t';
			position = -1;
		}
		STRINGS = table;
	}

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int index = 0;
		do {
			chars[index] = (char) (chars[index] ^ maskFor(index));
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

	/**
	 * Masks repeat every seven characters, so index 8 uses the same mask as index 1.
	 */
	private static int maskFor(int index) {
		switch (index % 7) {
			case 0:
				return 88;
			case 1:
				return 41;
			case 2:
				return 65;
			case 3:
				return 6;
			case 4:
				return 33;
			case 5:
				return 59;
			default:
				return 46;
		}
	}

	public UninstallNTServiceDeinstallationAction() {
		this.delayHandler = new DelayHandler();
	}

	public UninstallNTServiceDeinstallationAction(DelayHandler paramDelayHandler) {
		this.delayHandler = paramDelayHandler;
	}

	public boolean uninstall(UninstallerContext context) {
		return performUninstall(context);
	}

	/**
	 * Steps run in a fixed order: both services are stopped before either is removed. The first
	 * failing step ends the action with false.
	 */
	private boolean performUninstall(Context context) {
		// Must come first, because setPercent and every later progress call dereference this
		// field.
		progress = context.getProgressInterface();
		setPercent(0);
		// The stop and uninstall steps below read serviceName and hmsName, so the names are loaded
		// before them.
		loadServiceNames(context);
		try {
			if (!(stopHmsServiceIfRunning(context))) {
				return false;
			}
		} catch (RuntimeException localRuntimeException) {
			// Unchecked exceptions pass up unchanged; this catch adds no handling.
			throw localRuntimeException;
		}

		setPercent(15);
		try {
			if (!(stopMainServiceIfRunning(context))) {
				return false;
			}
		} catch (RuntimeException localRuntimeException) {
			throw localRuntimeException;
		}

		setPercent(30);
		try {
			uninstallHmsService(context);
		} catch (Throwable t) {
			showServiceRemovalError(context, t);
			return false;
		}

		setProgressWithMessage(70, STRINGS[14]);
		try {
			removeServiceWithDll(context);
		} catch (Throwable t) {
			showRemovalError(context, t);
			return false;
		}

		setProgressWithMessage(90, STRINGS[3]);
		setPercent(100);
		delayTwoSeconds();
		return true;
	}

	private boolean stopMainServiceIfRunning(Context context) {
		try {
			try {
				// A service that is not started needs no stop and counts as success.
				if (ServiceManager.isServiceStarted(serviceName))
					stopMainServiceAndWait(context);
				return true;
			} catch (RuntimeException localRuntimeException1) {
				// This rethrow lands in the outer Throwable catch, so unchecked exceptions also
				// show the stop error and return false.
				throw localRuntimeException1;
			}
		} catch (Throwable localThrowable2) {
			showMainStopError(context, localThrowable2);
		}return false;
	}

	private boolean stopHmsServiceIfRunning(Context context) {
		try {
			try {
				if (ServiceManager.isServiceStarted(hmsName))
					stopHmsServiceAndWait(context);
				return true;
			} catch (RuntimeException localRuntimeException1) {
				throw localRuntimeException1;
			}
		} catch (Throwable localThrowable2) {
			showHmsStopError(context, localThrowable2);
		}return false;
	}

	private void removeServiceWithDll(Context context) {
		int i = UninstallNTServiceDeinstallationAction.loopGuard;
		String str = STRINGS[0];
		// Removal is requested only if the service is installed; the loop then waits until it no
		// longer reports as installed.
		if (ServiceManager.isServiceInstalled(str)) {
			ServiceManager.uninstallServiceWithDll(str);
		}
		while (ServiceManager.isServiceInstalled(str)) {
			advanceProgress(context, 90);
			if (i != 0) {
				break;
			}
		}
	}

	private void uninstallHmsService(Context context) throws Exception {
		setStatusMessage(STRINGS[16] + serviceName + STRINGS[13]);
		int i = UninstallNTServiceDeinstallationAction.loopGuard;
		ServiceManager.uninstallHMSService();
		// Polls until the main service is gone, advancing progress toward 60 while waiting.
		while (ServiceManager.isServiceInstalled(serviceName)) {
			advanceProgress(context, 60);
			if (i != 0) {
				break;
			}
		}

		setProgressWithMessage(60, serviceName + STRINGS[8]);
		delayTwoSeconds();
	}

	private void stopHmsServiceAndWait(Context context) throws Exception {
		stopServiceAndWait(context, hmsName, 15);
	}

	private void stopMainServiceAndWait(Context context) throws Exception {
		stopServiceAndWait(context, serviceName, 30);
	}

	/**
	 * paramInt caps how far advanceProgress may move the bar while this service is stopping.
	 */
	private void stopServiceAndWait(Context context, String paramString, int paramInt)
			throws Exception {
		int i = UninstallNTServiceDeinstallationAction.loopGuard;
		setStatusMessage(STRINGS[15] + paramString + STRINGS[11]);
		ServiceManager.stopService(paramString);
		// Each pass waits via advanceProgress, so polling is paced at half a second.
		while (!ServiceManager.isServiceStopped(paramString)) {
			advanceProgress(context, paramInt);
			if (i == 0)
				continue;
			break;
		}

		setStatusMessage(paramString + STRINGS[9]);
	}

	private void showHmsStopError(Context context, Throwable paramThrowable) {
		displayError(STRINGS[6] + hmsName + STRINGS[2], context, paramThrowable);
	}

	private void showMainStopError(Context context, Throwable paramThrowable) {
		displayError(STRINGS[4] + serviceName + STRINGS[10], context, paramThrowable);
	}

	private void showServiceRemovalError(Context context, Throwable paramThrowable) {
		displayError(STRINGS[1] + serviceName + "", context, paramThrowable);
	}

	private void showRemovalError(Context context, Throwable paramThrowable) {
		displayError(STRINGS[5], context, paramThrowable);
	}

	/**
	 * Whether the message is shown unattended comes from the context. Any exception raised while
	 * showing it is printed and not passed on, so an error report cannot end the action.
	 */
	private void displayError(String paramString, Context context, Throwable paramThrowable) {
		try {
			boolean flag = InstallUtil.isUnattended(context);
			String[] arrayOfString = { paramString, paramThrowable.getMessage() };
			InstallUtil.displayErrorMessage(flag, arrayOfString);
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	private void loadServiceNames(Context context) {
		serviceName = ((String) context.getVariable(STRINGS[12]));
		hmsName = ((String) context.getVariable(STRINGS[7]));
	}

	/**
	 * In unattended mode this only pauses, unless loopGuard is nonzero. Otherwise it adds 10 after
	 * a half-second pause while the percentage is below the cap. For example, with a cap of 30, 15
	 * becomes 25, then 35, and then stays there.
	 */
	private void advanceProgress(Context context, int paramInt) {
		int i = UninstallNTServiceDeinstallationAction.loopGuard;
		if (InstallUtil.isUnattended(context)) {
			delayHalfSecond();
			if (i == 0)
				return;
		}

		int j = progress.getPercentCompleted();

		if (j >= paramInt)
			return;
		delayHalfSecond();
		j += 10;
		progress.setPercentCompleted(j);
	}

	private void delayTwoSeconds() {
		delayHandler.delayInSeconds(2.0D);
	}

	private void delayHalfSecond() {
		delayHandler.delayInSeconds(0.5D);
	}

	/**
	 * Sets the percentage before the message, so both change together at the given step.
	 */
	private void setProgressWithMessage(int paramInt, String paramString) {
		setPercent(paramInt);
		progress.setStatusMessage(paramString);
	}

	private void setPercent(int paramInt) {
		progress.setPercentCompleted(paramInt);
	}

	private void setStatusMessage(String paramString) {
		progress.setStatusMessage(paramString);
	}

}
