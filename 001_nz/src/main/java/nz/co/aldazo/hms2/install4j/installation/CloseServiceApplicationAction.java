/*
 * Stops running Windows processes during a silent upgrade. install first checks the platform,
 * silent-upgrade mode and a Boolean context variable. It then builds an executable path from a
 * directory read from the context and checks whether that path or a fixed process name is running.
 * Only if one of them is running does it log, wait 30 seconds, and stop the service executable and
 * then the resolved application, trying each at most twice. Process names and messages come from a
 * string table filled once when the class loads.
 */
package nz.co.aldazo.hms2.install4j.installation;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import net.zalnoren.common.lang.StringUtils;

import nz.co.aldazo.hms2.install4j.handlers.DelayHandler;
import nz.co.aldazo.hms2.install4j.handlers.Install4jProcessUtils;
import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;

public class CloseServiceApplicationAction extends AbstractInstallAction {


	private static final long serialVersionUID = -6730249738481272877L;

	private static final String ZALNOREN_SERVICE_EXE;

	private static final String DEFAULT_JAVA_EXE;

	private static final String[] STRINGS;

	static {
		// The table must be filled before the two constants below copy entries out of it, so this
		// order inside the static block matters.
		STRINGS = decodeStrings();
		ZALNOREN_SERVICE_EXE = STRINGS[5];
		DEFAULT_JAVA_EXE = STRINGS[2];
	}

	// The string table is stored in encoded blocks: the first chunk of a block has the given length,
	// every later chunk is preceded by a char holding its length.
	private static String[] decodeStrings() {
		String[] decoded = new String[17];
		// The returned count tells the second block which slot to start at; the two blocks
		// together must yield at most 17 entries or the array store fails.
		int count = decodeBlock("", '\u0018', decoded, 0);
		decodeBlock("", '\u0015', decoded, count);
		return decoded;
	}

	/**
	 * Walks one block chunk by chunk: with a first length of 3, chunk one is chars 0 to 2, the
	 * char at offset 3 gives the next length L, and the next chunk is offsets 4 to 3+L.
	 */
	private static int decodeBlock(String encoded, int firstLength, String[] target, int count) {
		int offset = 0;
		int chunkLength = firstLength;
		while (true) {
			target[count++] = decodeChunk(encoded.substring(offset, offset + chunkLength));
			offset += chunkLength;
			// Returns the next free slot once the block is used up, so blocks can be chained into
			// one array.
			if (offset >= encoded.length()) {
				return count;
			}
			chunkLength = encoded.charAt(offset);
			offset++;
		}
	}

	private static String decodeChunk(String chunk) {
		char[] chars = chunk.toCharArray();
		int position = 0;
		do {
			// Each char is XORed with a seven-entry key cycled by position, so position 9 uses key
			// slot 2; applying the same XOR again restores the input.
			chars[position] = (char) (chars[position] ^ keyAt(position % 7));
			position++;
		} while (position < chars.length);
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}

	private static int keyAt(int slot) {
		switch (slot) {
			case 0:
				return 90;
			case 1:
				return 30;
			case 2:
				return 73;
			case 3:
				return 81;
			case 4:
				return 17;
			case 5:
				return 24;
			default:
				return 8;
		}
	}


	@Override
	public boolean install(InstallerContext context) throws UserCanceledException {
		// Outside the silent Windows upgrade case the action does nothing and still reports
		// success.
		if (!shouldRunOnUpgrade(context)) {
			return true;
		}
		Install4jProcessUtils processUtils = new Install4jProcessUtils();
		String ZALNOREN_SERVICE_DETECTOR = resolveServiceExePath(context);
		// No pause and no stop attempt happen when neither process is running.
		if (!isAnyAppRunning(processUtils, ZALNOREN_SERVICE_DETECTOR)) {
			return true;
		}
		
		DelayHandler delay = new DelayHandler();

		InstallUtil.logUpdate(STRINGS[7]);
		delay.delayInSeconds(30.0);

		InstallUtil.logUpdate(STRINGS[3]);
		// The service executable is always handled before the resolved application.
		stopZalnorenService(processUtils);
		stopAppIfRunning(processUtils, ZALNOREN_SERVICE_DETECTOR);

		// Every path through this method returns true, so a failed stop never fails the action.
		return true;
	}

	/**
	 * Stops the resolved application and retries exactly once if it still runs; nothing checks it
	 * after the second attempt.
	 */
	private void stopAppIfRunning(Install4jProcessUtils processUtils, String ZALNOREN_SERVICE_DETECTOR) {
		if (processUtils.isWinApplicationRunning(ZALNOREN_SERVICE_DETECTOR)) {
			InstallUtil.logUpdate(STRINGS[12] + ZALNOREN_SERVICE_DETECTOR);
			processUtils.stopWinApplication(ZALNOREN_SERVICE_DETECTOR);
			InstallUtil.logUpdate(STRINGS[10]);

			if (processUtils.isWinApplicationRunning(ZALNOREN_SERVICE_DETECTOR)) {
				InstallUtil.logUpdate(STRINGS[13] + ZALNOREN_SERVICE_DETECTOR);
				processUtils.stopWinApplication(ZALNOREN_SERVICE_DETECTOR);
				InstallUtil.logUpdate(STRINGS[0]);
			}
		}
	}

	/**
	 * Same stop-then-retry-once pattern, applied to the fixed service executable name.
	 */
	private void stopZalnorenService(Install4jProcessUtils processUtils) {
		if (processUtils.isWinApplicationRunning(ZALNOREN_SERVICE_EXE)) {
			InstallUtil.logUpdate(STRINGS[14]);
			processUtils.stopWinApplication(ZALNOREN_SERVICE_EXE);
			InstallUtil.logUpdate(STRINGS[1]);

			if (processUtils.isWinApplicationRunning(ZALNOREN_SERVICE_EXE)) {
				InstallUtil.logUpdate(STRINGS[8]);
				processUtils.stopWinApplication(ZALNOREN_SERVICE_EXE);
				InstallUtil.logUpdate(STRINGS[9]);
			}
		}
	}

	private boolean shouldRunOnUpgrade(InstallerContext context) {
		if (!Util.isWindows()) {
			return false;
		}
		if (!InstallUtil.isSilentModeUpgrade(context)) {
			return false;
		}
		Boolean stopService = (Boolean) context.getVariable(STRINGS[6]);
		// A missing variable counts as false, so the stop runs unless the variable is explicitly
		// true.
		return (stopService == null) || (!stopService);
	}

	private boolean isAnyAppRunning(Install4jProcessUtils processUtils, String ZALNOREN_SERVICE_DETECTOR) {
		// Short-circuits, so the resolved path is checked only when the fixed process name is not
		// running.
		return processUtils.isWinApplicationRunning(STRINGS[15]) ||
		       processUtils.isWinApplicationRunning(ZALNOREN_SERVICE_DETECTOR);
	}

	private String resolveServiceExePath(InstallerContext context) {
		String installDir = (String) context.getVariable(STRINGS[11]);
		// A null or blank directory falls back to a fixed table entry; otherwise a table suffix is
		// appended directly, with no separator added here.
		return StringUtils.isBlank(installDir) ? STRINGS[16] : installDir + STRINGS[4];
	}

}
