package nz.co.aldazo.hms2.security;

import java.security.Provider;
import java.security.Security;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.SystemProfile;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Factory for security providers. If the profile setting "security.provider" is
 * set then the provider is instantiated from that class name using
 * Class.forName. Failing this, BouncyCastle will be used.
 */
public class SecurityProvider
{

	private static String providerName;
	private static Provider provider;
	private static boolean initialized;
	public static final Provider DEFAULT_PROVIDER = new BouncyCastleProvider();
	
	static
	{
		String providerClassName = SystemProfile.getProfileSetting("security.provider");

		// if providerClassName is null, just use the default BouncyCastle provider
		if (providerClassName == null)
		{
			provider = DEFAULT_PROVIDER;
			providerName = provider.getName();
		}
		else
		{
			// use Class.forName to instantiate a provider of the specified name
			// if there is a problem then get BouncyCastle
			try
			{
				provider = (Provider) Class.forName(providerClassName).newInstance();
				providerName = provider.getName();
			}
			catch (Exception e)
			{
				if (Debug.isDebugMode(SecurityProvider.class))
				{
					Log.getDefaultDebugLog().log(
						"SecurityProvider static initialiser: "
							+ "failed to instantiate nominated provider " + providerClassName + ".", e);
				}
				provider = DEFAULT_PROVIDER;
				providerName = provider.getName();
			}
		}

		if (Security.getProvider(providerName) == null)
		{
			try
			{
				Security.addProvider(provider);
				initialized = true;
			}
			catch (Throwable t)
			{
				if (Debug.isDebugMode(SecurityProvider.class))
				{
					Debug.debug("SecurityProvider static initialiser: Security.addProvider() failed.", t);
				}
				Log.getDefaultErrorLog().log("Unable to install " + providerName + " as a cryptographic provider.", t);
			}
		}
		else
		{
			initialized = true;
		}
	}

	
	public static Provider getProvider()
	{
		if (!initialized)
			throw new IllegalStateException("SecurityProvider was not initialised");

		return provider;
	}

	
	public static String getProviderName()
	{
		if (!initialized)
			throw new IllegalStateException("SecurityProvider was not initialised");

		return providerName;
	}
}
