package nz.co.aldazo.hms2.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import net.zalnoren.common.security.CryptoProviderSettings;
import nz.co.aldazo.hms2.ApplicationDefaults;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.InvalidPassphraseException;
import nz.co.aldazo.hms2.exception.SecurityException;

import org.bouncycastle.jce.PrincipalUtil;

/**
 * Manages the two GRA key pairs of a user: the signature key (signing, with its
 * verification certificate) and the cipher key (decryption, with its encryption
 * certificate). Each is kept in its own PKCS12 keystore in the user's folder under
 * {@link KeyManager#getKeystoreDirectory()}, protected by the user's pass phrase.
 * Keys replaced by a reissue stay in the keystore as previous entries so that older
 * messages can still be decrypted.
 * <p>
 * Key pairs waiting for a certificate from the GRA (initial issue, reissue, import)
 * are kept sealed with the pass phrase beside the keystores, together with the
 * transaction id the GRA gave the request.
 */
public class GRAKeyManager extends KeyManager
{
	/** Alias (and file name) of the signature key. */
	public static final String SIGNATURE_ALIAS = "signature";

	/** Alias (and file name) of the cipher key. */
	public static final String CIPHER_ALIAS = "cipher";

	/** Settings of the system profile naming the backup directory. */
	public static final String BACKUP_DIRECTORY_SETTING = "security.backup.directory";

	/** Name of the manifest entry stored in each keystore backup. */
	public static final String MANIFEST_ENTRY = "manifest.properties";

	/**
	 * Keystores are read with the PKCS12 type, and a new one is made with it too, so every
	 * keystore file must be PKCS12.
	 */
	private static final String KEYSTORE_TYPE = "PKCS12";
	private static final String KEYSTORE_SUFFIX = ".p12";
	/**
	 * A pending key pair is kept in "<alias>.<pendingType>.pending" in the user folder, and its
	 * transaction id in the ".trxid" file of the same stem, so each alias can have one pending
	 * pair per pending type.
	 */
	private static final String PENDING_SUFFIX = ".pending";
	private static final String TRXID_SUFFIX = ".trxid";
	private static final String THIRD_PARTY_EXPIRY_MARKER = "thirdparty.expiry";
	/**
	 * A replaced entry is kept as "<alias>.<millis>", for example "cipher.1700000000000";
	 * getPreviousDecryptionKeys finds them by the "cipher." prefix.
	 */
	private static final String PREVIOUS_SEPARATOR = ".";
	/**
	 * The same algorithm name is used for the sealing cipher and for the key factory in
	 * getSealKey; the two must stay the same or sealed pairs will not open.
	 */
	private static final String SEAL_ALGORITHM = "PBEWithHmacSHA256AndAES_128";

	private final UserProfile userProfile;

	private boolean firingEncryptionExpiryEvent = false;
	private boolean firingSignatureExpiryEvent = false;

	public GRAKeyManager(UserProfile userProfile)
	{
		this.userProfile = userProfile;
	}

	public UserProfile getUserProfile()
	{
		return userProfile;
	}

	/*
	 * Files
	 */

	/** The folder holding this user's keystores. */
	protected File getUserDirectory()
	{
		// The folder follows the current profile name, so keystores are found only under that
		// name.
		return new File(getKeystoreDirectory(), userProfile.getName());
	}

	protected File getKeystoreFile(String alias)
	{
		return new File(getUserDirectory(), alias + KEYSTORE_SUFFIX);
	}

	protected File getPendingFile(String alias, String pendingType)
	{
		return new File(getUserDirectory(), alias + "." + pendingType + PENDING_SUFFIX);
	}

	protected File getTrxIdFile(String alias, String pendingType)
	{
		return new File(getUserDirectory(), alias + "." + pendingType + TRXID_SUFFIX);
	}

	/*
	 * Current keys
	 */

