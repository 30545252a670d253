package nz.co.aldazo.hms2.install4j.installation;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;
import nz.co.aldazo.hms2.install4j.handlers.LoginDetails;

public class ExecuteCommandAction extends AbstractInstallAction {

	private static final String[] STRINGS;

	// Decodes the encoded string table.
	static {
		String[] decoded = new String[17];
		int index = 0;
		String encoded = "";
		int encodedLength = ""
				.length();
		char chunkLength = '\u000b';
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
									chunkLength = '\n';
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
								key = 107;
								break;
							case 1:
								key = 34;
								break;
							case 2:
								key = 37;
								break;
							case 3:
								key = 92;
								break;
							case 4:
								key = 100;
								break;
							case 5:
								key = 36;
								break;
							default:
								key = 81;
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
		InstallUtil.logUpdate(STRINGS[9] + this.getClass().getName());

		try {
			LoginDetails ld = readLoginDetails(ic);
			String[] command = buildCommand(ic, ld);
			try {
				if (command != null) runCommand(command);
			} catch (Exception e) {
				throw e;
			}
		} catch (Exception e) {
			reportError(ic, e);
			InstallUtil.logUpdate(STRINGS[15] + this.getClass().getName());
			return false;
		}

		InstallUtil.logUpdate(STRINGS[1] + this.getClass().getName());
		return true;
	}

	private LoginDetails readLoginDetails(InstallerContext ic) {
		String userName = (String) ic.getVariable(STRINGS[10]);
		String password = (String) ic.getVariable(STRINGS[4]);
		return new LoginDetails(userName, password);
	}

	private void runCommand(String[] cmd) throws IOException {
		Runtime rt = Runtime.getRuntime();
		rt.exec(cmd, null, null);
	}

	private String[] buildCommand(InstallerContext ic, LoginDetails ld) throws FileNotFoundException {
		try {
			if (Util.isWindows()) return buildWindowsCommand(ic, ld);
		} catch (FileNotFoundException e) {
			throw e;
		}
		try {
			if (Util.isMacOS()) return buildMacCommand(ic, ld);
		} catch (FileNotFoundException e) {
			throw e;
		}

		return null;
	}

	private String[] buildWindowsCommand(InstallerContext ic, LoginDetails ld) throws FileNotFoundException {
		String dir = ic.getInstallationDirectory().getAbsolutePath();
		String fileName = findExecutable(ic, dir, STRINGS[14]);

		String[] cmd = new String[] { fileName,
									  STRINGS[16], ld.getUsername(),
									  STRINGS[6], ld.getPassword()
		};

		return cmd;
	}

	private String[] buildMacCommand(InstallerContext ic, LoginDetails ld) throws FileNotFoundException {
		String dir = ic.getInstallationDirectory().getAbsolutePath();
		String fileName = findExecutable(ic, dir, STRINGS[2]);

         String[] cmd =	new String[] { STRINGS[13], STRINGS[7],
					                   fileName,
					                   STRINGS[11], 
					                   STRINGS[8], 
					                   ld.getUsername(), 
					                   STRINGS[0], 
					                   ld.getPassword()  
	     };

	     return cmd;
	}

	private String findExecutable(InstallerContext ic, String dir, String subPath) throws FileNotFoundException {
		String osPath = ic.getCompilerVariable(STRINGS[12]);
		File executable = FileUtils.getFixedPath(dir, osPath + subPath);
		if (executable.exists()) return executable.getAbsolutePath();
		throw new FileNotFoundException(STRINGS[5] + executable.getAbsolutePath() + "");
	}

	private void reportError(InstallerContext ic, Exception e) {
		try {
		   InstallUtil.displayErrorMessage(InstallUtil.isUnattended(ic), new String[] {STRINGS[3], e.getMessage()});
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}
}
