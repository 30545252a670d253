package nz.co.aldazo.hms2.security;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.SecurityException;
import nz.co.aldazo.hms2.exception.UserNotFoundException;

import org.apache.commons.httpclient.NameValuePair;

/**
 * Certificates of the other messaging parties, as published by the GRA, over the CA
 * keystore of {@link CertificateManager}. Current certificates are cached by
 * account until {@link #removeCaches()}.
 */
public class GRACertificateManager extends CertificateManager
{
	private static GRACertificateManager graInstance = null;

	private static final String ENCRYPTION = GRAKeyManager.CIPHER_ALIAS;
	private static final String VERIFICATION = GRAKeyManager.SIGNATURE_ALIAS;
	private static final String PREVIOUS = "previous.";

	private final Map<String, X509Certificate> encryptionCache = new HashMap<String, X509Certificate>();
	private final Map<String, X509Certificate> verificationCache = new HashMap<String, X509Certificate>();

	/** Set once the caches are shut down: certificates are then always read from the GRA. */
	private boolean cacheShutdown = false;

	@SuppressWarnings("deprecation")
	protected GRACertificateManager()
	{
		super();
	}

	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public static synchronized GRACertificateManager getGRAInstance()
	{
		if (graInstance == null)
		{
			graInstance = new GRACertificateManager();
		}
		return graInstance;
	}

	public static GRACertificateManager getInstance()
	{
		// Returns the same instance as getGRAInstance.
		return getGRAInstance();
	}

	/** The profile whose client key opens the connection to the GRA. */
	private static UserProfile getConnectingProfile()
	{
		UserProfile[] profiles = SystemProfile.getActiveUserProfiles();
		// The request goes out under the first active profile, or under null when no profile is
		// active.
		return profiles != null && profiles.length > 0 ? profiles[0] : null;
	}

	/**
	 * Reads from the GRA the certificates of an account.
	 *
	 * @param type cipher or signature
	 * @param prefix "" for the current certificate, "previous." for the replaced ones
	 */
	protected X509Certificate[] fetchCertificates(String account, String type, String prefix)
		throws SecurityException, ConnectionException
	{
		try
		{
			Properties reply = GraUtility.request(getConnectingProfile(), "getCertificates", new NameValuePair[] {
				new NameValuePair("account", account), new NameValuePair("type", type)});
			return GraUtility.getCertificates(reply, prefix);
		}
		catch (UserNotFoundException e)
		{
			throw new SecurityException("The GRA does not know " + account, e);
		}
	}

	private X509Certificate getCurrentCertificate(Map<String, X509Certificate> cache, String account, String type,
		boolean reload) throws SecurityException, ConnectionException
	{
		// Locking the map serialises the fetches of one cache. A caller for any account waits for
		// a fetch in progress instead of asking the GRA too.
		synchronized (cache)
		{
			// A reload still puts the fresh certificate into the cache. After shutdown the cache
			// is never read or written.
			X509Certificate certificate = reload || cacheShutdown ? null : cache.get(account);
			if (certificate == null)
			{
				X509Certificate[] chain = fetchCertificates(account, type, "");
				if (chain == null)
				{
					// Nothing is cached for an account without a certificate, so the next call
					// asks the GRA again.
					return null;
				}
				// Only the first, leaf certificate of the chain is kept and returned.
				certificate = chain[0];
				// The date check runs before caching, so if it throws nothing is cached.
				validateCertificateDate(certificate, false);
				if (!cacheShutdown)
				{
					cache.put(account, certificate);
				}
				if (Debug.isDebugMode(GRACertificateManager.class))
				{
					Debug.debug("Read the " + type + " certificate of " + account + " from the GRA");
				}
			}
			return certificate;
		}
	}

	/** @return the certificate to encrypt messages for the account, or null when it has none */
	public Certificate getEncryptionCertificate(String account) throws SecurityException, ConnectionException
	{
		return getCurrentCertificate(encryptionCache, account, ENCRYPTION, false);
	}

	/**
	 * @param reload true to read the certificate again from the GRA instead of the cache
	 * @return the certificate to verify messages of the account, or null when it has none
	 */
	public Certificate getVerificationCertificate(String account, boolean reload)
		throws SecurityException, ConnectionException
	{
		return getCurrentCertificate(verificationCache, account, VERIFICATION, reload);
	}

	/** @return the replaced verification certificates of the account (maybe none) */
	public Certificate[] getPreviousVerificationCertificates(String account)
		throws SecurityException, ConnectionException
	{
		X509Certificate[] certificates = fetchCertificates(account, VERIFICATION, PREVIOUS);
		return certificates == null ? new Certificate[0] : certificates;
	}

	/** Reads again from the GRA the encryption certificate the account has online. */
	public Certificate getCurrentOnlineEncryptionCertificate(String account)
		throws SecurityException, ConnectionException
	{
		return getCurrentCertificate(encryptionCache, account, ENCRYPTION, true);
	}

	/** Reads again from the GRA the verification certificate the account has online. */
	public Certificate getCurrentOnlineSignatureCertificate(String account)
		throws SecurityException, ConnectionException
	{
		return getCurrentCertificate(verificationCache, account, VERIFICATION, true);
	}

	public void removeCaches()
	{
		// Each map is cleared under its own lock, the same lock its readers take.
		synchronized (encryptionCache)
		{
			encryptionCache.clear();
		}
		synchronized (verificationCache)
		{
			verificationCache.clear();
		}
	}

	public void shutdownCacheManager()
	{
		removeCaches();
		// From now on every look-up goes to the GRA.
		cacheShutdown = true;
	}
}