	protected KeyStore loadKeyStore(String alias, char[] passphrase) throws SecurityException
	{
		File file = getKeystoreFile(alias);
		// Checked first so that a missing keystore gives its own message rather than a wrapped
		// FileNotFoundException.
		if (!file.exists())
		{
			throw new SecurityException("No " + alias + " keystore for user " + userProfile.getName());
		}
		InputStream input = null;
		try
		{
			KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
			input = new FileInputStream(file);
			// For PKCS12, a wrong pass phrase makes load throw, and this is wrapped below;
			// isValidPassphrase relies on that failure.
			keyStore.load(input, passphrase);
			return keyStore;
		}
		catch (Exception e)
		{
			throw new SecurityException("Unable to open the " + alias + " keystore of user " + userProfile.getName(), e);
		}
		finally
		{
			close(input);
		}
	}

	protected void storeKeyStore(String alias, KeyStore keyStore, char[] passphrase) throws SecurityException
	{
		File file = getKeystoreFile(alias);
		// The user folder is created on first store. The file is overwritten in place.
		file.getParentFile().mkdirs();
		OutputStream output = null;
		try
		{
			output = new FileOutputStream(file);
			keyStore.store(output, passphrase);
		}
		catch (Exception e)
		{
			throw new SecurityException("Unable to store the " + alias + " keystore of user " + userProfile.getName(), e);
		}
		finally
		{
			close(output);
		}
	}

	protected PrivateKey getPrivateKey(String alias, char[] passphrase) throws SecurityException
	{
		try
		{
			// The one pass phrase protects both the keystore and its key entries; getKey gives
			// null when the alias has no entry.
			PrivateKey key = (PrivateKey) loadKeyStore(alias, passphrase).getKey(alias, passphrase);
			if (key == null)
			{
				throw new SecurityException("No " + alias + " key for user " + userProfile.getName());
			}
			return key;
		}
		catch (SecurityException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new SecurityException("Unable to read the " + alias + " key of user " + userProfile.getName(), e);
		}
	}

	protected Certificate[] getCertificateChain(String alias, char[] passphrase) throws SecurityException
	{
		try
		{
			Certificate[] chain = loadKeyStore(alias, passphrase).getCertificateChain(alias);
			// A missing alias or an entry without a chain yields null. Element 0 is the user's own
			// certificate.
			if (chain == null || chain.length == 0)
			{
				throw new SecurityException("No " + alias + " certificate for user " + userProfile.getName());
			}
			return chain;
		}
		catch (SecurityException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new SecurityException("Unable to read the " + alias + " certificate of user " + userProfile.getName(), e);
		}
	}

	protected X509Certificate getCertificate(String alias, char[] passphrase) throws SecurityException
	{
		// Element 0 of the chain is the user's own certificate; a chain that is not empty is
		// guaranteed by getCertificateChain.
		return (X509Certificate) getCertificateChain(alias, passphrase)[0];
	}

	public PrivateKey getSignatureKey(char[] passphrase) throws SecurityException
	{
		return getPrivateKey(SIGNATURE_ALIAS, passphrase);
	}

	public KeyStore getSignatureKeyStore(char[] passphrase) throws SecurityException
	{
		return loadKeyStore(SIGNATURE_ALIAS, passphrase);
	}

	public PrivateKey getDecryptionKey(char[] passphrase) throws SecurityException
	{
		return getPrivateKey(CIPHER_ALIAS, passphrase);
	}

