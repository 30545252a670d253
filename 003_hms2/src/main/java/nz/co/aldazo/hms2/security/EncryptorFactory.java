package nz.co.aldazo.hms2.security;

import org.apache.commons.lang.StringUtils;

/**
 * Creates the encryption handler a message asks for: the class named by the
 * message's encryption interface, or the {@link DefaultEncryptor} when it names none.
 */
public class EncryptorFactory
{
	public IEncryptor createEncryptor(String className)
		throws ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		if (StringUtils.isBlank(className))
		{
			return new DefaultEncryptor();
		}
		return (IEncryptor) Class.forName(className.trim()).newInstance();
	}
}
