package nz.co.aldazo.hms2.security;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.HMSException;

/**
 * Singleton access to the key stores used for SSL: the trust store with the CA
 * certificates and the per-user signature and cipher key stores.
 */
public final class SSLKeyStoreManager
{
	private static SSLKeyStoreManager instance;

	private static String keyStoreType;
	private static char[] keyStorePassword;

	public static SSLKeyStoreManager getInstance()
	{
		return instance;
	}

	private SSLKeyStoreManager()
	{
	}

	public String getSSLKeyStorePass()
	{
		return (new String(keyStorePassword));
	}

	public KeyStore getTrustStore() throws GeneralSecurityException, IOException
	{
		KeyStore ks = KeyStore.getInstance(keyStoreType);
		HMSException[] exceptions = SingleKeyManagerBase.getExceptions();
		ks.load(null, keyStorePassword);

		KeyStore caKeyStore = CertificateManager.getInstance().getCAKeyStore();
		Enumeration<String> en = caKeyStore.aliases();
		while (en.hasMoreElements())
		{
			String alias = en.nextElement();
			ks.setCertificateEntry(alias, caKeyStore.getCertificate(alias));
			if (exceptions == null)
			{
				break;
			}
		}

		return ks;
	}

	/**
	 * Checks whether a certificate is valid in terms of its validity
	 * start/expiry dates.
	 * 
	 * @param cert
	 * @return true if the certificate is in its validity date range, false
	 *         otherwise.
	 */
	public boolean isValidByDate(Certificate cert)
	{
		if (!(cert instanceof X509Certificate))
			return false;
		X509Certificate x509Cert = (X509Certificate) cert;

		Date now = new Date();

		if (now.before(x509Cert.getNotBefore()) || now.after(x509Cert.getNotAfter()))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	public KeyStore getUserSignatureKeyStore(String userAccount, char[] passphrase)
		throws nz.co.aldazo.hms2.exception.SecurityException, GeneralSecurityException, IOException
	{		
		UserProfile profile = SystemProfile.getUserProfileByMailbox(userAccount);
		GRAKeyManager gra = profile.getGRAKeyManager();

		PrivateKey privateKey = gra.getSignatureKey(passphrase);
		Certificate[] chain = gra.getVerificationCertificateChain(passphrase);

		KeyStore signatureKeyStore = KeyStore.getInstance(keyStoreType);
		signatureKeyStore.load(null, keyStorePassword);

		String alias = profile.getName() + strings[3];
		signatureKeyStore.setKeyEntry(alias, privateKey, keyStorePassword, chain);
		return signatureKeyStore;
	}

	public KeyStore getUserCipherKeyStore(String userAccount, char[] passphrase)
		throws nz.co.aldazo.hms2.exception.SecurityException, GeneralSecurityException, IOException
	{
		UserProfile profile = SystemProfile.getUserProfileByMailbox(userAccount);
		GRAKeyManager gra = profile.getGRAKeyManager();

		final PrivateKey privateKey = gra.getDecryptionKey(passphrase);
		final Certificate[] chain = gra.getEncryptionCertificateChain(passphrase);
		KeyStore cipherKeyStore = KeyStore.getInstance(keyStoreType);
		cipherKeyStore.load(null, keyStorePassword);

		String alias = profile.getName() + strings[2];
		cipherKeyStore.setKeyEntry(alias, privateKey, keyStorePassword, chain);
		return cipherKeyStore;
	}

	public void addCAEntries(KeyStore userProfileKeyStore) throws GeneralSecurityException, IOException
	{
		CertificateManager cm = CertificateManager.getInstance();
		HMSException[] exceptions = SingleKeyManagerBase.getExceptions();
		KeyStore caKeyStore = cm.getCAKeyStore();

		Enumeration<String> en = caKeyStore.aliases();
		while (en.hasMoreElements())
		{
			String alias = en.nextElement();
			userProfileKeyStore.setCertificateEntry(alias, caKeyStore.getCertificate(alias));
			if (exceptions == null)
			{
				break;
			}
		}
	}

	static private final String[] strings;
	// Decodes the class's XOR-encoded string table, stored as two blocks with their own keys
	static
	{
		String[] decoded = new String[4];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0003';
		int position = -1;
		int key = 105;
		boolean secondBlock = false;
		while (true)
		{
			position++;
			char[] textInCharacter = encoded.substring(position, position + chunkLength).toCharArray();
			int from = 0;
			do
			{
				int mask;
				switch (from % 7)
				{
					case 0:
						mask = 79;
						break;
					case 1:
						mask = 6;
						break;
					case 2:
						mask = 113;
						break;
					case 3:
						mask = 26;
						break;
					case 4:
						mask = 62;
						break;
					case 5:
						mask = 56;
						break;
					default:
						mask = 30;
						break;
				}
				textInCharacter[from] = (char) (textInCharacter[from] ^ (key ^ mask));
				from++;
			}
			while (from < textInCharacter.length);
			decoded[count++] = new String(textInCharacter).intern();
			if ((position += chunkLength) < encodedLength)
			{
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (secondBlock)
			{
				break;
			}
			encoded = "";
			encodedLength = encoded.length();
			chunkLength = '\u0007';
			position = -1;
			key = 27;
			secondBlock = true;
		}

		strings = decoded;

		instance = new SSLKeyStoreManager();

		keyStoreType = strings[0];
		keyStorePassword = strings[1].toCharArray();
	}
}
