package nz.co.aldazo.hms2.install4j.installation;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.windows.SpecialFolder;
import com.install4j.api.windows.WinFileSystem;

import java.io.File;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;

public class DeleteRedundantFilesAction extends AbstractInstallAction {

	private static final String[] STRINGS;

	// Decodes the encoded string table.
	static {
		String[] decoded = new String[39];
		int index = 0;
		String encoded = "";
		int encodedLength = ""
				.length();
		char chunkLength = '\u0006';
		int offset = -1;
		outer: while (true) {
			offset++;
			String chunk = encoded.substring(offset, offset + chunkLength);
			int pass = -1;
			while (true) {
				int currentPass = pass;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int position = 0;
				int limit = charCount;
				char[] buffer = chars;
				int ready;
				if (charCount <= 1) {
					ready = 0;
				} else {
					ready = 1;
				}
				while (true) {
					if (ready != 0) {
						if ((limit = limit) <= position) {
							String value = new String(buffer).intern();
							int limitCopy = limit;
							switch (currentPass) {
								case 0:
									decoded[index++] = value;
									if ((offset += chunkLength) < encodedLength) {
										chunkLength = encoded.charAt(offset);
										break;
									}
									STRINGS = decoded;
									break outer;
								default:
									decoded[index++] = value;
									if ((offset += chunkLength) < encodedLength) {
										chunkLength = encoded.charAt(offset);
										continue outer;
									}
									encoded = "";
									encodedLength = "".length();
									chunkLength = '\b';
									offset = -1;
									break;
							}
							offset++;
							chunk = encoded.substring(offset, offset + chunkLength);
							pass = 0;
							break;
						}
						ready = 0;
						continue;
					}
					char[] target = buffer;
					int cursor = position;
					while (true) {
						char original = target[cursor];
						int key;
						switch (position % 7) {
							case 0:
								key = 124;
								break;
							case 1:
								key = 92;
								break;
							case 2:
								key = 101;
								break;
							case 3:
								key = 48;
								break;
							case 4:
								key = 40;
								break;
							case 5:
								key = 23;
								break;
							default:
								key = 63;
								break;
						}
						target[cursor] = (char) (original ^ key);
						position++;
						if ((limit = limit) != 0) {
							ready = 1;
							break;
						}
						target = buffer;
						cursor = limit;
					}
				}
			}
		}
	}

	@Override
	public boolean install(InstallerContext ic) {
		InstallUtil.logUpdate(STRINGS[27] + this.getClass().getName());

		cleanInstallationDirectory(ic);

		cleanVariableDirectories(ic);

		if (Util.isWindows()) {
			deleteLegacyFiles(ic);
			InstallUtil.logUpdate(STRINGS[2] + this.getClass().getName());						
			return true;
		} else {
			InstallUtil.logUpdate(STRINGS[3] + this.getClass().getName());			
		    return false;
		}
	}

	private void deleteLegacyFiles(InstallerContext ic) {

		deleteUserDesktopFiles();
		deleteUserProgramFiles();
		deleteCommonProgramFiles();
		deleteCommonFilesDirectory();
		deleteCommonDesktopFiles();

		String dirDefault = (String) ic.getVariable(STRINGS[21]);
		if (dirDefault != null && FileUtils.getFixedPath(dirDefault).exists()) {
			deleteKnownFiles(dirDefault);
			deleteSecondaryFiles(ic); 
			deleteTertiaryFiles(ic); 
		}
	}

	private void deleteKnownFiles(String installPath) {
		deleteFilesIn(installPath, STRINGS[14],
									STRINGS[22],
									STRINGS[36],
									STRINGS[17],
									STRINGS[1],
									STRINGS[13],
									STRINGS[26]);
	}

	private void deleteSecondaryFiles(InstallerContext ic) {
		deleteFilesIn((String) ic.getVariable(STRINGS[7]), STRINGS[32], STRINGS[9], STRINGS[30]);
	}

	private void deleteTertiaryFiles(InstallerContext ic) {
		deleteFilesIn((String) ic.getVariable(STRINGS[16]), STRINGS[24], STRINGS[8], STRINGS[18], STRINGS[15]);
	}

