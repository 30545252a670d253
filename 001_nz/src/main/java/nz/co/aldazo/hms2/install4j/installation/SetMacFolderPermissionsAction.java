package nz.co.aldazo.hms2.install4j.installation;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import nz.co.aldazo.hms2.commandline.ApacheCommandLineRunner;
import nz.co.aldazo.hms2.commandline.CommandLineRunner;
import nz.co.aldazo.hms2.exception.CommandLineException;
import nz.co.aldazo.hms2.install4j.handlers.DelayHandler;
import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;

/**
 * Applies permissions to installation folders and subfolders on the Mac.
 */
public class SetMacFolderPermissionsAction extends AbstractInstallAction {

	private static final String[] STRINGS;

	// decodes the string table used by this action
	static {
		String[] decoded = new String[45];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u000e';
		int index = -1;
		outer: while (true) {
			index++;
			String chunk = encoded.substring(index, index + chunkLength);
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
						if (limit <= position) {
							String value = new String(buffer).intern();
							switch (currentPass) {
								case 0:
									decoded[count++] = value;
									if ((index += chunkLength) < encodedLength) {
										chunkLength = encoded.charAt(index);
										break;
									}
									break outer;
								default:
									decoded[count++] = value;
									if ((index += chunkLength) < encodedLength) {
										chunkLength = encoded.charAt(index);
										continue outer;
									}
									encoded = "";
									encodedLength = "".length();
									chunkLength = '\u0003';
									index = -1;
									break;
							}
							index++;
							chunk = encoded.substring(index, index + chunkLength);
							pass = 0;
							break;
						}
						ready = 0;
						continue;
					}
					char[] target = buffer;
					int targetIndex = position;
					while (true) {
						char current = target[targetIndex];
						int key;
						switch (position % 7) {
							case 0:
								key = 109;
								break;
							case 1:
								key = 83;
								break;
							case 2:
								key = 52;
								break;
							case 3:
								key = 111;
								break;
							case 4:
								key = 2;
								break;
							case 5:
								key = 17;
								break;
							default:
								key = 4;
								break;
						}
						target[targetIndex] = (char) (current ^ key);
						position++;
						if (limit != 0) {
							ready = 1;
							break;
						}
						target = buffer;
						targetIndex = limit;
					}
				}
			}
		}
		STRINGS = decoded;
	}

	@Override
	public boolean install(InstallerContext context) {

		InstallUtil.logUpdate(STRINGS[22] + getClass().getName()); 
		boolean isMac = MacVersion.isMac;
		
		String mainDir = (String) context.getVariable(STRINGS[29]);
		String secondaryDir = (String) context.getVariable(STRINGS[26]);
		String initialDir = (String) context.getVariable(STRINGS[35]);
		String compilerDir = context.getCompilerVariable(STRINGS[19]);
		
		try {
			if (checkDirectoryExists(initialDir)) {
				applyPermissionWithOption(initialDir, STRINGS[14]);
			}
		}
		catch (CommandLineException e1) {
			throw e1;
		}
		
		try {
			if (checkDirectoryExists(mainDir)) {
				applyPermissionWithOption(mainDir, STRINGS[21]);
				applyPermission(mainDir, STRINGS[36]);
			}
		}
		catch (CommandLineException e) {
			throw e;
		}
		
		try {
			if (checkDirectoryExists(secondaryDir)) {
				applyPermissionWithOption(secondaryDir, STRINGS[3]);
				applyPermission(secondaryDir, STRINGS[43]);
			}
		}
		catch (CommandLineException e) {
			throw e;
		}
		
		String directory = resolvePath(mainDir, STRINGS[2]);
		try {
			if (checkPathExists(directory)) {
				applySecondaryPermission(directory, STRINGS[44]);
			}
		}
		catch (CommandLineException e) {
			throw e;
		}

		directory = resolvePath(mainDir, STRINGS[17]);
		try {
			if (checkPathExists(directory)) {
				applyPermissionWithOption(directory, STRINGS[4]);
			}
		}
		catch (CommandLineException e) {
			throw e;
		}		
		directory = resolvePath(secondaryDir, STRINGS[39]);
		try {
			if (checkPathExists(directory)) {
				applyPermissionWithOption(directory, STRINGS[11]);
			}
		}
		catch (CommandLineException e) {
			throw e;
		}			
				
		try {
			InstallUtil.logUpdate(STRINGS[23] + compilerDir);
			if (checkDirectoryExists(compilerDir)) {
				String compilerSubPath = resolvePath(compilerDir,
						 context.getCompilerVariable(STRINGS[12]));
				applyPermissionWithOption(compilerSubPath, STRINGS[40]);
				applyPermission(compilerDir, STRINGS[43]);
			}
		}
		catch (CommandLineException e) {
			throw e;
		}
		
		try {
			InstallUtil.logUpdate(STRINGS[33] + getClass().getName()); 
			if (isMac) {
				DelayHandler.delayFlag = !DelayHandler.delayFlag;
			}
			return true;
		}
		catch (CommandLineException e) {
			throw e;
		}

	}
	

	private boolean checkDirectoryExists(String checkDir) {
    	Path path = Paths.get(checkDir);  
    	try {
			if (path.toFile().exists())
				return true;
    	}
		catch (CommandLineException e) {
			throw e;
		}
    	InstallUtil.logUpdateError(STRINGS[9] + checkDir + STRINGS[28]);
		return false;
	}

	private boolean checkPathExists(String checkPath) {
    	Path path = Paths.get(checkPath);  
    	try {
			if (path.toFile().exists())
				return true;
    	}
		catch (CommandLineException e) {
			throw e;
		}
    	InstallUtil.logUpdateError(STRINGS[24] + checkPath + STRINGS[38]);
		return false;
	}


	private void applyPermissionWithOption(String dirName, String value) {
		InstallUtil.logUpdate(STRINGS[7] + dirName + STRINGS[13] + value + STRINGS[25]);
		int result = 0;
		String command = STRINGS[16];
		CommandLineRunner runner = new ApacheCommandLineRunner();
		try {
			result = runner.runSystemCommand(command, new String[] { STRINGS[10], value, dirName });

		}

		catch (CommandLineException e) {

			try {
				InstallUtil.logUpdateError(STRINGS[15] + e.getMessage() + STRINGS[30]
						+ e.getCause().getMessage());
			}
			// catching in case the error is unknown
			catch (Exception e2) {
   
				InstallUtil.logUpdateError(STRINGS[6]
						+ e2.getMessage() + STRINGS[30] + e2.getCause().getMessage());
			}
			
		}
		// any other case
		try {
			if (result != 0) {
				InstallUtil.logUpdateError(STRINGS[8] + result);
			}

		}
		catch (CommandLineException e1) {
			throw e1;
		}
		}

	private void applyPermission(String dirName, String value) {
		InstallUtil.logUpdate(STRINGS[42] + dirName + STRINGS[13] + value + STRINGS[25]);
		int result = 0;
		String command = STRINGS[16];
		CommandLineRunner runner = new ApacheCommandLineRunner();
		try {
			result = runner.runSystemCommand(command, new String[] { value, dirName });

		}

		catch (CommandLineException e) {

			try {
				InstallUtil.logUpdateError(STRINGS[1] + e.getMessage() + STRINGS[30]
						+ e.getCause().getMessage());
			}
			// catching in case the error is unknown
			catch (Exception e2) {
   
				InstallUtil.logUpdateError(STRINGS[41]
						+ e2.getMessage() + STRINGS[30] + e2.getCause().getMessage());
			}
			
		}
		// any other case
		try {
			if (result != 0) {
				InstallUtil.logUpdateError(STRINGS[32] + result);
			}

		}
		catch (CommandLineException e1) {
			throw e1;
		}
	}	
	
	
	private void applySecondaryPermission(String dirName, String value) {
		InstallUtil.logUpdate(STRINGS[31] + dirName + STRINGS[37] + value + STRINGS[27]);
		int result = 0;
		String command = STRINGS[18];
		CommandLineRunner runner = new ApacheCommandLineRunner();
		try {
			result = runner.runSystemCommand(command, new String[] { value, dirName });

		}

		catch (CommandLineException e) {

			try {
				InstallUtil.logUpdateError(STRINGS[34] + e.getMessage() + STRINGS[0]
						+ e.getCause().getMessage());
			}
			// catching in case the error is unknown
			catch (Exception e2) {
   
				InstallUtil.logUpdateError(STRINGS[5]
						+ e2.getMessage() + STRINGS[30] + e2.getCause().getMessage());
			}
			
		}
		// any other case
		try {
			if (result != 0) {
				InstallUtil.logUpdateError(STRINGS[20] + result);
			}

		}
		catch (CommandLineException e1) {
			throw e1;
		}
	}		
	
	
	private String resolvePath(String path1, String path2) {
    	return path1 +  File.separator + path2;
	}
}
