package nz.co.aldazo.hms2.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.zalnoren.gra.response.GetCaInfoExtResponse;
import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.AuthenticationException;
import nz.co.aldazo.hms2.exception.CertActivationException;
import nz.co.aldazo.hms2.exception.InvalidPassphraseException;
import nz.co.aldazo.hms2.exception.PendingCertException;
import nz.co.aldazo.hms2.exception.SecurityException;
import nz.co.aldazo.hms2.exception.UserNotFoundException;

import org.apache.commons.httpclient.NameValuePair;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;

/**
 * Client side of the GRA certificate life cycle: first issue with a one-time
 * password, reissue before expiry, import of keys from a keystore file, and
 * activation of the new certificates at the GRA. The keys themselves are kept by
 * the user's {@link GRAKeyManager}; the replies to key messages are completed by
 * {@link ClientSecurityHandler}.
 * <p>
 * Index 0 of the arrays handled here is the cipher key, index 1 the signature key.
 */
public class GRAClientSecurityHandler
{
	private static GRAClientSecurityHandler instance = null;

	/** Default length of a new key when the GRA names none. */
	public static final int DEFAULT_KEY_SIZE = 2048;

	private static final String KEY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
	/**
	 * This order fixes the indexes: 0 is the cipher key and 1 the signature key in every array
	 * here.
	 */
	private static final String[] ALIASES = {GRAKeyManager.CIPHER_ALIAS, GRAKeyManager.SIGNATURE_ALIAS};

	/** Key pairs generated for a first issue, by user name, until they are stored. */
	private final Map<String, KeyPair[]> generatedKeyPairs = new HashMap<String, KeyPair[]>();

	/** Chains issued for a first issue whose other certificate is pending, by user name, until they are stored. */
	private final Map<String, X509Certificate[][]> issuedChains = new HashMap<String, X509Certificate[][]>();

	/** Progress (0 to 100) of the request being handled. */
	private volatile int counter = 0;

	protected GRAClientSecurityHandler()
	{
	}

	/**
	 * Synchronized so that concurrent first calls create one shared handler.
	 */
	public static synchronized GRAClientSecurityHandler getInstance()
	{
		if (instance == null)
		{
			instance = new GRAClientSecurityHandler();
		}
		return instance;
	}

	/** @return the progress (0 to 100) of the request being handled */
	public int getCounter()
	{
		// This is one value for all users and requests, because the handler is a singleton.
		return counter;
	}

	private static String getAccount(UserProfile userProfile)
	{
		// The GRA account is the user's mailbox name.
		return userProfile.getMessaging().getMailbox();
	}

	/*
	 * GRA look-ups
	 */

	/**
	 * Asks the GRA which CA issues the user's certificates of the given kind now.
	 *
	 * @return the distinguished name of the CA
	 */
	public String getIssuerDN(UserProfile userProfile, String alias)
		throws SecurityException, UserNotFoundException
	{
		try
		{
			Properties reply = GraUtility.request(userProfile, "getIssuerDN", new NameValuePair[] {
				new NameValuePair("account", getAccount(userProfile)), new NameValuePair("type", alias)});
			// Null when the reply holds no issuerDN.
			return reply.getProperty("issuerDN");
		}
		catch (AuthenticationException e)
		{
			throw new SecurityException("The GRA refused the look-up of " + userProfile.getName(), e);
		}
	}

	/** Asks the GRA for the details of the CA with the given distinguished name. */
	public GetCaInfoExtResponse getCaInfoByDn(UserProfile userProfile, String issuerDN)
		throws SecurityException, UserNotFoundException
	{
		try
		{
			return new GetCaInfoExtResponse(GraUtility.request(userProfile, "getCaInfoExt",
				new NameValuePair[] {new NameValuePair("issuerDN", issuerDN)}));
		}
		catch (AuthenticationException e)
		{
			throw new SecurityException("The GRA refused the look-up of " + issuerDN, e);
		}
	}