	/**
	 * Gets the cipher keys that were replaced by a reissue, newest first.
	 */
	public PrivateKey[] getPreviousDecryptionKeys(char[] passphrase) throws SecurityException
	{
		KeyStore keyStore = loadKeyStore(CIPHER_ALIAS, passphrase);
		try
		{
			List<String> aliases = new ArrayList<String>();
			for (Enumeration<String> en = keyStore.aliases(); en.hasMoreElements();)
			{
				String alias = en.nextElement();
				// The prefix includes the separator, so the current "cipher" entry itself is left
				// out.
				if (alias.startsWith(CIPHER_ALIAS + PREVIOUS_SEPARATOR))
				{
					aliases.add(alias);
				}
			}
			// Reverse string order is newest first only while the millisecond stamps have the same
			// number of digits.
			java.util.Collections.sort(aliases, java.util.Collections.reverseOrder());
			List<PrivateKey> keys = new ArrayList<PrivateKey>();
			for (String alias : aliases)
			{
				// Previous entries were stored with the same pass phrase by installKeyEntry.
				keys.add((PrivateKey) keyStore.getKey(alias, passphrase));
			}
			return keys.toArray(new PrivateKey[keys.size()]);
		}
		catch (Exception e)
		{
			throw new SecurityException("Unable to read the previous cipher keys of user " + userProfile.getName(), e);
		}
	}

	public Certificate[] getVerificationCertificateChain(char[] passphrase) throws SecurityException
	{
		return getCertificateChain(SIGNATURE_ALIAS, passphrase);
	}

	public Certificate[] getEncryptionCertificateChain(char[] passphrase) throws SecurityException
	{
		return getCertificateChain(CIPHER_ALIAS, passphrase);
	}

	public Certificate getVerificationCertificate(char[] passphrase) throws SecurityException
	{
		return getCertificate(SIGNATURE_ALIAS, passphrase);
	}

	/**
	 * @param forceLoad the keystore is read from its file on every call, so this changes nothing
	 */
	public Certificate getVerificationCertificate(char[] passphrase, boolean forceLoad) throws SecurityException
	{
		return getCertificate(SIGNATURE_ALIAS, passphrase);
	}

	/**
	 * @param forceLoad the keystore is read from its file on every call, so this changes nothing
	 */
	public Certificate getEncryptionCertificate(char[] passphrase, boolean forceLoad) throws SecurityException
	{
		return getCertificate(CIPHER_ALIAS, passphrase);
	}

	/** @return the time (ms) at which the verification certificate expires */
	public long getSignatureCertificateExpiry(char[] passphrase) throws SecurityException
	{
		return getCertificate(SIGNATURE_ALIAS, passphrase).getNotAfter().getTime();
	}

	/** @return the time (ms) at which the encryption certificate expires */
	public long getCipherCertificateExpiry(char[] passphrase) throws SecurityException
	{
		return getCertificate(CIPHER_ALIAS, passphrase).getNotAfter().getTime();
	}

	/** @return the issuer of the certificate under the given alias, in Bouncy Castle form */
	public String getIssuerDNBCDN(String alias, char[] passphrase) throws SecurityException
	{
		try
		{
			return PrincipalUtil.getIssuerX509Principal(getCertificate(alias, passphrase)).toString();
		}
		catch (SecurityException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new SecurityException("Unable to read the issuer of the " + alias + " certificate", e);
		}
	}

	/** @return the length in bits of the key under the given alias */
	public int getKeySize(String alias, char[] passphrase) throws SecurityException
	{
		PublicKey key = getCertificate(alias, passphrase).getPublicKey();
		// Only RSA keys have a size here; any other key type throws.
		if (key instanceof RSAKey)
		{
			return ((RSAKey) key).getModulus().bitLength();
		}
		throw new SecurityException("Not an RSA key: " + alias);
	}

	public CryptoProviderSettings getSigningCryptoProviderSettings()
	{
		return CryptoProviderSettings.getDefaultSettings();
	}

	public CryptoProviderSettings getVerificationCryptoProviderSettings()
	{
		return CryptoProviderSettings.getDefaultSettings();
	}

	public CryptoProviderSettings getEncryptionCryptoProviderSettings()
	{
		return CryptoProviderSettings.getDefaultSettings();
	}

	public CryptoProviderSettings getDecryptionCryptoProviderSettings()
	{
		return CryptoProviderSettings.getDefaultSettings();
	}

