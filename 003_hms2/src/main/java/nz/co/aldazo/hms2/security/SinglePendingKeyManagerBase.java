package nz.co.aldazo.hms2.security;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;

/**
 * Base class for all GRA managers of pending keys
 * 
 */
public abstract class SinglePendingKeyManagerBase extends SingleKeyManagerBase
	implements ISinglePendingKeyManager
{
	@Override
	public KeyPair generateKeyPair(
		int keySize)
		throws NoSuchAlgorithmException, NoSuchProviderException
	{
		KeyPairGenerator generator = getKeyPairGenerator(keySize);

		KeyPair keyPair = generator.generateKeyPair();

		return keyPair;
	}

	@Override
	public PKCS10CertificationRequest createCSR(X509Name issuer, KeyPair keyPair)
		throws nz.co.aldazo.hms2.exception.SecurityException
	{
		try
		{
			PKCS10CertificationRequest nextCSR =
				new PKCS10CertificationRequest(
					strings[0],
					issuer,
					keyPair.getPublic(),
					null,
					keyPair.getPrivate(),
					getProvider().getName());

			return nextCSR;
		}
		catch (Exception e)
		{
			throw new nz.co.aldazo.hms2.exception.SecurityException(strings[1], e);
		}
	}

	protected abstract KeyPairGenerator getKeyPairGenerator(int keySize)
		throws NoSuchAlgorithmException, NoSuchProviderException;

	protected abstract Provider getProvider();

	static private final String[] strings;
	// Decodes the class's XOR-encoded string table
	static
	{
		String[] decoded = new String[2];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u000B';
		int position = -1;
		int key = 72;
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
						mask = 98;
						break;
					case 1:
						mask = 91;
						break;
					case 2:
						mask = 15;
						break;
					case 3:
						mask = 16;
						break;
					case 4:
						mask = 99;
						break;
					case 5:
						mask = 91;
						break;
					default:
						mask = 32;
						break;
				}
				textInCharacter[from] = (char) (textInCharacter[from] ^ (key ^ mask));
				from++;
			}
			while (from < textInCharacter.length);
			decoded[count++] = new String(textInCharacter).intern();
			if ((position += chunkLength) >= encodedLength)
				break;
			chunkLength = encoded.charAt(position);
		}

		strings = decoded;
	}
}
