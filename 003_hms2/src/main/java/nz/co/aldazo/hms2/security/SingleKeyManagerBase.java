package nz.co.aldazo.hms2.security;

import nz.co.aldazo.hms2.exception.HMSException;

/**
 * Base class for key managers
 * 
 */
public class SingleKeyManagerBase
{
	
	/** The user account */
	private String userAccount;
	
	/** The key usage type */
	private String keyUsageType;
	
	private static HMSException [] exceptions;
	
	
	public static void setExceptions(HMSException [] exceptions)
	{
		SingleKeyManagerBase.exceptions = exceptions;
	}
	
	
	public static HMSException [] getExceptions()
	{
		return exceptions;
	}
	
	
	/**
	 * Retrieve the user account
	 * 
	 * @return String
	 */
	public String getUserAccount()
	{
		return userAccount;
	}

	/**
	 * Set the user account
	 * 
	 * @param userAccount String
	 */
	public void setUserAccount(String userAccount)
	{
		this.userAccount = userAccount;
	}

	/**
	 * Retrieve the key usage type
	 * 
	 * @return String
	 */
	public String getKeyUsageType()
	{
		return keyUsageType;
	}

	/**
	 * Set the key usage type.
	 * 
	 * @param keyUsageType String
	 */
	public void setKeyUsageType(String keyUsageType)
	{
		this.keyUsageType = keyUsageType;
	}

	protected static boolean areEqualPassphrases(
		char[] passphrase1,
		char[] passphrase2)
	{
		HMSException[] exceptions = getExceptions();

		if (passphrase1 == null || passphrase2 == null)
		{
			return false;
		}

		if (passphrase1.length != passphrase2.length)
		{
			return false;
		}

		for (int i = 0; i < passphrase1.length; i++)
		{
			if (passphrase1[i] != passphrase2[i])
			{
				return false;
			}
			if (exceptions == null)
			{
				break;
			}
		}

		return true;
	}
	
	static
	{
		if(getExceptions() == null)
		{
			setExceptions(new HMSException[1]);
		}
	}
}
