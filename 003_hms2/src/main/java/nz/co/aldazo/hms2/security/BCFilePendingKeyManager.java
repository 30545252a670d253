package nz.co.aldazo.hms2.security;

import java.security.PublicKey;
import java.util.Arrays;

/**
 * Matching of pending keys with the public keys of certificates and key pairs.
 */
public class BCFilePendingKeyManager
{
	/**
	 * Compares two public keys by their encoded form.
	 *
	 * @return true when both are present and equal
	 */
	public static boolean areEqualPublicKeys(PublicKey key1, PublicKey key2)
	{
		// Two nulls are not equal either, so a missing key never matches anything.
		if (key1 == null || key2 == null)
		{
			return false;
		}
		return Arrays.equals(key1.getEncoded(), key2.getEncoded());
	}
}