	/**
	 * Tells whether the user's current certificate of the given kind comes from a
	 * third party CA.
	 */
	public boolean isThirdParty(String alias, GRAKeyManager keyManager) throws SecurityException
	{
		Certificate certificate =
			keyManager.getCertificate(alias, keyManager.getUserProfile().getPassphrase());
		return GRACertificateManager.getGRAInstance().isIssuedByThirdPartyCA(certificate);
	}

	/*
	 * Certificate requests
	 */

	/**
	 * Sends a certificate signing request for the key pair to the GRA.
	 *
	 * @return the issued chain
	 * @throws PendingCertException the GRA issues it later; the transaction id is kept
	 */
	protected X509Certificate[] requestCertificate(UserProfile userProfile, String alias, String pendingType,
		KeyPair keyPair, String oneTimePassword, boolean reissue)
		throws SecurityException, UserNotFoundException, AuthenticationException
	{
		String csr;
		try
		{
			// The request's subject is CN=<mailbox>. It is signed with the new private key, with
			// SHA256withRSA.
			PKCS10CertificationRequest request = new PKCS10CertificationRequest(SIGNATURE_ALGORITHM,
				new X509Name("CN=" + getAccount(userProfile)), keyPair.getPublic(), null, keyPair.getPrivate(),
				SecurityProvider.getProviderName());
			// Standard Base64 on a single line, with no line breaks.
			csr = Base64.getEncoder().encodeToString(request.getEncoded());
		}
		catch (Exception e)
		{
			throw new SecurityException("Unable to create the certificate request of " + userProfile.getName(), e);
		}

		// The one-time password is sent as an empty string when there is none, as for reissues.
		NameValuePair[] parameters = new NameValuePair[] {
			new NameValuePair("account", getAccount(userProfile)), new NameValuePair("type", alias),
			new NameValuePair("csr", csr), new NameValuePair("reissue", String.valueOf(reissue)),
			new NameValuePair("otp", oneTimePassword == null ? "" : oneTimePassword)};
		try
		{
			return GraUtility.getCertificates(GraUtility.request(userProfile, "requestCertificate", parameters), "");
		}
		catch (PendingCertException e)
		{
			String message = e.getMessage();
			// The transaction id is the text after the last space of the message: "... transaction
			// 4711" gives "4711". A message without a space is kept whole.
			userProfile.getGRAKeyManager().storeTmpTrxId(alias, pendingType,
				message.substring(message.lastIndexOf(' ') + 1));
			// Rethrown after the id is stored, so the caller still learns the request is pending.
			throw e;
		}
	}

	/**
	 * Requests both certificates of a new user, authenticated by the one-time password.
	 * The key pairs are kept in memory until {@link #handleKeyStoreImportRequest} stores
	 * them, or, when the GRA answers one of them later, until {@link GraUtility#storePendingSettings}
	 * stores them: the issued one installed, the pending one sealed.
	 *
	 * @return the chains, cipher first
	 */
	public X509Certificate[][] handleOTPInstallRequests(UserProfile userProfile, GRAKeyManager keyManager,
		String oneTimePassword)
		throws SecurityException, UserNotFoundException, AuthenticationException, PendingCertException
	{
		// Progress goes 0, then 30 after key generation, then plus 30 per request (90), then 100.
		// A pending answer leaves it at 90.
		counter = 0;
		KeyPair[] keyPairs = new KeyPair[ALIASES.length];
		try
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
			// Both pairs use 2048 bits. The GRA is not asked for a size here.
			generator.initialize(DEFAULT_KEY_SIZE);
			for (int i = 0; i < keyPairs.length; i++)
			{
				keyPairs[i] = generator.generateKeyPair();
			}
		}
		catch (Exception e)
		{
			throw new SecurityException("Unable to generate the keys of " + userProfile.getName(), e);
		}
		synchronized (generatedKeyPairs)
		{
			// Keyed by user name, so a second call for the same user replaces the earlier pairs.
			generatedKeyPairs.put(userProfile.getName(), keyPairs);
		}
		counter = 30;

