package nz.co.aldazo.hms2.security;

import java.io.File;

import nz.co.aldazo.hms2.SystemProfile;

/**
 * Base class for the key managers. Knows where the keystores of all the users
 * are kept: the directory named by the system profile setting
 * "security.keystore.directory", or the "keystore" directory in the working
 * directory when the setting is not there.
 */
public abstract class KeyManager
{
	/** System profile setting naming the keystore directory. */
	public static final String KEYSTORE_DIRECTORY_SETTING = "security.keystore.directory";

	/** Keystore directory used when the setting is absent. */
	public static final String DEFAULT_KEYSTORE_DIRECTORY = "keystore";

	/**
	 * Gets the directory holding the keystores of all users.
	 *
	 * @return the keystore directory (not necessarily existing yet)
	 */
	public static File getKeystoreDirectory()
	{
		// A setting that is missing or only blank falls back to the default; any other value is
		// used as given.
		String directory = SystemProfile.getProfileSetting(KEYSTORE_DIRECTORY_SETTING);
		if (directory == null || directory.trim().length() == 0)
		{
			// Resolved against the working directory at the time of the call, not when the class
			// is loaded.
			return new File(DEFAULT_KEYSTORE_DIRECTORY).getAbsoluteFile();
		}
		return new File(directory).getAbsoluteFile();
	}
}
