/*
 * Works out, once when the class loads, the filesystem paths and OS facts an update process relies
 * on: Windows shell folders, download, update and waiting queue directories and files, backup
 * locations, and whether dial-up VPN credentials are configured. Most paths come from a
 * SystemProfile setting named by an entry of the static string table, fall back to a default from
 * the same table, and are then normalised through FileUtils. Java runs static initialisers in
 * textual order, so the string table is built before any field that indexes it, and windowsOs is
 * set before the shell-folder resolvers read it. The public getters then combine these cached
 * values on each call.
 */
package nz.co.aldazo.hms2;

import java.io.File;
import java.lang.module.ModuleDescriptor;

import nz.co.aldazo.hms2.exception.UpdateException;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.Validate;

public class Environment {

	/**
	 * Windows 95 and NT 4 share "4.0", so a version string alone cannot tell them apart.
	 */
	public static final String WINDOWS_95_VERSION = "4.0";
	public static final String WINDOWS_98_VERSION = "4.10";
	public static final String WINDOWS_ME_VERSION = "4.90";
	public static final String WINDOWS_NT4_VERSION = "4.0";
	public static final String WINDOWS_2000_VERSION = "5.0";
	public static final String WINDOWS_XP_VERSION = "5.1";
	public static final String WINDOWS_2003_VERSION = "5.2";
	public static final String WINDOWS_VISTA_VERSION = "6.0";
	public static final String WINDOWS_7_VERSION = "6.1";
	public static final String WINDOWS_8_VERSION = "6.2";
	public static final String WINDOWS_10_VERSION = "10";

	public static final String WINDOWS_98_NAME = "Windows 98";
	public static final String WINDOWS_ME_NAME = "Windows Me";
	public static final String WINDOWS_NT4_NAME = "Windows NT";
	public static final String WINDOWS_2000_NAME = "Windows 2000";
	public static final String WINDOWS_XP_NAME = "Windows XP";
	public static final String WINDOWS_SERVER2003_NAME = "Windows Server 2003";
	public static final String WINDOWS_2003_NAME = "Windows 2003";
	public static final String WINDOWS_VISTA_NAME = "Windows Vista";
	public static final String WINDOWS_SERVER2008_NAME = "Windows Server 2008";
	public static final String WINDOWS_2008_NAME = "Windows 2008";
	public static final String WINDOWS_7_NAME = "Windows 7";
	public static final String WINDOWS_8_NAME = "Windows 8";
	public static final String WINDOWS_SERVER2012_NAME = "Windows Server 2012";
	public static final String WINDOWS_10_NAME = "Windows 10";

	/**
	 * Every lookup below indexes this table (slots 0 to 57), so it must be assigned before the
	 * path fields further down are initialised.
	 */
	private static final String[] stringTable;

	static {
		String[] decodedStrings = new String[58];
		int nextStringIndex = 0;
		String encryptedString = "";
		int encryptedLength = encryptedString.length();
		// The first part has a fixed length of 8; each later part's length is read from the
		// character just before it.
		char partLength = 8;
		int position = -1;
		// each part is prefixed by its length and xor-decoded with a segment key and a 7-step pattern
		outerLoop:
		while (true) {
			// The first segment is decoded with mask 69; the second segment starts at the reset
			// further down and uses mask 1.
			int bitMaskKey = 69;
			position++;
			String part = encryptedString.substring(position, position + partLength);
			int segment = -1;
			while (true) {
				char[] characters = part.toCharArray();
				int i = 0;
				do {
					int patternKey;
					// Each character is XORed with the segment mask XORed with a 7-entry cycle.
					// For example, index 9 gives 9 % 7 = 2, so pattern 102, and with mask 69 the
					// XOR value is 69 ^ 102 = 35.
					switch (i % 7) {
						case 0:
							patternKey = 74;
							break;
						case 1:
							patternKey = 120;
							break;
						case 2:
							patternKey = 102;
							break;
						case 3:
							patternKey = 53;
							break;
						case 4:
							patternKey = 85;
							break;
						case 5:
							patternKey = 43;
							break;
						default:
							patternKey = 115;
							break;
					}
					characters[i] = (char) (characters[i] ^ (bitMaskKey ^ patternKey));
					i++;
				} while (i < characters.length);
				String decryptedString = new String(characters).intern();
				decodedStrings[nextStringIndex++] = decryptedString;
				position += partLength;
				// segment is 0 only while the second source is being read, so running out of input
				// there ends decoding.
				if (segment == 0) {
					if (position < encryptedLength) {
						partLength = encryptedString.charAt(position);
					} else {
						break outerLoop;
					}
				} else {
					// In the first source, a remaining character is the next length and decoding
					// restarts at the outer loop. Otherwise position and length are reset so the
					// second source is read from its start.
					if (position < encryptedLength) {
						partLength = encryptedString.charAt(position);
						continue outerLoop;
					}
					encryptedString = "";
					encryptedLength = encryptedString.length();
					partLength = '"';
					position = -1;
				}
				bitMaskKey = 1;
				position++;
				part = encryptedString.substring(position, position + partLength);
				segment = 0;
			}
		}
		stringTable = decodedStrings;
	}