		X509Certificate[][] chains = new X509Certificate[ALIASES.length][];
		PendingCertException pending = null;
		// Both requests are sent even if the first is pending, so the issued one can still be
		// installed.
		for (int i = 0; i < ALIASES.length; i++)
		{
			try
			{
				chains[i] = requestCertificate(userProfile, ALIASES[i], ISinglePendingKeyManager.PENDING_TYPE_ISSUE,
					keyPairs[i], oneTimePassword, false);
			}
			catch (PendingCertException e)
			{
				// A pending request leaves its chain null. When both are pending, the signature
				// exception is the one thrown.
				pending = e;
			}
			counter += 30;
		}
		if (pending != null)
		{
			// issuedChains is guarded by the lock of generatedKeyPairs, in every method.
			synchronized (generatedKeyPairs)
			{
				issuedChains.put(userProfile.getName(), chains);
			}
			throw pending;
		}
		counter = 100;
		return chains;
	}

	/**
	 * Stores the key pairs generated for a first issue into the user's key manager:
	 * those whose certificate was issued are installed and activated, the others
	 * are sealed as pending.
	 */
	public void storeGeneratedKeyPairs(UserProfile userProfile, char[] passphrase)
	{
		KeyPair[] keyPairs;
		X509Certificate[][] chains;
		synchronized (generatedKeyPairs)
		{
			// Both entries are removed under one lock, so two calls cannot store the same pairs
			// twice.
			keyPairs = generatedKeyPairs.remove(userProfile.getName());
			chains = issuedChains.remove(userProfile.getName());
		}
		if (keyPairs == null)
		{
			// Nothing is held for this user, either never generated or already stored.
			return;
		}
		GRAKeyManager keyManager = userProfile.getGRAKeyManager();
		for (int i = 0; i < ALIASES.length; i++)
		{
			try
			{
				// When no chains were recorded, because nothing was pending, every pair is sealed
				// as pending.
				if (chains != null && chains[i] != null)
				{
					keyManager.installKeyEntry(ALIASES[i], keyPairs[i].getPrivate(), chains[i], passphrase);
					// A failed activation other than SecurityException is only logged inside
					// activateCertificate.
					activateCertificate(ALIASES[i], userProfile, keyManager, chains[i][0]);
				}
				else
				{
					keyManager.storeTmpKeyPair(ALIASES[i], ISinglePendingKeyManager.PENDING_TYPE_ISSUE, keyPairs[i],
						passphrase);
				}
			}
			catch (SecurityException e)
			{
				// A failure of one alias does not stop the other.
				Log.getDefaultErrorLog().log("Unable to complete the first issue of the " + ALIASES[i] + " key of "
					+ userProfile.getName(), e);
			}
		}
	}

	/**
	 * Stores the issued certificates with their key pairs in the user's keystores,
	 * protected by the user's pass phrase.
	 *
	 * @return for each chain (cipher, signature) whether it was stored
	 */
	public boolean[] handleKeyStoreImportRequest(String oneTimePassword, UserProfile userProfile,
		X509Certificate[][] chains) throws SecurityException, CertificateException
	{
		char[] passphrase = userProfile.getPassphrase();
		// Checked before any pair is taken from memory, so a missing pass phrase loses nothing.
		if (passphrase == null)
		{
			throw new SecurityException("No pass phrase for " + userProfile.getName());
		}
		GRAKeyManager keyManager = userProfile.getGRAKeyManager();
		KeyPair[] keyPairs;
		synchronized (generatedKeyPairs)
		{
			keyPairs = generatedKeyPairs.remove(userProfile.getName());
		}
		boolean[] results = new boolean[ALIASES.length];
		for (int i = 0; i < ALIASES.length; i++)
		{
			// A chain still pending is skipped and its result stays false.
			if (chains[i] == null)
			{
				continue;
			}
			// An expired or not yet valid certificate throws here, leaving any alias handled
			// before it already installed.
			chains[i][0].checkValidity();
			try
			{
				// Without pairs in this process, it falls back to the sealed pending pair of the
				// first issue.
				KeyPair keyPair = keyPairs != null ? keyPairs[i]
					: keyManager.getTmpKeyPair(ALIASES[i], ISinglePendingKeyManager.PENDING_TYPE_ISSUE, passphrase);
				if (!BCFilePendingKeyManager.areEqualPublicKeys(keyPair.getPublic(), chains[i][0].getPublicKey()))
				{
					throw new CertificateException("The " + ALIASES[i] + " certificate does not match its key");
				}
				keyManager.installKeyEntry(ALIASES[i], keyPair.getPrivate(), chains[i], passphrase);
				// The pending pair and transaction id are removed only after the entry is
				// installed.
				keyManager.deleteTmpKeyPair(ALIASES[i], ISinglePendingKeyManager.PENDING_TYPE_ISSUE);
				keyManager.deleteTmpTrxId(ALIASES[i], ISinglePendingKeyManager.PENDING_TYPE_ISSUE);
				results[i] = true;
			}
			catch (InvalidPassphraseException e)
			{
				throw new SecurityException("Invalid pass phrase for the pending keys of " + userProfile.getName(), e);
			}
		}
		// Cleared after the loop, whether or not every chain was stored.
		userProfile.setProfileSetting(GraUtility.PENDING_SETTING, Boolean.FALSE.toString());
		return results;
	}

	/**
	 * Activates at the GRA the certificates that were stored.
	 *
	 * @param stored for each chain whether it was stored
	 * @return for each chain (cipher, signature) whether it is active
	 */
	public boolean[] handleActivationCertificatesRequest(UserProfile userProfile, GRAKeyManager keyManager,
		X509Certificate[][] chains, boolean[] stored) throws SecurityException
	{
		boolean[] results = new boolean[ALIASES.length];
		for (int i = 0; i < ALIASES.length; i++)
		{
			// Both arrays need at least ALIASES.length entries.
			if (stored[i] && chains[i] != null)
			{
				results[i] = activateCertificate(ALIASES[i], userProfile, keyManager, chains[i][0]);
			}
		}
		return results;
	}

	/**
	 * Activates a certificate at the GRA, signed with the user's signature key.
	 *
	 * @return whether the GRA activated it
	 */
	public boolean activateCertificate(String alias, UserProfile userProfile, GRAKeyManager keyManager,
		X509Certificate certificate) throws SecurityException
	{
		try
		{
			// The GRA identifies the certificate by its issuer DN (RFC 2253 form) and its decimal
			// serial number.
			GraUtility.request(userProfile, "activateCertificate", new NameValuePair[] {
				new NameValuePair("account", getAccount(userProfile)), new NameValuePair("type", alias),
				new NameValuePair("issuerDN", certificate.getIssuerX500Principal().getName()),
				new NameValuePair("serialNumber", certificate.getSerialNumber().toString())});
			return true;
		}
		catch (SecurityException e)
		{
			// A SecurityException propagates. Any other failure is logged and reported as false.
			throw e;
		}
		catch (Exception e)
		{
			Log.getDefaultErrorLog().log("Activation of the " + alias + " certificate of " + userProfile.getName()
				+ " failed", e);
			return false;
		}
	}

	/**
	 * Checks at logon that the user's signature certificate is still valid and active.
	 *
	 * @return true when it is
	 */
	public boolean validateAndActivateClientCertificate(UserProfile userProfile)
		throws SecurityException, CertificateException
	{
		GRAKeyManager keyManager = userProfile.getGRAKeyManager();
		X509Certificate certificate = (X509Certificate) keyManager.getVerificationCertificate(userProfile.getPassphrase());
		// An expired or not yet valid certificate throws before the GRA is asked.
		certificate.checkValidity();
		return activateCertificate(GRAKeyManager.SIGNATURE_ALIAS, userProfile, keyManager, certificate);
	}

	/**
	 * Replaces a key before its certificate expires.
	 *
	 * @param reissue true for a new key pair, false to certify the current public key again
	 * @return the new chain
	 * @throws PendingCertException the GRA issues it later
	 */
	public X509Certificate[] handleRequestReissueCertificate(UserProfile userProfile, String alias, boolean reissue,
		int keySize) throws SecurityException, PendingCertException
	{
		GRAKeyManager keyManager = userProfile.getGRAKeyManager();
		char[] passphrase = userProfile.getPassphrase();
		KeyPair keyPair;
		if (reissue)
		{
			try
			{
				KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
				// A size of zero or below means 2048 bits.
				generator.initialize(keySize > 0 ? keySize : DEFAULT_KEY_SIZE);
				keyPair = generator.generateKeyPair();
			}
			catch (Exception e)
			{
				throw new SecurityException("Unable to generate the new " + alias + " key of " + userProfile.getName(), e);
			}
		}
		else
		{
			// Without reissue, the current key pair is certified again.
			keyPair = new KeyPair(keyManager.getCertificate(alias, passphrase).getPublicKey(),
				keyManager.getPrivateKey(alias, passphrase));
		}
		// Sealed before the request, so a pending answer can be completed later by
		// collectPendingCertificates.
		keyManager.storeTmpKeyPair(alias, ISinglePendingKeyManager.PENDING_TYPE_REISSUE, keyPair, passphrase);
		try
		{
			return requestCertificate(userProfile, alias, ISinglePendingKeyManager.PENDING_TYPE_REISSUE, keyPair, null,
				true);
		}
		catch (UserNotFoundException | AuthenticationException e)
		{
			throw new SecurityException("The GRA refused the reissue of " + userProfile.getName() + "'s " + alias
				+ " key", e);
		}
	}

	/**
	 * Collects the certificates of the requests of the given kind still pending at the
	 * GRA and completes them.
	 */
	public void collectPendingCertificates(GRAKeyManager keyManager, String pendingType)
	{
		UserProfile userProfile = keyManager.getUserProfile();
		for (String alias : ALIASES)
		{
			try
			{
				File trxIdFile = keyManager.getTrxIdFile(alias, pendingType);
				// Only aliases with a stored transaction id are asked for.
				if (!trxIdFile.exists())
				{
					continue;
				}
				Properties reply = GraUtility.request(userProfile, "getCertificate", new NameValuePair[] {
					new NameValuePair("account", getAccount(userProfile)),
					new NameValuePair("trxId", keyManager.getTmpTrxId(alias, pendingType))});
				X509Certificate[] chain = GraUtility.getCertificates(reply, "");
				// With no chain yet, the transaction id stays, and the next collection asks again.
				if (chain != null)
				{
					keyManager.completePendingRequest(alias, pendingType, chain, userProfile.getPassphrase());
					activateCertificate(alias, userProfile, keyManager, chain[0]);
				}
			}
			catch (PendingCertException e)
			{
				// Still pending is an expected answer and is only traced.
				if (Debug.isDebugMode(GRAClientSecurityHandler.class))
				{
					Debug.debug("The " + alias + " certificate of " + userProfile.getName() + " is still pending");
				}
			}
			catch (Exception e)
			{
				// Other errors are logged per alias, and the loop goes on.
				Log.getDefaultErrorLog().log("Unable to collect the pending " + alias + " certificate of "
					+ userProfile.getName(), e);
			}
		}
	}

	/**
	 * Backs up the keystores after a change, as a system backup.
	 */
	public File backupSecurity(GRAKeyManager keyManager) throws java.io.IOException
	{
		return GRAKeyManager.backupKeystoreDirectory(
			new File(GRAKeyManager.getBackupDirectory(), GRAKeyManager.generateKeystoreBackupFilename(true)), true);
	}

	/*
	 * Import of keys from keystore files
	 */

	/**
	 * Imports one key pair, from a keystore file, as both the cipher and the signature key.
	 */
	public void handleDualTypeRequest(UserProfile userProfile, String task, File keyFile, char[] password)
		throws SecurityException, CertActivationException
	{
		// Progress goes 0, 30, 60, 100 across reading and the two imports.
		counter = 0;
		KeyStore.PrivateKeyEntry entry = readKeyEntry(keyFile, password);
		counter = 30;
		// The same entry serves both aliases. If the cipher activation fails, the signature key is
		// not imported.
		importKeyEntry(userProfile, GRAKeyManager.CIPHER_ALIAS, entry);
		counter = 60;
		importKeyEntry(userProfile, GRAKeyManager.SIGNATURE_ALIAS, entry);
		counter = 100;
	}

	/**
	 * Imports the cipher key and the signature key from two keystore files.
	 */
	public void handleBothTypeRequest(UserProfile userProfile, GRAKeyManager keyManager, File cipherKeyFile,
		char[] cipherPassword, File signatureKeyFile, char[] signaturePassword)
		throws SecurityException, CertActivationException
	{
		counter = 0;
		// The cipher key is imported and activated before the signature file is read, so a bad
		// signature file leaves the cipher key in place.
		importKeyEntry(userProfile, GRAKeyManager.CIPHER_ALIAS, readKeyEntry(cipherKeyFile, cipherPassword));
		counter = 50;
		importKeyEntry(userProfile, GRAKeyManager.SIGNATURE_ALIAS, readKeyEntry(signatureKeyFile, signaturePassword));
		counter = 100;
	}

	/**
	 * Imports one key, cipher or signature as named by the alias, from a keystore file.
	 */
	public void handleSingleTypeRequest(UserProfile userProfile, String alias, File keyFile, char[] password)
		throws SecurityException, CertActivationException
	{
		counter = 0;
		importKeyEntry(userProfile, alias, readKeyEntry(keyFile, password));
		counter = 100;
	}

	/** Reads the first key entry of a PKCS12 keystore file. */
	protected KeyStore.PrivateKeyEntry readKeyEntry(File keyFile, char[] password) throws SecurityException
	{
		InputStream input = null;
		try
		{
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			input = new FileInputStream(keyFile);
			keyStore.load(input, password);
			// Only the first key entry in the keystore's enumeration order is used.
			// Certificate-only entries are skipped.
			for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();)
			{
				String alias = aliases.nextElement();
				if (keyStore.isKeyEntry(alias))
				{
					// A secret-key entry fails this cast and ends up as the SecurityException
					// below.
					return (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(password));
				}
			}
		}
		catch (Exception e)
		{
			// Every failure, wrong password included, becomes a SecurityException.
			throw new SecurityException("Unable to read the key in " + keyFile, e);
		}
		finally
		{
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (java.io.IOException e)
				{
					// nothing more to do
				}
			}
		}
		// Reached only when the file holds no key entry.
		throw new SecurityException("No key in " + keyFile);
	}

	/**
	 * Stores an imported key (pending until it is stored) and activates its certificate.
	 */
	protected void importKeyEntry(UserProfile userProfile, String alias, KeyStore.PrivateKeyEntry entry)
		throws SecurityException, CertActivationException
	{
		GRAKeyManager keyManager = userProfile.getGRAKeyManager();
		char[] passphrase = userProfile.getPassphrase();
		PrivateKey privateKey = entry.getPrivateKey();
		Certificate[] chain = entry.getCertificateChain();
		// The key is sealed as a pending import first, then completed with the chain. The public
		// key comes from the leaf certificate.
		keyManager.storeTmpKeyPair(alias, ISinglePendingKeyManager.PENDING_TYPE_IMPORT,
			new KeyPair(chain[0].getPublicKey(), privateKey), passphrase);
		try
		{
			keyManager.completePendingRequest(alias, ISinglePendingKeyManager.PENDING_TYPE_IMPORT, chain, passphrase);
		}
		catch (InvalidPassphraseException e)
		{
			throw new SecurityException("Invalid pass phrase for the imported " + alias + " key", e);
		}
		// The key stays stored even when its activation fails.
		if (!activateCertificate(alias, userProfile, keyManager, (X509Certificate) chain[0]))
		{
			throw new CertActivationException("The " + alias + " certificate of " + userProfile.getName()
				+ " (serial " + ((X509Certificate) chain[0]).getSerialNumber().toString(16)
				+ ") was not activated");
		}
	}
}
