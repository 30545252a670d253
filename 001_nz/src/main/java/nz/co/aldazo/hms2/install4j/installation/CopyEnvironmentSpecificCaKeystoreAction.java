/*
 * Picks one of four environment-specific CA keystore files for the current installation mode and
 * copies it to a fixed file name in the same directory. install reads a base directory from the
 * context and logs it along with the directory listing. It removes one fixed file, then passes
 * four candidate paths to copyKeystoreForInstallMode. That method picks the source for the mode,
 * and copyKeystoreFile copies it and then deletes the source and the other three candidates.
 * Strings come from a table built once when the class loads, and failures are logged rather than
 * thrown.
 */
package nz.co.aldazo.hms2.install4j.installation;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;

public class CopyEnvironmentSpecificCaKeystoreAction extends AbstractInstallAction {
	/**
	 * Filled when the class loads; every log text, variable name and file name below is read from
	 * this table by index.
	 */
	private static final String[] STRINGS = decodeStrings();

	// The string table is stored in encoded blocks: the first chunk of a block has the given length,
	// every later chunk is preceded by a char holding its length.
	private static String[] decodeStrings() {
		String[] decoded = new String[28];
		// The first block's count is where the second block starts writing; the two together must
		// yield no more than 28 entries.
		int count = decodeBlock("", '*', decoded, 0);
		decodeBlock("", '\u0013', decoded, count);
		return decoded;
	}

	/**
	 * Each chunk after the first is preceded by one char holding its length, so a chunk of length
	 * L starting at offset o is followed by a length char at o+L.
	 */
	private static int decodeBlock(String encoded, int firstLength, String[] target, int count) {
		int offset = 0;
		int chunkLength = firstLength;
		while (true) {
			target[count++] = decodeChunk(encoded.substring(offset, offset + chunkLength));
			offset += chunkLength;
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
			// XORs each char with a seven-entry key chosen by position modulo 7, so position 8
			// uses key slot 1.
			chars[position] = (char) (chars[position] ^ keyAt(position % 7));
			position++;
		} while (position < chars.length);
		return new String(chars).intern();
	}

	private static int keyAt(int slot) {
		switch (slot) {
			case 0:
				return 97;
			case 1:
				return 41;
			case 2:
				return 63;
			case 3:
				return 14;
			case 4:
				return 12;
			case 5:
				return 112;
			default:
				return 74;
		}
	}

	@Override
	public boolean install(InstallerContext inContext) {
		boolean result = false;
		InstallUtil.logUpdate(STRINGS[20] + getClass().getName());
		InstallUtil.logUpdate(STRINGS[18] + inContext.getVariable(STRINGS[17]));
		String dir = (String)inContext.getVariable(STRINGS[7]);
		InstallUtil.logUpdate(STRINGS[26] + dir);
		InstallUtil.logUpdate(STRINGS[27] + inContext.getVariable(STRINGS[10]));

		// All five keystore paths are resolved inside this subdirectory of the base directory.
		Path caDir = Paths.get(dir, STRINGS[14]);
		logDirectoryContents(caDir);
		Path cacertsSource = Paths.get(caDir.toString(), STRINGS[25]);
		Path cacertsProduction = Paths.get(caDir.toString(), STRINGS[6]);
		Path cacertsUAT = Paths.get(caDir.toString(), STRINGS[2]);
		Path cacertsUATNZ = Paths.get(caDir.toString(), STRINGS[16]);
		Path cacertsQA = Paths.get(caDir.toString(), STRINGS[11]);

		try {
			// Any file already at this path is removed before the mode-specific copy; a failure
			// here is only logged, and the copy still runs.
			Files.deleteIfExists(cacertsSource);
		} catch (IOException ex) {
			InstallUtil.logUpdateError(STRINGS[21],ex);
		}

		// The action's result is just the copy result; the earlier delete does not affect it.
		result = copyKeystoreForInstallMode(cacertsProduction, cacertsUAT, cacertsUATNZ, cacertsQA);
		InstallUtil.logUpdate(STRINGS[22] + getClass().getName());

		return result;
	}