	/**
	 * Public and mutable, but the shell-folder and startup fields below read it only once, at
	 * class load; a later change affects only isWindowsVersionAtLeast.
	 */
	public static boolean windowsOs = SystemUtils.IS_OS_WINDOWS;

	/**
	 * This must be declared above WINDOWS_STARTUP_FOLDER; if it came after, it would still be null
	 * when that field's initialiser concatenates it.
	 */
	private static final String startupSuffix = stringTable[12];
	/**
	 * On a non-Windows OS, or if the native lookup fails, each shell-folder constant is null.
	 */
	public static final String WINDOWS_COMMON_DESKTOP_DIRECTORY = resolveWindowsCommonDesktopDirectory();
	public static final String WINDOWS_COMMON_PROGRAMS_MENU = resolveWindowsCommonProgramsMenu();
	public static final String WINDOWS_COMMON_STARTUP_FOLDER = resolveWindowsCommonStartupFolder();
	public static final String WINDOWS_DESKTOP_DIRECTORY = resolveWindowsDesktopDirectory();
	public static final String WINDOWS_MYDOCUMENT_DIRECTORY = resolveWindowsMyDocumentDirectory();
	public static final String WINDOWS_PROGRAMS_MENU = resolveWindowsProgramsMenu();
	public static final String WINDOWS_STARTUP_FOLDER = resolveWindowsStartupFolder();
	public static final String WINDOWS_PROGRAM_FILES_DIRECTORY = resolveWindowsProgramFilesDirectory();
	/**
	 * Holds one normalised base directory per user profile, in profile order.
	 */
	public static final String[] BASE_DIRECTORYS = resolveBaseDirectories();

	public static final String DOWNLOADING_QUEUE_DIRECTORY = resolveDownloadingQueueDirectory();
	public static final String UPDATING_QUEUE_DIRECTORY = resolveUpdatingQueueDirectory();
	public static final String WAITING_QUEUE_DIRECTORY = resolveWaitingQueueDirectory();
	public static final String UPDATING_DIRECTORY = resolveUpdatingDirectory();
	public static final String UPDATE_INSTALLER_DIRECTORY = resolveUpdateInstallerDirectory();

	public static final String DOWNLOADING_QUEUE_FILE = resolveDownloadingQueueFile();
	public static final String UPDATING_QUEUE_FILE = resolveUpdatingQueueFile();
	public static final String WAITING_QUEUE_FILE = resolveWaitingQueueFile();

	public static final String INSTALLATION_DIRECTORY = resolveInstallationDirectory();
	public static final String ONLINE_INSTALLATION_DIRECTORY = resolveOnlineInstallationDirectory();
	public static final String HMS_EXE_PATH = resolveHmsExePath();
	public static final String HMS_EXE_FILE_PATH = resolveHmsExePath() + stringTable[46];
	public static final String HMS_EXE_ICON_FILE_PATH = resolveHmsExePath() + stringTable[0];
	public static final String UPDATE_SUMMARY_FILE = resolveUpdateSummaryFile();
	/**
	 * Evaluated once at load, so profile changes made later are not seen.
	 */
	public static final boolean IS_DIAL_VPN = isDialVpn();

