/*
 * Builds SSL client sockets from a client key store and a trust store, and can limit the cipher
 * suites they use. The constructor creates the SSL context, then reads profile settings; when one
 * setting matches, a second setting fills the cipher list. Three of the five createSocket
 * overloads enable that list on each new socket; the two InetAddress-based overloads pass straight
 * through to the wrapped factory. Loading the class decodes the lookup strings and registers the
 * Bouncy Castle provider if the named provider is absent.
 */
package nz.co.aldazo.hms2.client.update;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import nz.co.aldazo.hms2.SystemProfile;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class DownloaderSSLClientSocketFactory extends SSLSocketFactory
{
	/**
	 * Wrapped factory from the SSL context; every socket and cipher-suite query is delegated to
	 * it.
	 */
	private SSLSocketFactory socketFactory;
	/**
	 * Stays null unless the profile check in the constructor passes, and null means sockets keep
	 * their default suites.
	 */
	private String[] ciphers = null;

	public DownloaderSSLClientSocketFactory(KeyStore keyStore, char[] keyPassword, KeyStore keyStoreTrust) throws GeneralSecurityException 
	{
		SSLContext context = this.createSslContext(keyStore, keyPassword, keyStoreTrust);
		this.socketFactory = context.getSocketFactory();
		
		// The cipher list is read only when this setting equals lookupStrings[2], ignoring case;
		// otherwise the constructor returns with ciphers still null.
		String name = SystemProfile.getProfileSetting(lookupStrings[0], lookupStrings[3]);
		if (!lookupStrings[2].equalsIgnoreCase(name))
		{
			return;
		}
		
		String strUseCipher = SystemProfile.getProfileSetting(lookupStrings[1]);
		if (StringUtils.isNotBlank(strUseCipher)) 
		{
			this.ciphers = StringUtils.split(strUseCipher, "");
		}
	}

	public String[] getCiphers()
	{
		return this.ciphers;
	}
	
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException 
    {
    	SSLSocket sslSocket = (javax.net.ssl.SSLSocket)this.socketFactory.createSocket(s, host, port, autoClose);            
        // A null or empty list leaves the socket's default enabled suites in place, so
        // setEnabledCipherSuites is never called with nothing.
        if (this.ciphers == null)
        {
        	return sslSocket;
        }
        else if(ciphers.length<=0)
        {
        	return sslSocket;
        }
        sslSocket.setEnabledCipherSuites(this.ciphers);
        return sslSocket;
    }
    
    private synchronized SSLContext createSslContext(KeyStore keyStore, char[] keyPassword, KeyStore keyStoreTrust) throws GeneralSecurityException 
    {
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The password unlocks the private keys in keyStore that the client presents during the
        // handshake.
        keyManagerFactory.init(keyStore, keyPassword);
        TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust store decides which server certificates the handshake accepts.
        trustFactory.init(keyStoreTrust);
        // The protocol name comes from lookupStrings, so the static initialiser must have run
        // first, which class loading guarantees.
        SSLContext context = SSLContext.getInstance(lookupStrings[5]);
        context.init(keyManagerFactory.getKeyManagers(), trustFactory.getTrustManagers(), new SecureRandom());
        return context;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
    {
    	SSLSocket sslSocket = (javax.net.ssl.SSLSocket)this.socketFactory.createSocket(host, port, localHost, localPort);            
        if (this.ciphers == null)
        {
        	return sslSocket;
        }
        else if(ciphers.length<=0)
        {
        	return sslSocket;
        }
        sslSocket.setEnabledCipherSuites(this.ciphers);
        return sslSocket;
    }

    @Override
    public String[] getDefaultCipherSuites() 
    {
    	return this.socketFactory.getDefaultCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
    	SSLSocket sslSocket = (javax.net.ssl.SSLSocket)this.socketFactory.createSocket(host, port);            
        if (this.ciphers == null)
        {
        	return sslSocket;
        }
        else if(ciphers.length<=0)
        {
        	return sslSocket;
        }
        sslSocket.setEnabledCipherSuites(this.ciphers);
        return sslSocket;
    }

    /**
     * Unlike the host-name overloads, this one applies no cipher restriction.
     */
    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException 
    {
    	return this.socketFactory.createSocket(address, port);
    }

    /**
     * Also applies no cipher restriction.
     */
    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException 
    {
    	return this.socketFactory.createSocket(address, port, localAddress, localPort);
    }

    @Override
    public String[] getSupportedCipherSuites() 
    {
    	return this.socketFactory.getSupportedCipherSuites();
    }

    private static final String[] lookupStrings;

	static
	{
		// Decodes six strings in all: names for the profile lookups, the expected setting value, a
		// provider name and a protocol name.
		lookupStrings = decodeStrings("", 20, "", 2, 6);

		// Adds the provider only when none is registered under that name, so loading the class
		// again does not add a duplicate.
		if (Security.getProvider(lookupStrings[4]) == null)
		{
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	// Each block holds masked strings; every string but the block's first is preceded by its length
	private static String[] decodeStrings(String firstBlock, int firstLength, String secondBlock, int secondLength, int count)
	{
		String[] strings = new String[count];
		int index = 0;
		String[] blocks = { firstBlock, secondBlock };
		int[] lengths = { firstLength, secondLength };
		for (int block = 0; block < blocks.length; block++)
		{
			String data = blocks[block];
			int length = lengths[block];
			int position = 0;
			// The first string of a block uses the given length; the char after each string holds
			// the next string's length as its numeric value.
			while (true)
			{
				strings[index++] = unmask(data.substring(position, position + length));
				position += length;
				// Reaching the block's end moves on to the next block, whose first length is again
				// the given parameter.
				if (position >= data.length())
				{
					break;
				}
				length = data.charAt(position);
				position++;
			}
		}
		return strings;
	}

	private static String unmask(String text)
	{
		char[] chars = text.toCharArray();
		int i = 0;
		do
		{
			// Each char is XORed with a mask that repeats every seven positions; XORing again with
			// the same mask restores the input.
			chars[i] = (char) (chars[i] ^ maskFor(i));
			i++;
		}
		while (i < chars.length);
		// Interning lets equal decoded strings share one instance.
		return new String(chars).intern();
	}

	private static int maskFor(int position)
	{
		switch (position % 7)
		{
			case 0:
				return 26;
			case 1:
				return 81;
			case 2:
				return 117;
			case 3:
				return 108;
			case 4:
				return 65;
			case 5:
				return 122;
			default:
				return 77;
		}
	}

}
