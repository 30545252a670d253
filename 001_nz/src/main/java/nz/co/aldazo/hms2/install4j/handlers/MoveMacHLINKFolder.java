/*
 * Checks whether an install path names a top-level directory and, if so, copies that folder's
 * whole tree into a second path read from the installer context. The install path comes from one
 * installer variable, with a fallback to another when it is blank. requireMove and move share the
 * same root test; move then hands off to moveFolder, which validates both paths, creates the
 * destination, copies through copyTree and copyFile, and reports the outcome through InstallUtil
 * logging and dialogs. The static initializer builds the message table before any instance runs.
 */
package nz.co.aldazo.hms2.install4j.handlers;

import com.install4j.api.context.InstallerContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import net.zalnoren.common.lang.StringUtils;

public class MoveMacHLINKFolder {
	private InstallerContext installerContext;

	public MoveMacHLINKFolder(InstallerContext installerContext) {
		this.installerContext = installerContext;
	}

	public boolean move() {
		String installPath = getInstallPath();
		if (!StringUtils.isBlank(installPath) && isRootDirectory(installPath)) {
			final String attemptedInstallPath = (String) installerContext.getVariable(messages[9]);
			return moveFolder(installPath, attemptedInstallPath);
		} else {
			return false;
		}
	}

	public boolean requireMove() {
		String installPath = getInstallPath();
		if (!StringUtils.isBlank(installPath) && isRootDirectory(installPath)) {
			return true;
		} else {
			return false;
		}
	}

	private String getInstallPath() {
		String installPath = (String) installerContext.getVariable(messages[0]);
		if (StringUtils.isBlank(installPath)) {
			installPath = (String) installerContext.getVariable(messages[10]);
		}
		return installPath;
	}

	/**
	 * Returns false without touching disk when the destination is blank, equals the trimmed
	 * source, or the source is not an existing directory. It returns true only after the whole
	 * tree is copied, and the source stays in place.
	 */
	boolean moveFolder(String srcPath, String destPath) {
		if (StringUtils.isBlank(destPath)) {
			return false;
		}
		final String disk = removeTrailingSeparator(srcPath.trim());
		final String toDisk = removeTrailingSeparator(destPath.trim());

		if (disk.equals(toDisk)) {
			return false;
		}

		final Path srcFolder = Paths.get(disk);
		
		if (!srcFolder.toFile().isDirectory()) {
			return false;
		}

		final Path destDir = Paths.get(toDisk);
		// Any exception from mkdirs through copyTree lands in the catch, including the
		// RuntimeException from copyFile; it is logged, shown to the user, and yields false.
		try {
			if (!destDir.toFile().exists()) {
				destDir.toFile().mkdirs();
			}

			copyTree(srcFolder, destDir);

			InstallUtil.logUpdate(messages[2] + disk + messages[1] + toDisk + "");
			InstallUtil.displayWarning(InstallUtil.isUnattended(installerContext), 
					new String[]{messages[4] + disk + messages[6]
							+ toDisk + "",
							messages[3]},
							messages[12]);
		} catch (Exception e) {
			InstallUtil.logUpdateError(messages[5] + disk + messages[6] + toDisk, e);
			InstallUtil.displayError(InstallUtil.isUnattended(installerContext),
					new String[] {
							messages[11] + disk + messages[6] + toDisk + messages[8],
							e.getMessage(), messages[7]
					});
			return false;
		}
		return true;
	}

	private void copyTree(Path srcFolder, Path destDir) throws IOException {
		// Files.walk visits a directory before its contents, so each subdirectory exists before
		// its files are copied in. The root itself resolves to destDir, which already exists and
		// is skipped.
		Files.walk(srcFolder)
		.forEach(source -> copyFile(source, destDir.resolve(srcFolder.relativize(source))));
	}

	void copyFile(Path source, Path dest) {
		try {
			// Existing destination directories are left alone, so rerunning over a copied tree
			// only replaces files.
			if (dest.toFile().isDirectory()) {
				return;
			}
			Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			// The exception is wrapped unchecked so the forEach lambda can throw it; moveFolder's
			// catch handles it.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public static boolean isRootDirectory(String path) {
		if (StringUtils.isBlank(path)) {
			return false;
		}
		if (path.endsWith("") && path.length() > 1) {
			path = path.substring(0, path.length() - 1);
		}

		// The path counts as a root only when exactly one '/' remains after the trim above.
		long count = path.chars().filter(ch -> ch == '/').count();
		return count == 1 && path.startsWith("");
	}

	private String removeTrailingSeparator(String path) {
		if (path.endsWith(File.pathSeparator) && path.length() > 1) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	private static final String[] messages;

	// Decodes the message table from length-prefixed, XOR-masked chunks.
	static {
		// Each chunk starts with a segment whose length comes from firstLengths. After each
		// segment, the next char gives the length of the one that follows; for example, a length
		// of 3 at pos 0 takes chars 0 to 2 and reads the next length at index 3.
		String[] decoded = new String[13];
		int count = 0;
		String[] chunks = {"", ""};
		char[] firstLengths = {'\u0017', '\''};
		for (int chunk = 0; chunk < chunks.length; chunk++) {
			String data = chunks[chunk];
			int length = data.length();
			char segmentLength = firstLengths[chunk];
			int pos = -1;
			while (true) {
				pos++;
				decoded[count++] = unmask(data.substring(pos, pos + segmentLength));
				if ((pos += segmentLength) >= length) {
					break;
				}
				segmentLength = data.charAt(pos);
			}
		}
		messages = decoded;
	}

	private static String unmask(String segment) {
		char[] chars = segment.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// The XOR key cycles through seven values by position, so positions 0 and 7 share a
			// key, and applying the same key again restores the character.
			chars[i] = (char) (chars[i] ^ maskAt(i));
		}
		return new String(chars).intern();
	}

	private static int maskAt(int index) {
		switch (index % 7) {
		case 0:
			return 40;
		case 1:
			return 83;
		case 2:
			return 102;
		case 3:
			return 90;
		case 4:
			return 60;
		case 5:
			return 4;
		default:
			return 24;
		}
	}
}