	/**
	 * getDownloadingDirectory reads this field, so no initialiser above it may call that method,
	 * or the result would begin with "null".
	 */
	private static final String downloadRootDirectory = resolveDownloadRootDirectory();

	public static boolean isMacOs() {
		return SystemUtils.IS_OS_MAC_OSX;
	}

	/**
	 * mkdir creates only the last path element, and the File is returned whether or not creation
	 * succeeded.
	 */
	public static File getHmsBackupDirectory() {
		File hmsBackup = FileUtils.getFixedPath(stringTable[39]);
		if (!hmsBackup.exists()) {
			hmsBackup.mkdir();
		}
		return hmsBackup;
	}

	public static String getOsVersion() {
		return System.getProperty(stringTable[33]);
	}

	public static String getOsName() {
		return System.getProperty(stringTable[11]);
	}

	/**
	 * Returns true on every platform, without checking the OS.
	 */
	public static boolean isWindowsNTPlus() {
		return true;
	}

	/**
	 * All three isWindows…Plus checks return false on a non-Windows OS, whatever the threshold.
	 */
	public static boolean isWindows2000Plus() {
		return isWindowsVersionAtLeast(stringTable[10]);
	}

	public static boolean isWindow2008Plus() {
		return isWindowsVersionAtLeast(stringTable[42]);
	}

	public static boolean isWindows7() {
		return isWindowsVersionAtLeast(stringTable[47]);
	}

	/**
	 * An empty or null level makes Validate throw IllegalArgumentException. A case-insensitive
	 * match on one table entry picks the default directory, and any other value picks the
	 * fallback.
	 */
	public static File getUpdateBackupDirectory(String backupLevel) {
		Validate.notEmpty(backupLevel, stringTable[7]);
		return stringTable[3].equalsIgnoreCase(backupLevel) ? getDefaultUpdateBackupDirectory()
				: getFallbackUpdateBackupDirectory();
	}

	public static File getUpdateBackupFile(String backupLevel) {
		Validate.notEmpty(backupLevel, stringTable[5]);
		return stringTable[28].equalsIgnoreCase(backupLevel) ? getDefaultUpdateBackupFile()
				: getFallbackUpdateBackupFile();
	}

	/**
	 * The profile setting overrides the default command file name. The file is looked up inside
	 * the download folder for compressedFileName, and UpdateException is thrown if it is absent.
	 */
	public static File getCommandFile(String compressedFileName) {
		String commandFileName = SystemProfile.getProfileSetting(stringTable[18]);

		if (commandFileName == null) {
			commandFileName = stringTable[31];
		}

		File commandFile = FileUtils.getFixedPath(
				FileUtils.getFixedPath(getDownloadingDirectory(compressedFileName)).getAbsolutePath(),
				commandFileName);
		if (!commandFile.exists()) {
			throw new UpdateException(stringTable[1] + commandFile.getAbsolutePath());
		}
		return commandFile;
	}

	/**
	 * Plain concatenation with no normalisation; for example, a root of "/opt/dl" and "pkg" give
	 * "/opt/dl/pkg".
	 */
	public static String getDownloadingDirectory(String folderName) {
		return downloadRootDirectory + "/" + folderName;
	}

	public static String getInstallerExecutionDirectory(String installerFileName) {
		return FileUtils.getForwardSlashAbsoluteFolderPath(UPDATE_INSTALLER_DIRECTORY, installerFileName);
	}