	public boolean isSignatureKeystoreExists()
	{
		return getKeystoreFile(SIGNATURE_ALIAS).exists();
	}

	public boolean isCipherKeystoreExists()
	{
		return getKeystoreFile(CIPHER_ALIAS).exists();
	}

	public boolean isBothKeystoresExist()
	{
		return isSignatureKeystoreExists() && isCipherKeystoreExists();
	}

	public boolean isValidSignaturePassphrase(char[] passphrase)
	{
		return isValidPassphrase(SIGNATURE_ALIAS, passphrase);
	}

	public boolean isValidDecryptionPassphrase(char[] passphrase)
	{
		return isValidPassphrase(CIPHER_ALIAS, passphrase);
	}

	private boolean isValidPassphrase(String alias, char[] passphrase)
	{
		// With no pass phrase or no keystore file, the answer is false without opening anything.
		if (passphrase == null || !getKeystoreFile(alias).exists())
		{
			return false;
		}
		try
		{
			// Any failure counts as a wrong pass phrase, including a damaged file or a missing key
			// entry.
			getPrivateKey(alias, passphrase);
			return true;
		}
		catch (SecurityException e)
		{
			return false;
		}
	}

	/**
	 * Makes the key pair and certificate chain the current entry of the keystore under
	 * the given alias; a current entry already there is kept as a previous entry.
	 */
	public void installKeyEntry(String alias, PrivateKey privateKey, Certificate[] chain, char[] passphrase)
		throws SecurityException
	{
		try
		{
			KeyStore keyStore;
			// An existing file is loaded with the given pass phrase, so installing with a
			// different one fails here.
			if (getKeystoreFile(alias).exists())
			{
				keyStore = loadKeyStore(alias, passphrase);
				// The current entry must be copied away first: setKeyEntry below replaces whatever
				// is under the alias.
				if (keyStore.isKeyEntry(alias))
				{
					KeyStore.PrivateKeyEntry current = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias,
						new KeyStore.PasswordProtection(passphrase));
					// The old entry keeps the same pass phrase, so getPreviousDecryptionKeys can
					// read it.
					keyStore.setEntry(alias + PREVIOUS_SEPARATOR + System.currentTimeMillis(), current,
						new KeyStore.PasswordProtection(passphrase));
				}
			}
			else
			{
				keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
				// load(null, ...) initialises an empty keystore; a keystore that is not loaded
				// refuses setKeyEntry.
				keyStore.load(null, passphrase);
			}
			keyStore.setKeyEntry(alias, privateKey, passphrase, chain);
			storeKeyStore(alias, keyStore, passphrase);
			// New keys make the third party expiry message of the old ones stale, so the marker
			// goes; this happens for either alias.
			new File(getUserDirectory(), THIRD_PARTY_EXPIRY_MARKER).delete();
		}
		catch (SecurityException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new SecurityException("Unable to install the " + alias + " key of user " + userProfile.getName(), e);
		}
	}

	/*
	 * Pending keys
	 */

	/**
	 * Keeps a key pair waiting for its certificate, sealed with the pass phrase.
	 */
	public void storeTmpKeyPair(String alias, String pendingType, KeyPair keyPair, char[] passphrase)
		throws SecurityException
	{
		File file = getPendingFile(alias, pendingType);
		file.getParentFile().mkdirs();
		ObjectOutputStream output = null;
		try
		{
			// A fresh random salt and IV for each seal. SealedObject keeps the cipher parameters
			// (salt, iteration count, IV), so only the pass phrase is needed to open it.
			byte[] salt = new byte[16];
			byte[] iv = new byte[16];
			SecureRandom random = new SecureRandom();
			random.nextBytes(salt);
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(SEAL_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, getSealKey(passphrase),
				new PBEParameterSpec(salt, 10000, new IvParameterSpec(iv)));
			output = new ObjectOutputStream(new FileOutputStream(file));
			// Overwrites any pair already pending under the same alias and type.
			output.writeObject(new SealedObject(keyPair, cipher));
		}
		catch (Exception e)
		{
			throw new SecurityException("Unable to store the pending " + alias + " key of user " + userProfile.getName(), e);
		}
		finally
		{
			close(output);
		}
	}

	/**
	 * Gets the key pair waiting for its certificate.
	 *
	 * @throws InvalidPassphraseException when the pass phrase does not open it
	 */
	public KeyPair getTmpKeyPair(String alias, String pendingType, char[] passphrase)
		throws SecurityException, InvalidPassphraseException
	{
		File file = getPendingFile(alias, pendingType);
		// A missing file is a SecurityException, not an InvalidPassphraseException, so callers can
		// tell the two apart.
		if (!file.exists())
		{
			throw new SecurityException("No pending " + alias + " key for user " + userProfile.getName());
		}
		SealedObject sealed;
		ObjectInputStream input = null;
		try
		{
			input = new ObjectInputStream(new FileInputStream(file));
			sealed = (SealedObject) input.readObject();
		}
		catch (Exception e)
		{
			throw new SecurityException("Unable to read the pending " + alias + " key of user " + userProfile.getName(), e);
		}
		finally
		{
			close(input);
		}
		try
		{
			// Every unsealing failure is reported as a wrong pass phrase, including damaged
			// content.
			return (KeyPair) sealed.getObject(getSealKey(passphrase));
		}
		catch (Exception e)
		{
			throw new InvalidPassphraseException("Invalid pass phrase for the pending " + alias + " key");
		}
	}

	private static SecretKey getSealKey(char[] passphrase) throws Exception
	{
		// Only the pass phrase goes into the key spec; salt and iteration count come from the
		// parameters stored in the sealed object.
		return SecretKeyFactory.getInstance(SEAL_ALGORITHM).generateSecret(new PBEKeySpec(passphrase));
	}

	public void deleteTmpKeyPair(String alias, String pendingType)
	{
		// The result of delete is ignored, so deleting a file that is not there is no error.
		getPendingFile(alias, pendingType).delete();
	}

	public void storeTmpTrxId(String alias, String pendingType, String trxId) throws SecurityException
	{
		File file = getTrxIdFile(alias, pendingType);
		file.getParentFile().mkdirs();
		try
		{
			// Replaces any earlier id. A null trxId throws NullPointerException, which is not
			// wrapped.
			java.nio.file.Files.write(file.toPath(), trxId.getBytes("UTF-8"));
		}
		catch (IOException e)
		{
			throw new SecurityException("Unable to store the transaction id of the " + alias + " request", e);
		}
	}

	public String getTmpTrxId(String alias, String pendingType) throws SecurityException
	{
		try
		{
			// Trimmed so that surrounding whitespace or a line break is not part of the id. A
			// missing file ends up as a SecurityException.
			return new String(java.nio.file.Files.readAllBytes(getTrxIdFile(alias, pendingType).toPath()), "UTF-8").trim();
		}
		catch (IOException e)
		{
			throw new SecurityException("Unable to read the transaction id of the " + alias + " request", e);
		}
	}

	public void deleteTmpTrxId(String alias, String pendingType)
	{
		getTrxIdFile(alias, pendingType).delete();
	}

	public boolean isInitialSignatureExist()
	{
		return getPendingFile(SIGNATURE_ALIAS, ISinglePendingKeyManager.PENDING_TYPE_ISSUE).exists();
	}

	public boolean isInitialCipherExist()
	{
		return getPendingFile(CIPHER_ALIAS, ISinglePendingKeyManager.PENDING_TYPE_ISSUE).exists();
	}

	public boolean isReissueSignatureExist()
	{
		return getPendingFile(SIGNATURE_ALIAS, ISinglePendingKeyManager.PENDING_TYPE_REISSUE).exists();
	}

	public boolean isReissueCipherExist()
	{
		return getPendingFile(CIPHER_ALIAS, ISinglePendingKeyManager.PENDING_TYPE_REISSUE).exists();
	}

	public boolean isInitialTrxIdSignatureExist()
	{
		return getTrxIdFile(SIGNATURE_ALIAS, ISinglePendingKeyManager.PENDING_TYPE_ISSUE).exists();
	}

	public boolean isInitialTrxIdCipherExist()
	{
		return getTrxIdFile(CIPHER_ALIAS, ISinglePendingKeyManager.PENDING_TYPE_ISSUE).exists();
	}

	public boolean isReissueTrxIdSignatureExist()
	{
		return getTrxIdFile(SIGNATURE_ALIAS, ISinglePendingKeyManager.PENDING_TYPE_REISSUE).exists();
	}

	public boolean isReissueTrxIdCipherExist()
	{
		return getTrxIdFile(CIPHER_ALIAS, ISinglePendingKeyManager.PENDING_TYPE_REISSUE).exists();
	}

	public boolean initialPendingBothTypesExist()
	{
		return isInitialSignatureExist() && isInitialCipherExist();
	}

	public boolean reissuePendingBothTypeExist()
	{
		return isReissueSignatureExist() && isReissueCipherExist();
	}

	public boolean isImportFileExists(String alias)
	{
		return getPendingFile(alias, ISinglePendingKeyManager.PENDING_TYPE_IMPORT).exists();
	}

	public void deletePendingKeyImportFile(UserProfile profile, String alias)
	{
		// Goes through the given profile's own manager, so it deletes in that profile's folder,
		// not in this one's.
		profile.getGRAKeyManager().deleteTmpKeyPair(alias, ISinglePendingKeyManager.PENDING_TYPE_IMPORT);
	}

	public void deletePendingKeyReplacementFile(UserProfile profile, String alias)
	{
		profile.getGRAKeyManager().deleteTmpKeyPair(alias, ISinglePendingKeyManager.PENDING_TYPE_REISSUE);
	}

	/**
	 * Completes a pending request: the pending key pair must match the public key of
	 * the certificate; it then becomes the current key and the pending files go.
	 */
	protected void completePendingRequest(String alias, String pendingType, Certificate[] chain, char[] passphrase)
		throws SecurityException, InvalidPassphraseException
	{
		// The pending pair is opened first, so a wrong pass phrase fails before anything changes.
		KeyPair keyPair = getTmpKeyPair(alias, pendingType, passphrase);
		// chain must hold at least one certificate, the one for the pending key; an empty chain
		// throws ArrayIndexOutOfBoundsException.
		if (!BCFilePendingKeyManager.areEqualPublicKeys(keyPair.getPublic(), chain[0].getPublicKey()))
		{
			throw new SecurityException("The certificate does not match the pending " + alias + " key of user "
				+ userProfile.getName());
		}
		// Installed before the pending files are deleted, so a failed install leaves the pending
		// pair and id for another try.
		installKeyEntry(alias, keyPair.getPrivate(), chain, passphrase);
		deleteTmpKeyPair(alias, pendingType);
		deleteTmpTrxId(alias, pendingType);
	}

	public void completeSignatureKeyReplacement(Certificate certificate, char[] passphrase)
		throws SecurityException, InvalidPassphraseException
	{
		completePendingRequest(SIGNATURE_ALIAS, ISinglePendingKeyManager.PENDING_TYPE_REISSUE,
			new Certificate[] {certificate}, passphrase);
	}

	public void completeDecryptionKeyReplacement(Certificate certificate, char[] passphrase)
		throws SecurityException, InvalidPassphraseException
	{
		completePendingRequest(CIPHER_ALIAS, ISinglePendingKeyManager.PENDING_TYPE_REISSUE,
			new Certificate[] {certificate}, passphrase);
	}

	public void completeSignatureKeyImportRequest(Certificate certificate, char[] passphrase)
		throws SecurityException, InvalidPassphraseException
	{
		completePendingRequest(SIGNATURE_ALIAS, ISinglePendingKeyManager.PENDING_TYPE_IMPORT,
			new Certificate[] {certificate}, passphrase);
	}

	public void completeDecryptionKeyImportRequest(Certificate certificate, char[] passphrase)
		throws SecurityException, InvalidPassphraseException
	{
		completePendingRequest(CIPHER_ALIAS, ISinglePendingKeyManager.PENDING_TYPE_IMPORT,
			new Certificate[] {certificate}, passphrase);
	}

	public void completeReissueKeyImportRequest(Certificate[] chain, char[] passphrase, String alias)
		throws SecurityException, InvalidPassphraseException
	{
		completePendingRequest(alias, ISinglePendingKeyManager.PENDING_TYPE_REISSUE, chain, passphrase);
	}

	/**
	 * Collects, in the background, the certificates of the initial requests still
	 * pending at the GRA.
	 */
	public void initialPendingListener()
	{
		startPendingListener(ISinglePendingKeyManager.PENDING_TYPE_ISSUE);
	}

	/**
	 * Collects, in the background, the certificates of the reissue requests still
	 * pending at the GRA.
	 */
	public void reissuePendingListener()
	{
		startPendingListener(ISinglePendingKeyManager.PENDING_TYPE_REISSUE);
	}

	private void startPendingListener(final String pendingType)
	{
		// Each call starts its own thread, which collects through the shared
		// GRAClientSecurityHandler.
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				GRAClientSecurityHandler.getInstance().collectPendingCertificates(GRAKeyManager.this, pendingType);
			}
		}, userProfile.getName() + " pending " + pendingType + " certificates");
		// Daemon, so a collection still running does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	/*
	 * Expiry
	 */

	public boolean isFiringEncryptionExpiryEvent()
	{
		return firingEncryptionExpiryEvent;
	}

	public void setFiringEncryptionExpiryEvent(boolean firing)
	{
		this.firingEncryptionExpiryEvent = firing;
	}

	public boolean isFiringSignatureExpiryEvent()
	{
		return firingSignatureExpiryEvent;
	}

	public void setFiringSignatureExpiryEvent(boolean firing)
	{
		this.firingSignatureExpiryEvent = firing;
	}

	/** @return whether the third party expiry message went out for the current keys */
	public boolean isThirdPartyCertExpiryMessageCreated()
	{
		// Only the presence of the marker counts; the time written into it is not read.
		return new File(getUserDirectory(), THIRD_PARTY_EXPIRY_MARKER).exists();
	}

	/** Records that the third party expiry message went out for the current keys. */
	public void CreateThirdPartyKeyExpiryMessage() throws IOException
	{
		File marker = new File(getUserDirectory(), THIRD_PARTY_EXPIRY_MARKER);
		marker.getParentFile().mkdirs();
		// The content is only digits, so the default charset makes no difference.
		java.nio.file.Files.write(marker.toPath(), String.valueOf(System.currentTimeMillis()).getBytes());
	}

	/*
	 * Backups
	 */

	/**
	 * Zips the whole keystore directory, with a manifest, into the given file.
	 *
	 * @param target the backup file to create
	 * @param system true for a backup made by the system, false for one the user asked for
	 * @return the backup file
	 */
	public static File backupKeystoreDirectory(File target, boolean system) throws IOException
	{
		File directory = getKeystoreDirectory();
		// listFiles gives null when the directory is missing or cannot be read.
		File[] files = directory.listFiles();
		if (files == null)
		{
			throw new IOException("No keystore directory " + directory);
		}
		Properties manifest = new Properties();
		manifest.setProperty("created", new Date().toString());
		manifest.setProperty("type", system ? "system" : "user");
		manifest.setProperty("version", String.valueOf(SystemProfile.getProductFullVersion()));
		java.io.StringWriter writer = new java.io.StringWriter();
		manifest.store(writer, null);
		// Made absolute so that a bare file name still has a parent directory to create.
		target.getAbsoluteFile().getParentFile().mkdirs();
		return FileUtils.zipFiles(files, target.getAbsolutePath(), true, true, new File(MANIFEST_ENTRY),
			new StringBuffer(writer.toString()));
	}

	public static String generateKeystoreBackupFilename(boolean system)
	{
		String prefix = system ? ApplicationDefaults.DEFAULT_SECURITY_BACKUP_SYSTEM_PREFIX
			: ApplicationDefaults.DEFAULT_SECURITY_BACKUP_USER_PREFIX;
		// The stamp has one-second resolution, so two backups of one kind in the same second get
		// the same name.
		return prefix + " " + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date())
			+ ApplicationDefaults.DEFAULT_SECURITY_BACKUP_SUFFIX;
	}

	protected static File getBackupDirectory()
	{
		String directory = SystemProfile.getProfileSetting(BACKUP_DIRECTORY_SETTING);
		// A blank setting falls back to the default directory, just as a missing one does.
		if (directory == null || directory.trim().length() == 0)
		{
			directory = ApplicationDefaults.DEFAULT_HMS_BACKUP_DIRECTORY;
		}
		return new File(directory).getAbsoluteFile();
	}

	/** @return the newest backup the user asked for, or null */
	public static File getLatestSecurityBackupFile()
	{
		return getLatestBackupFile(ApplicationDefaults.DEFAULT_SECURITY_BACKUP_USER_PREFIX);
	}

	/** @return the newest backup made by the system, or null */
	public static File getLatestSecuritySystemBackupFile()
	{
		return getLatestBackupFile(ApplicationDefaults.DEFAULT_SECURITY_BACKUP_SYSTEM_PREFIX);
	}

	private static File getLatestBackupFile(String prefix)
	{
		File[] files = getBackupDirectory().listFiles();
		File latest = null;
		if (files != null)
		{
			for (File file : files)
			{
				// The newest is chosen by modification time, not by the stamp in the name; on a
				// tie the first one listed wins.
				if (file.getName().startsWith(prefix)
					&& file.getName().endsWith(ApplicationDefaults.DEFAULT_SECURITY_BACKUP_SUFFIX)
					&& (latest == null || file.lastModified() > latest.lastModified()))
				{
					latest = file;
				}
			}
		}
		return latest;
	}

	/**
	 * Reads a properties entry of a backup file.
	 *
	 * @param zipFilename the backup file
	 * @param entryName the entry holding the properties
	 * @param defaultValue returned when the entry is not there or the file can't be read
	 * @return a HashMap of the properties, or defaultValue
	 */
	public static Object getManifestValue(String zipFilename, String entryName, Object defaultValue)
	{
		try
		{
			// Only IOException (a ZipException included) yields defaultValue; an
			// IllegalArgumentException from a malformed escape in the properties still propagates.
			ZipFile zipFile = new ZipFile(zipFilename);
			try
			{
				ZipEntry entry = zipFile.getEntry(entryName);
				if (entry == null)
				{
					return defaultValue;
				}
				Properties properties = new Properties();
				InputStream input = zipFile.getInputStream(entry);
				try
				{
					properties.load(input);
				}
				finally
				{
					input.close();
				}
				// Copied into a plain HashMap, so the caller gets a map that is independent of the
				// zip.
				return new HashMap<Object, Object>(properties);
			}
			finally
			{
				zipFile.close();
			}
		}
		catch (IOException e)
		{
			return defaultValue;
		}
	}

	private static void close(java.io.Closeable closeable)
	{
		if (closeable != null)
		{
			try
			{
				// Errors on close are dropped: the data has already been read or written, or an
				// earlier failure is being reported.
				closeable.close();
			}
			catch (IOException e)
			{
				// nothing more to do
			}
		}
	}
}
