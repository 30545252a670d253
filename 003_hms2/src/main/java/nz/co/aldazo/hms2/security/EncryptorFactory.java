package nz.co.aldazo.hms2.security;

import nz.co.aldazo.hms2.connection.global.response.MessagingConstant;

import org.apache.commons.lang.StringUtils;

/**
 * Creates the encryption handler a message asks for: the {@link DefaultEncryptor} when
 * the message's encryption interface names none or names an encryption type of
 * {@link MessagingConstant.EncryptionType} (<code>HMS</code>, <code>XSP</code>), else
 * the class it names.
 */
public class EncryptorFactory
{
	public IEncryptor createEncryptor(String className)
		throws ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		// The trimmed name is compared case-sensitively. " HMS " gives the default, but "hms" is
		// loaded as a class name.
		if (StringUtils.isBlank(className) || isEncryptionType(className.trim()))
		{
			return new DefaultEncryptor();
		}
		// The named class needs a no-argument constructor and must implement IEncryptor, else the
		// cast throws ClassCastException.
		return (IEncryptor) Class.forName(className.trim()).newInstance();
	}

	private static boolean isEncryptionType(String name)
	{
		for (MessagingConstant.EncryptionType type : MessagingConstant.EncryptionType.values())
		{
			if (type.name().equals(name))
			{
				return true;
			}
		}
		return false;
	}
}