	private boolean copyKeystoreForInstallMode(Path cacertsProduction, Path cacertsUAT, Path cacertsUATNZ, Path cacertsQA) {
		boolean result = false;
		// DEV takes the UAT file, UAT_NZ and UAT_AU both take the NZ UAT file, and PROD and QA
		// take their own. The other three are passed for deletion, and any other mode logs an
		// error and returns false without copying or deleting.
		switch (InstallUtil.getInstallationMode()) {
			case DEV:
				result = copyKeystoreFile(cacertsUAT, cacertsProduction, cacertsUATNZ, cacertsQA);
				break;
			case UAT_NZ:
			case UAT_AU:
				result = copyKeystoreFile(cacertsUATNZ, cacertsProduction, cacertsUAT, cacertsQA);
				break;
			case PROD:
				result = copyKeystoreFile(cacertsProduction, cacertsUATNZ, cacertsUAT, cacertsQA);
				break;
			case QA:
				result = copyKeystoreFile(cacertsQA, cacertsUATNZ, cacertsUAT, cacertsProduction);
				break;
			default:
				InstallUtil.logUpdateError(STRINGS[15]);
		}
		return result;
	}

	/**
	 * The first three delete paths are read by index, so callers must pass at least three; every
	 * caller here passes exactly three.
	 */
	private boolean copyKeystoreFile(Path keystore, Path...deletes) {
		boolean result = false;
		if (keystore.toFile().exists()) {
			InstallUtil.logUpdate(STRINGS[9] + keystore.getFileName() + STRINGS[5]);
			try {
				// The target is a fixed name in the keystore's own directory, and REPLACE_EXISTING
				// overwrites any file already there.
				Path newFile = Paths.get(keystore.getParent().toString(), STRINGS[13]);
				newFile = Files.copy(keystore, newFile, StandardCopyOption.REPLACE_EXISTING);
				result = newFile.toFile().exists();
			} catch (IOException ioe) {
				InstallUtil.logUpdateError(STRINGS[4]+keystore+STRINGS[8], ioe);
			}

			// Deletion runs even when the copy failed, and it removes the chosen keystore itself
			// along with the three others.
			deleteFiles(keystore, deletes[0], deletes[1], deletes[2]);
		} else {
			// When the chosen keystore is missing, nothing is copied or deleted and false is
			// returned.
			InstallUtil.logUpdateError(STRINGS[3]+keystore+STRINGS[1]);
		}

		return result;
	}

	private boolean deleteFiles(Path... cachedCacerts) {
		boolean result = false;
		try {

			InstallUtil.logUpdate(STRINGS[12]);
			// Stops at the first IOException and leaves the later files in place; result becomes
			// true once any delete completes, so an empty list or a failure on the first file
			// gives false.
			for (Path f: cachedCacerts) {
				Files.deleteIfExists(f);

				result = true;
			}
		} catch (IOException ex) {
			InstallUtil.logUpdateError(STRINGS[24], ex);
		}

		return result;
	}

	private void logDirectoryContents(final Path dir) {
		Stream<Path> stream = null;
		try {
			if (dir.toFile().exists()) {
				final StringBuilder sb = new StringBuilder();
				// Files.list holds a directory handle open, which is why the stream is closed in
				// the finally block.
				stream = Files.list(dir);
				stream.forEach( (file) -> {
					sb.append(file);
					sb.append("");
				});
				sb.append("\n");
				InstallUtil.logUpdate(STRINGS[23]+sb.toString());
			} else {
				// A missing directory is only logged; install continues, and the copy step then
				// reports the missing keystore.
				InstallUtil.logUpdate(STRINGS[19]);
			}
		} catch (IOException ex) {
			InstallUtil.logUpdateError(STRINGS[0], ex);
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
	}
}
