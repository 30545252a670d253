/*
 * Moves one of two environment-specific WSDL files over a destination file and deletes the other,
 * in a directory built from an installer variable and entries of a string table. The installation
 * mode from InstallUtil.getInstallationMode() chooses which file is moved, if any. The static
 * initializer fills the string table once, before install can run. An IOException from any move or
 * delete skips the remaining steps, is logged, and makes install return false.
 */
package nz.co.aldazo.hms2.install4j.installation;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;

/**
 * Replace default profileLoaderWsdl with environment-specific version.
 */
public class CopyEnvironmentSpecificProfileLoaderWsdlAction extends AbstractInstallAction {

	/**
	 * Filled once by the static block; install reads it at fixed indices up to 11, so its size and
	 * order must match those indices.
	 */
	private static final String[] STRINGS;

	// decodes the string table from two length-prefixed chunk lists
	static {
		String[] strings = new String[12];
		int count = decodeInto(strings, 0, "", '$');
		decodeInto(strings, count, "", '\u0012');
		STRINGS = strings;
	}

	/**
	 * Splits the data into chunks, each introduced by its length character, and stores every chunk decoded.
	 */
	private static int decodeInto(String[] strings, int count, String data, int firstLength) {
		int length = data.length();
		// Only the first chunk's length comes from the caller; each later chunk's length is read
		// from the character just before that chunk.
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

	/**
	 * XORs each character with a key picked by its position modulo 7, then interns the result.
	 */
	private static String decode(String chunk) {
		char[] chars = chunk.toCharArray();
		int index = 0;
		do {
			int key;
			switch (index % 7) {
				case 0:
					key = 105;
					break;
				case 1:
					key = 31;
					break;
				case 2:
					key = 17;
					break;
				case 3:
					key = 85;
					break;
				case 4:
					key = 70;
					break;
				case 5:
					key = 48;
					break;
				default:
					key = 107;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

	@Override
	public boolean install(InstallerContext context) {
		InstallUtil.logUpdate(STRINGS[3] + this.getClass().getName());
		// Stays true unless a move or delete throws, so modes handled by the default branch also
		// return true.
		boolean replacedFile = true;

		String resourcesDir = (String)context.getVariable(STRINGS[0]);
		InstallUtil.logUpdate(STRINGS[5] + resourcesDir);
		InstallUtil.logUpdate(STRINGS[6] + context.getVariable(STRINGS[9]));

		Path pathToDirContainingWsdlFile = Paths.get(resourcesDir, STRINGS[7], STRINGS[11]);
		Path pathWsdlDestination = pathToDirContainingWsdlFile.resolve(STRINGS[10]);
		Path envSpecificWsdlFileForDev = pathToDirContainingWsdlFile.resolve(STRINGS[2]);
		Path envSpecificWsdlFileForQa = pathToDirContainingWsdlFile.resolve(STRINGS[1]);

		// when MacVersion.flowFlag is set, each case continues into the following ones
		try {
			switch (InstallUtil.getInstallationMode()) {
				case DEV:
					// REPLACE_EXISTING lets the move overwrite an existing destination; without it
					// Files.move would throw FileAlreadyExistsException.
					Files.move(envSpecificWsdlFileForDev, pathWsdlDestination, StandardCopyOption.REPLACE_EXISTING);
					// deleteIfExists does not fail when the unused candidate is already absent.
					Files.deleteIfExists(envSpecificWsdlFileForQa);
					if (!MacVersion.flowFlag) {
						break;
					}
				case UAT_AU: //fallthru intentional
				case UAT_NZ:
					Files.move(envSpecificWsdlFileForQa, pathWsdlDestination, StandardCopyOption.REPLACE_EXISTING);
					Files.deleteIfExists(envSpecificWsdlFileForDev);
					if (!MacVersion.flowFlag) {
						break;
					}
				// PROD and QA leave the current destination file unchanged and only remove both
				// candidates.
				case PROD:
					Files.deleteIfExists(envSpecificWsdlFileForDev);
					Files.deleteIfExists(envSpecificWsdlFileForQa);
					if (!MacVersion.flowFlag) {
						break;
					}
				case QA:
					Files.deleteIfExists(envSpecificWsdlFileForDev);
					Files.deleteIfExists(envSpecificWsdlFileForQa);
					break;
				default:
					// unknown mode: all files are left in place
			}
		} catch (IOException e) {
			// Moves or deletes that finished before the failing one are not undone.
			InstallUtil.logUpdateError(STRINGS[8], e);
			replacedFile = false;
		}

		InstallUtil.logUpdate(STRINGS[4] + this.getClass().getName());
		return replacedFile;
	}

	private boolean deleteFilePair(Path normalName, Path replacementName) {
		return (normalName.toFile().delete() && replacementName.toFile().delete());
	}
}