	/**
	 * backupDir is assigned only if resolveFixedFile returns, so inside the catch it is still null
	 * and the message gets an empty suffix.
	 */
	private static File getDefaultUpdateBackupDirectory() {
		File backupDir = null;

		try {
			backupDir = resolveFixedFile(stringTable[17], stringTable[41]);
		} catch (Exception ex) {
			throw new UpdateException(
					stringTable[37] + (backupDir == null ? "" : backupDir.getAbsolutePath()));
		}

		return backupDir;
	}

	/**
	 * Returns true only when the address, id and password settings are all present and non-blank
	 * after trimming; new String() equals "", so whitespace-only values count as missing.
	 */
	private static boolean isDialVpn() {
		String ip = SystemProfile.getProfileSetting(stringTable[15]);
		String id = SystemProfile.getProfileSetting(stringTable[16]);
		String password = SystemProfile.getProfileSetting(stringTable[55]);

		if (ip == null || ip.trim().equals(new String()) || id == null) {
			return false;
		} else {
			if (id.trim().equals(new String()) || password == null) {
				return false;
			} else {
				if (password.trim().equals(new String())) {
					return false;
				} else {
					return true;
				}
			}
		}
	}

	/**
	 * The result has the same length as the profile array; each base directory is trimmed before
	 * it is normalised.
	 */
	private static String[] resolveBaseDirectories() {
		UserProfile[] profiles = SystemProfile.getUserProfiles();
		String[] baseDirectories = new String[profiles.length];

		for (int i = 0; i < profiles.length; i++) {
			baseDirectories[i] = FileUtils
					.getForwardSlashAbsoluteFolderPath(profiles[i].getMessageSpecManager().getBaseDirectory().trim());
		}

		return baseDirectories;
	}

	private static File getDefaultUpdateBackupFile() {
		return resolveFixedFile(stringTable[32], stringTable[51]);
	}

	private static File getFallbackUpdateBackupDirectory() {
		return resolveFixedFile(stringTable[20], stringTable[9]);
	}

	private static File getFallbackUpdateBackupFile() {
		return resolveFixedFile(stringTable[57], stringTable[49]);
	}

	/**
	 * Each resolver below pairs a profile key with its default from the string table; the
	 * absolute-path variants go through resolveFixedFile, and the others go through
	 * resolveForwardSlashPath.
	 */
	private static String resolveDownloadingQueueDirectory() {
		return resolveAbsolutePath(stringTable[24], stringTable[34]);
	}

	private static String resolveDownloadingQueueFile() {
		return resolveAbsolutePath(stringTable[48], stringTable[56]);
	}

	private static String resolveUpdatingQueueFile() {
		return resolveAbsolutePath(stringTable[26], stringTable[52]);
	}

	private static String resolveWaitingQueueFile() {
		return resolveAbsolutePath(stringTable[21], stringTable[23]);
	}

	private static String resolveUpdateSummaryFile() {
		return resolveAbsolutePath(stringTable[54], stringTable[19]);
	}

	private static String resolveUpdateInstallerDirectory() {
		return resolveAbsolutePath(stringTable[2], stringTable[13]);
	}

	private static String resolveUpdatingQueueDirectory() {
		return resolveAbsolutePath(stringTable[29], stringTable[36]);
	}

	private static String resolveUpdatingDirectory() {
		return resolveForwardSlashPath(stringTable[44], stringTable[38]);
	}

	private static String resolveWaitingQueueDirectory() {
		return resolveForwardSlashPath(stringTable[14], stringTable[6]);
	}

	/**
	 * Passes a null default, so the result is null when the profile has no such setting.
	 */
	private static String resolveOnlineInstallationDirectory() {
		return (resolveForwardSlashPath(stringTable[40], null));
	}

	private static String resolveHmsExePath() {
		return resolveForwardSlashPath(stringTable[45], stringTable[53]);
	}

	private static String resolveDownloadRootDirectory() {
		return resolveForwardSlashPath(stringTable[50], stringTable[4]);
	}

	private static String resolveAbsolutePath(String systemProfileKeyName, String defaultFileName) {
		return resolveFixedFile(systemProfileKeyName, defaultFileName).getAbsolutePath();
	}