	private void deleteUserDesktopFiles() {
		deleteEntriesIn(WinFileSystem.getSpecialFolder(SpecialFolder.DESKTOP, false));
	}

	private void deleteCommonDesktopFiles() {
		deleteEntriesIn(WinFileSystem.getSpecialFolder(SpecialFolder.DESKTOP, true));
	}

	private void deleteUserProgramFiles() {
		File userPrograms = WinFileSystem.getSpecialFolder(SpecialFolder.PROGRAMS, false);
		if (userPrograms != null) {
			deleteRecursively(userPrograms, STRINGS[12]);
		}
	}

	private void deleteCommonProgramFiles() {
		File commonPrograms = WinFileSystem.getSpecialFolder(SpecialFolder.PROGRAMS, true);
		if (commonPrograms != null) {
			deleteRecursively(commonPrograms, STRINGS[5]);
			deleteRecursively(commonPrograms, STRINGS[34]);
		}
	}

	private void deleteCommonFilesDirectory() {
		File commonFiles = WinFileSystem.getCommonFilesDirectory();
		if (commonFiles != null) {
			deleteFileAt(commonFiles, STRINGS[4]);
		}
	}

	private void cleanVariableDirectories(InstallerContext ic) {
		String dirPublic = (String) ic.getVariable(STRINGS[11]);
		File defaultDir = FileUtils.getFixedPath(dirPublic, STRINGS[19]);
		if (defaultDir.exists()) {
			cleanDirectoryContents(defaultDir, STRINGS[33]);
			cleanDirectoryContents(defaultDir, STRINGS[29]);
			cleanDirectoryContents(defaultDir, STRINGS[25]);
			cleanDirectoryContents(defaultDir, STRINGS[0]);
			cleanDirectoryContents(defaultDir, STRINGS[20]);
			cleanDirectoryContents(defaultDir, STRINGS[31]);
			cleanDirectoryContents(defaultDir, STRINGS[37]);
		}
	}

	private void cleanInstallationDirectory(InstallerContext ic) {
		File installDir = ic.getInstallationDirectory();
		if (installDir.exists()) {
			File absDir = installDir.getAbsoluteFile();
			cleanSubdirectory(absDir, STRINGS[23]);
			cleanSubdirectory(absDir, STRINGS[6]);
			cleanSubdirectory(absDir, STRINGS[38]);
			forceDeletePath(absDir, STRINGS[28]);
		}
	}

	private void deleteEntriesIn(File parent) {
		if (parent != null) {
			deleteFileAt(parent, STRINGS[10]);
			deleteFileAt(parent, STRINGS[35]);
		}
	}

	private void cleanSubdirectory(File base, String subdirName) {
		String path = FileUtils.getFixedPath(base, subdirName).getAbsolutePath();
		InstallUtil.cleanDirectory(path, true);
	}

	private void forceDeletePath(File base, String childName) {
		File target = FileUtils.getFixedPath(base, childName);
		try {
			if (target.exists()) {
				org.apache.commons.io.FileUtils.forceDelete(target);
			}
		} catch (Exception e) {
		}
	}

	private void deleteRecursively(File base, String childName) {
		File target = FileUtils.getFixedPath(base, childName);
		if (target.exists()) delete(target);
	}

	private void cleanDirectoryContents(File base, String child) {
		File target = FileUtils.getFixedPath(base, child);
		try {
			if (target.exists()) org.apache.commons.io.FileUtils.cleanDirectory(target);
		} catch (Exception e) {
		}
	}

	private void deleteFilesIn(String base, String... children) {
		for (String name : children) {
			deleteNamedFile(base, name);
		}
	}

	private void deleteNamedFile(String dirPath, String childName) {
		deleteFileAt(new File(dirPath), childName);
	}

	private void deleteFileAt(File base, String childName) {
		File target = FileUtils.getFixedPath(base, childName);
		if (target.exists()) target.delete();
	}

	protected void delete(File target) {
		if (!target.exists()) return;

		if (target.isFile()) {
			target.delete();
			return;
		}

		File[] children = target.listFiles();
		if (children != null && children.length != 0) {
			for (File child : children) {
				delete(child);
			}
		}

		target.delete();
	}
}
