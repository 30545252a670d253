package nz.co.aldazo.hms2.security;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

public interface ISingleKeyManager {

	public abstract String getUserAccount();

	public abstract String getKeyUsageType();

	/**
	 * Changes the password for the keystore and keypair passwords. The pairs and
	 * chains are kept within a single keystore, so the keystore and the individual
	 * keypair / certchain passwords are all kept the same password.
	 *
	 * @param aOldPassword the current password
	 * @param aNewPassword the new password
	 * @throws nz.co.aldazo.hms2.exception.SecurityException
	 */
	public abstract void changePassword(char[] aOldPassword, char[] aNewPassword)
			throws nz.co.aldazo.hms2.exception.SecurityException ;

	public Certificate[] getCertificateChain(char[] aPassword) throws nz.co.aldazo.hms2.exception.SecurityException ;

	public Certificate[] getCertificateChain(char[] aPassword, boolean forceLoad)
			throws nz.co.aldazo.hms2.exception.SecurityException ;

	public PrivateKey getPrivateKey(char[] aPassword) throws nz.co.aldazo.hms2.exception.SecurityException ;

	public PrivateKey[] getPreviousPrivateKeys(char[] aPassword, long earlierThan)
			throws nz.co.aldazo.hms2.exception.SecurityException ;

	public KeyStore getKeystore(char[] aPassword) throws nz.co.aldazo.hms2.exception.SecurityException ;

	public void storeKeyEntry(KeyStore.PrivateKeyEntry aKeyEntry, char[] aPassword)
			throws nz.co.aldazo.hms2.exception.SecurityException ;

	public boolean isKeyEntryExists(char[] aPassword);

	public boolean isValidKeyEntryPassword(char[] aPassword);

	public KeyStore.PrivateKeyEntry[] getPreviousKeyEntries(char[] aPassword)
			throws nz.co.aldazo.hms2.exception.SecurityException ;

	public KeyStore.PrivateKeyEntry getKeyEntry(char[] aPassword) throws nz.co.aldazo.hms2.exception.SecurityException ;

	public boolean isChangePasswordAllowed();

}