	/**
	 * Only a null setting falls back to the default; an empty-string setting is kept and passed to
	 * FileUtils as it is.
	 */
	private static File resolveFixedFile(String systemProfileKeyName, String defaultFileName) {
		String fileName = SystemProfile.getProfileSetting(systemProfileKeyName);
		fileName = fileName == null ? defaultFileName : fileName;
		return FileUtils.getFixedPath(fileName);
	}

	/**
	 * A configured value always wins. The result is null only when the setting is missing and the
	 * default is null.
	 */
	private static String resolveForwardSlashPath(String systemProfileKeyName, String defaultFileName) {
		String fileName = SystemProfile.getProfileSetting(systemProfileKeyName);

		if (fileName != null) {
			return FileUtils.getForwardSlashAbsoluteFolderPath(fileName);
		} else {
			return defaultFileName == null ? null : FileUtils.getForwardSlashAbsoluteFolderPath(defaultFileName);
		}
	}

	/**
	 * "." resolves against the process working directory, so the result depends on where the JVM
	 * was started.
	 */
	private static String resolveInstallationDirectory() {
		return FileUtils.getForwardSlashAbsoluteFolderPath(".");
	}

	private static String resolveWindowsCommonDesktopDirectory() {
		return resolveShellFolder(stringTable[43]);
	}

	private static String resolveWindowsDesktopDirectory() {
		return resolveShellFolder(stringTable[27]);
	}

	private static String resolveWindowsCommonProgramsMenu() {
		return resolveShellFolder(stringTable[22]);
	}

	private static String resolveWindowsProgramsMenu() {
		return resolveShellFolder(stringTable[8]);
	}

	private static String resolveWindowsMyDocumentDirectory() {
		return resolveShellFolder(stringTable[25]);
	}

	private static String resolveWindowsProgramFilesDirectory() {
		return resolveShellFolder(stringTable[35]);
	}

	/**
	 * Catching Throwable also absorbs Errors such as UnsatisfiedLinkError from the native call,
	 * which leaves the folder null rather than failing class loading.
	 */
	private static String resolveShellFolder(String shellFolderName) {
		String shellFolder = null;

		try {
			if (windowsOs) {
				shellFolder = FileUtils.getForwardSlashAbsoluteFolderPath(JShellLinkZalnoRen.getDirectory(shellFolderName));
			}
		} catch (Throwable t) {
			// do nothing
		}

		return shellFolder;
	}

	/**
	 * Derived from the per-user programs menu plus startupSuffix; on a non-Windows OS this stays
	 * null.
	 */
	private static String resolveWindowsStartupFolder() {
		String windowsStartupFolder = null;

		try {
			if (windowsOs) {
				windowsStartupFolder = resolveWindowsProgramsMenu() + startupSuffix;
			}
		} catch (Throwable t) {
			// do nothing
		}

		return windowsStartupFolder;
	}

	/**
	 * Same as the per-user startup folder, but built from the common programs menu and its own
	 * table suffix.
	 */
	private static String resolveWindowsCommonStartupFolder() {
		String windowsCommonStartupFolder = null;

		try {
			if (windowsOs) {
				windowsCommonStartupFolder = resolveWindowsCommonProgramsMenu() + stringTable[30];
			}
		} catch (Throwable t) {
			// do nothing
		}

		return windowsCommonStartupFolder;
	}

	/**
	 * ModuleDescriptor.Version compares dotted components numerically, so "10" against "6.1" gives
	 * true because 10 > 6, and "6.0" against "6.1" gives false. A malformed version string makes
	 * parse throw IllegalArgumentException.
	 */
	private static boolean isWindowsVersionAtLeast(String requiredVersionString) {
		boolean isWindowsVersionAtLeast = false;

		if (windowsOs) {
			String wantedVersion = getOsVersion();
			isWindowsVersionAtLeast = ModuleDescriptor.Version.parse(wantedVersion).compareTo(ModuleDescriptor.Version.parse(requiredVersionString)) >= 0 ? true : false;
		}

		return isWindowsVersionAtLeast;
	}
}
