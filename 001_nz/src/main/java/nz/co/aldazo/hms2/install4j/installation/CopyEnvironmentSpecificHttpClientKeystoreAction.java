package nz.co.aldazo.hms2.install4j.installation;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;

/**
 * Replace default keystore with environment-specific version.
 */
public class CopyEnvironmentSpecificHttpClientKeystoreAction extends AbstractInstallAction {

	private static final String[] STRINGS;

	// decodes the string table from two length-prefixed chunk lists
	static {
		String[] strings = new String[27];
		int count = decodeInto(strings, 0, "", '\u001e');
		decodeInto(strings, count, "", '\u0017');
		STRINGS = strings;
	}

	/**
	 * Splits the data into chunks, each introduced by its length character, and stores every chunk decoded.
	 */
	private static int decodeInto(String[] strings, int count, String data, int firstLength) {
		int length = data.length();
		int chunkLength = firstLength;
		int offset = -1;
		while (true) {
			offset++;
			strings[count++] = decode(data.substring(offset, offset + chunkLength));
			offset += chunkLength;
			if (offset >= length) {
				return count;
			}
			chunkLength = data.charAt(offset);
		}
	}

	private static String decode(String chunk) {
		char[] chars = chunk.toCharArray();
		int index = 0;
		do {
			int key;
			switch (index % 7) {
				case 0:
					key = 65;
					break;
				case 1:
					key = 32;
					break;
				case 2:
					key = 48;
					break;
				case 3:
					key = 40;
					break;
				case 4:
					key = 75;
					break;
				case 5:
					key = 57;
					break;
				default:
					key = 20;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

	@Override
	public boolean install(InstallerContext context) {

		InstallUtil.logUpdate(STRINGS[4] + this.getClass().getName());

		// log some installer variables
		InstallUtil.logUpdate(STRINGS[15] + context.getVariable(STRINGS[5]));
		context.getVariableNames();
		String installationDir = (String)context.getVariable(STRINGS[14]);
		InstallUtil.logUpdate(STRINGS[12] + installationDir);
		InstallUtil.logUpdate(STRINGS[13] + context.getVariable(STRINGS[9]));

		Path nvhub2ContentsPath = Paths.get(installationDir, STRINGS[8], STRINGS[17]);
		logDirectoryListing(nvhub2ContentsPath);

		Path genericKeystorePath = Paths.get(nvhub2ContentsPath.toString(), STRINGS[1]);
		Path defaultKeystorePath = Paths.get(nvhub2ContentsPath.toString(), STRINGS[3]);
		Path uatKeystorePath = Paths.get(nvhub2ContentsPath.toString(), STRINGS[10]);

		try {
			Files.deleteIfExists(genericKeystorePath);
		} catch (IOException e) {
			InstallUtil.logUpdateError(STRINGS[23], e);
		}

		// when MacVersion.flowFlag is set, the UAT case continues into the next one and an error is logged
		boolean copiedKeystore = false;
		switch (InstallUtil.getInstallationMode()) {
			case UAT_NZ:
			case UAT_AU:
				copiedKeystore = copyKeystore(uatKeystorePath, defaultKeystorePath);
				if (!MacVersion.flowFlag) {
					break;
				}
			case PROD:
			case QA:
			case DEV:
				copiedKeystore = copyKeystore(defaultKeystorePath, uatKeystorePath);
				if (MacVersion.flowFlag) {
					InstallUtil.logUpdateError(STRINGS[7]);
				}
				break;
			default:
				InstallUtil.logUpdateError(STRINGS[7]);
		}

		InstallUtil.logUpdate(STRINGS[2] + this.getClass().getName());

		return copiedKeystore;
	}


	/**
	 * If the source keystore exists, copy it next to itself under the installed keystore name, then delete the source and
	 * target files. Returns whether the copied keystore exists; if the source is missing an error is logged and false is returned.
	 */
	private boolean copyKeystore(Path sourceKeystore, Path targetKeystore) {
		boolean copiedKeystore = false;
		if (sourceKeystore.toFile().exists()) {
			InstallUtil.logUpdate(STRINGS[19] + sourceKeystore.getFileName() + STRINGS[20]);
			try {
				copiedKeystore = Files.copy(sourceKeystore, Paths.get(sourceKeystore.getParent().toString(), STRINGS[6])).toFile().exists();
			} catch(IOException ex) {
				InstallUtil.logUpdateError(STRINGS[26] + sourceKeystore + STRINGS[25], ex);
			}

			deleteKeystoreFiles(sourceKeystore, targetKeystore);
			if (!MacVersion.flowFlag) {
				return copiedKeystore;
			}
		}

		InstallUtil.logUpdateError(STRINGS[18] + sourceKeystore + STRINGS[21]);

		return copiedKeystore;
	}


	/**
	 * Deletes the source and target keystore files.
	 */
	private boolean deleteKeystoreFiles(Path sourceKeystore, Path targetKeystore) {
		boolean deletedFiles;
		try {
			InstallUtil.logUpdate(STRINGS[16]);
			Files.deleteIfExists(sourceKeystore);
			Files.deleteIfExists(targetKeystore);
			deletedFiles = true;
		} catch (IOException e) {
			InstallUtil.logUpdateError(STRINGS[24], e);
			deletedFiles = false;
		}

		return deletedFiles;
	}

	/**
	 * Lists the files in the given directory
	 */
	private void logDirectoryListing(Path dir) {
		Stream<Path> files = null;
		try {
			if (dir.toFile().exists()) {
				StringBuilder sb = new StringBuilder();
				files = Files.list(dir);
				files.forEach( (t) -> { sb.append(t); sb.append(""); } );
				sb.append("\n");
				InstallUtil.logUpdate(STRINGS[22] + sb.toString());
			} else {
				InstallUtil.logUpdate(STRINGS[0]);
			}
		}
		catch(IOException ex) {InstallUtil.logUpdateError(STRINGS[11], ex);}
		finally {
			if (files != null) {
				files.close();
			}
		}
	}

}
