package nz.co.aldazo.hms2.messaging;

import com.swiftmq.net.SocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.httpclient.HttpSenderUtils;
import nz.co.aldazo.hms2.security.GRACertificateManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * This secure socket factory holds a SSLSocketFactory, used to create client
 * sockets, and a SSLServerSocketFactory, used to create server sockets.
 * 
 */
public class HmsJSSESocketFactory implements SocketFactory {

    private SSLServerSocketFactory serverSocketFactory;
    private SSLSocketFactory socketFactory;
    private boolean needClientAuth;

    /**
     * Constructor. Creates the SSL socket factories from the CA key store and,
     * where client authentication is configured, the HTTPS key store.
     */
    public HmsJSSESocketFactory() throws Exception {                 
               
        /* Load the CA key store */
        KeyStore caKeyStore = loadCaKeyStore();
        KeyStore httpsKeyStore = null;
      
        /*
         * Client authentication is only needed when it is enabled in the
         * system profile.
         */
        if (decodedStrings[4].equals(
                SystemProfile.getProfileSetting(decodedStrings[2],
                decodedStrings[0]))) 
        {
            needClientAuth = true;
            
            /* Load the https key store */
            httpsKeyStore = loadHttpsKeyStore();
            
        } else 
            needClientAuth = false;
        
        /* Create the SSL context */
        SSLContext ctx = createSslContext(httpsKeyStore, caKeyStore);
        socketFactory = ctx.getSocketFactory();
        serverSocketFactory = ctx.getServerSocketFactory();
    }

    // =================================================================
    // END Constructor
    // =================================================================

    /**
     * Loads the CA key store for HTTPS certificates.
     */
    private static KeyStore loadCaKeyStore() throws Exception {

        /* Get a handle to the GRA certificate manager */
        GRACertificateManager manager = GRACertificateManager.getInstance();

        KeyStore keyStore = manager.getCAKeyStore();

        return keyStore;
    }

    /**
     * Loads the HTTPS key store.
     */
    private static KeyStore loadHttpsKeyStore() throws Exception {
        return HttpSenderUtils.getHttpsKeyStore();
    }

    // =================================================================
    // BEGIN client socket methods
    // =================================================================

    public Socket createSocket(String host, int port) throws IOException {
        return socketFactory.createSocket(host, port);
    }

    public Socket createSocket(String host, int port, boolean isClient) 
	throws IOException {    
        return socketFactory.createSocket(host, port);
    }

    public Socket createSocket(InetAddress address, int port)
	throws IOException {
        return socketFactory.createSocket(address, port);
    }

    public Socket createSocket(InetAddress address, int port, boolean isClient) 
    throws IOException {
        return socketFactory.createSocket(address, port);
    }

    // =================================================================
    // END client socket methods
    // =================================================================

    // =================================================================
    // BEGIN server socket methods
    // =================================================================

    public ServerSocket createServerSocket(int port) throws IOException 
    {
        SSLServerSocket soc = (SSLServerSocket) serverSocketFactory.
        	createServerSocket(port);

        if (needClientAuth) {
            soc.setNeedClientAuth(true);
        }
        return soc;
    }

    public ServerSocket createServerSocket(int port, int backlog)
	throws IOException {

        SSLServerSocket soc = (SSLServerSocket) serverSocketFactory.
        	createServerSocket(port, backlog);

        if (needClientAuth) {
            soc.setNeedClientAuth(true);
        }
        return soc;
    }

    public ServerSocket createServerSocket(int port, int backlog, 
	InetAddress ifAddress) throws IOException {
    	
        SSLServerSocket soc = (SSLServerSocket) serverSocketFactory
                .createServerSocket(port, backlog, ifAddress);

        if (needClientAuth) {
            soc.setNeedClientAuth(true);
        }

        return soc;
    }
    
    // =================================================================
    // END server socket methods
    // =================================================================

    /*
     * Utility method for constructing an SSLContext from configuration items.
     */
    private synchronized SSLContext createSslContext(
            KeyStore httpsKeyStore, KeyStore caKeyStore)
            throws GeneralSecurityException 
    {
        KeyManagerFactory keyMgrFactory = KeyManagerFactory
                .getInstance(KeyManagerFactory.getDefaultAlgorithm());
 
    	 /* If we need client authentication */
        if (needClientAuth)
        {
        	keyMgrFactory.init(httpsKeyStore, null);
        }
        
        /* Otherwise we don't authenticate the client */
        else
        {
        	keyMgrFactory.init(null, null);
        }

        TrustManagerFactory trustMgrFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustMgrFactory.init(caKeyStore);

        SSLContext res = SSLContext.getInstance(decodedStrings[3]);
        
        // Finally initialise the SSL context
        res.init(keyMgrFactory.getKeyManagers(), trustMgrFactory
                .getTrustManagers(), new SecureRandom());

        return res;
    }
    
    private static final String[] decodedStrings;
    static {
		String[] strings = new String[5];
		int index = 0;

		String encodedString = "";
		int encodedLength = "".length();
		char chunkLength = '\u0004';
		int offset = -1;
		int key = 67;
		boolean secondPart = false;

		while (true) {
			String chunk = encodedString.substring(++offset,
					offset + chunkLength);
			char[] chars = chunk.toCharArray();
			int position = 0;

			do {
				int mask;

				switch (position % 7) {
				case 0:
					mask = 51;
					break;
				case 1:
					mask = 87;
					break;
				case 2:
					mask = 37;
					break;
				case 3:
					mask = 64;
					break;
				case 4:
					mask = 7;
					break;
				case 5:
					mask = 105;
					break;
				default:
					mask = 124;
					break;
				}

				chars[position] = (char) (chars[position] ^ (key ^ mask));
				position++;
			} while (position < chars.length);

			strings[index++] = new String(chars).intern();

			if ((offset += chunkLength) < encodedLength) {
				chunkLength = encodedString.charAt(offset);
				continue;
			}

			if (secondPart)
				break;

			/* Move on to the second encoded part */
			encodedString = "";
			encodedLength = "".length();
			chunkLength = '\u0003';
			offset = -1;
			key = 40;
			secondPart = true;
		}

		decodedStrings = strings;

		// Check if the additional cryptographic provider is available and,
		// if not, install it.
		if (Security.getProvider(decodedStrings[1]) == null)
			Security.addProvider(new BouncyCastleProvider());
	}
}
