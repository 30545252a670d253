package nz.co.aldazo.hms2.install4j.handlers;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.PropertiesUtils;

public class OnlineProfileSettingsFileHandler {

	private String baseDir;
	private String previousDir;
	
	protected static final String ONLINE_PROFILE_PATH;
	
	public OnlineProfileSettingsFileHandler(String baseDir, String previousDir) {
		this.baseDir = baseDir;
		this.previousDir = previousDir;
	}
	
	public Properties loadPreviousProfile() throws IOException {
		Properties props = new Properties();
		if (previousDir != null) {
			try {
				File profileFile = resolveProfileFile(previousDir, strings[13]);
				if(profileFile.exists()) {
					InstallUtil.logUpdate(strings[9] + profileFile.getAbsolutePath() + "");
					PropertiesUtils.loadProfile(props, profileFile);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return props;
	}
	
	public Properties loadCurrentProfile() throws IOException {
		File profileFile = FileUtils.getFixedPath(baseDir , ONLINE_PROFILE_PATH + strings[1]);
		InstallUtil.logUpdate(strings[2] + profileFile.getAbsolutePath() + "");
		Properties props = new Properties();
		PropertiesUtils.loadProfile(props, profileFile);
		return props;
	}
	
	public void saveProfile(Properties props) throws IOException {
		File profileFile = FileUtils.getFixedPath(baseDir ,
				ONLINE_PROFILE_PATH + strings[0]);
		InstallUtil.logUpdate(strings[6] + profileFile.getAbsolutePath() + "");
		PropertiesUtils.storeProfile(props, profileFile, true, false, false);
	}

	public void copyProfileToPrevious() {
		if (previousDir != null) {
			try {
				File profileFile = resolveProfileFile(previousDir, strings[1]);
				if (profileFile.exists()) {
					FileUtils.copy(profileFile, FileUtils.getFixedPath(
							profileFile.getParentFile(), strings[8]));
				}
			} catch (IOException e) {
				System.err.println(strings[15]);
				e.printStackTrace(System.err);
				try {
					InstallUtil.loggingUpdateError(new String[]{e.getMessage()});
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public String getVersionFromHmsOnlineJarManifestFile(String dir) throws IOException {
		String manifestFile = dir + File.separator + strings[5] + File.separator
				+ strings[14] + File.separator + strings[3];

		JarFile moETB2JarFile = new JarFile(manifestFile);
		Manifest manifest = moETB2JarFile.getManifest();
		Attributes mainAttribs = manifest.getAttributes(strings[7]);
		String version = mainAttribs.getValue(strings[10]);
		return version;
	}

	private File resolveProfileFile(String installDir, String fileName) throws IOException {
		return FileUtils.getFixedPath(getProfileDirectory(installDir), fileName);
	}

	private String getProfileDirectory(String installDir) throws IOException {
		File installDirFile = resolveFile(strings[12], FileUtils.getFixedPath(installDir)
				.getParentFile());
		return installDirFile.getCanonicalPath() + File.separator
				+ ONLINE_PROFILE_PATH;
	}

	private File resolveFile(String path, File base) {
		return base == null ? FileUtils.getFixedPath(path) : FileUtils
				.getFixedPath(base, path);
	}

	private static final String[] strings;

	// Decodes the string table from length-prefixed, XOR-masked chunks.
	static {
		String[] decoded = new String[16];
		int count = 0;
		String[] chunks = {"", ""};
		char[] firstLengths = {'\u000e', '\u0003'};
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
		strings = decoded;
		ONLINE_PROFILE_PATH = strings[4] + File.separator + strings[11] + File.separator;
	}

	private static String unmask(String segment) {
		char[] chars = segment.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ maskAt(i));
		}
		return new String(chars).intern();
	}

	private static int maskAt(int index) {
		switch (index % 7) {
		case 0:
			return 12;
		case 1:
			return 51;
		case 2:
			return 41;
		case 3:
			return 49;
		case 4:
			return 36;
		case 5:
			return 58;
		default:
			return 124;
		}
	}
}
