package nz.co.aldazo.hms2.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.FileUtils;

/**
 * Computes and checks the SHA-256 checksums written beside zip files.
 */
public class ChecksumManager
{
	private static final String ALGORITHM = "SHA-256";

	/**
	 * @param path the file to sum
	 * @return the checksum of the file, in lower case hex
	 */
	public static String compute(String path) throws IOException
	{
		MessageDigest digest;
		try
		{
			digest = MessageDigest.getInstance(ALGORITHM);
		}
		catch (NoSuchAlgorithmException e)
		{
			// Turns the missing algorithm into an IOException, so callers handle a single
			// exception type.
			throw new IOException(ALGORITHM + " is not available", e);
		}
		InputStream input = new FileInputStream(path);
		try
		{
			// Reads in 8192-byte chunks, so a large zip is never held in memory whole.
			byte[] buffer = new byte[8192];
			int read;
			while ((read = input.read(buffer)) != -1)
			{
				digest.update(buffer, 0, read);
			}
		}
		finally
		{
			input.close();
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest())
		{
			// Masking with 0xff turns the signed byte into 0..255: byte -1 gives "ff" and 10 gives
			// "0a". The 32 digest bytes give 64 characters.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/**
	 * @param file the file to check
	 * @param checksumFile the file holding its checksum
	 * @return true when the checksum file exists and holds the checksum of the file
	 */
	public static boolean validate(File file, File checksumFile) throws IOException
	{
		if (!checksumFile.isFile())
		{
			return false;
		}
		// Trimmed so that a trailing newline in the checksum file still matches. The hex is
		// compared ignoring case, so upper-case sums pass too.
		String expected = FileUtils.readFileToString(checksumFile, "UTF-8").trim();
		return expected.equalsIgnoreCase(compute(file.getAbsolutePath()));
	}
}
