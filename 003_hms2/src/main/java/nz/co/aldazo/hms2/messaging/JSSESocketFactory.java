package nz.co.aldazo.hms2.messaging;

import com.swiftmq.net.SocketFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import nz.co.aldazo.hms2.FileUtils;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Supplies TLS client and server sockets to the SwiftMQ socket-factory contract from one SSL
 * context. Class initialisation builds a string table from encoded segments and registers a
 * security provider if needed. The constructor then loads a trust store and a key store from files
 * named by system properties, builds the context through getContext and keeps its two factories.
 * Each createSocket overload uses the client factory; each createServerSocket overload uses the
 * server factory and adds a client-certificate requirement when the flag read at construction is
 * set.
 */
public class JSSESocketFactory implements SocketFactory, Serializable {

	private static final long serialVersionUID = 948394336836392138L;
	
	/**
	 * Both factories come from the same context, so client and server sockets share one key and
	 * trust configuration.
	 */
	private SSLServerSocketFactory serverSocketFactory;
	private SSLSocketFactory clientSocketFactory;
	
	/**
	 * Fixed at construction; changing the system property later does not affect this instance.
	 */
	private boolean clientAuthenticationEnabled;
	
	static {
		// The table has room for exactly 22 entries; the segments must decode to no more, or the
		// index overflows.
		String[] strings = new String[22];
		int count = 0;
		
		// Each segment is a run of chunks; every chunk after the first is preceded by a char holding its length.
		String[] segments = { "", "" };
		int[] firstLengths = { 24, 18 };
		int[] keys = { 114, 77 };
		int[] masks = { 46, 120, 92, 98, 15, 8, 70 };
		
		// Each segment starts with its own first chunk length and XOR key.
		for (int segment = 0; segment < segments.length; segment++) {
			String encoded = segments[segment];
			int length = encoded.length();
			int chunkLength = firstLengths[segment];
			int position = -1;
			
			while (true) {
				position++;
				// Position has already skipped the length char, so the chunk starts just after it.
				char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
				int index = 0;
				do {
					// The XOR value mixes the segment key with a mask that cycles every seven
					// chars.
					chars[index] = (char) (chars[index] ^ (keys[segment] ^ masks[index % 7]));
					index++;
				} while (index < chars.length);
				strings[count++] = new String(chars).intern();
				
				position += chunkLength;
				if (position >= length)
					break;
				// The char after a chunk gives the next chunk's length; decoding stops once the
				// position reaches the segment end.
				chunkLength = encoded.charAt(position);
			}
		}
		stringTable = strings;
		
		TRUST_STORE_TYPE = strings[21];
		KEY_STORE_PASSWORD = strings[4];
		CLIENT_AUTHENTICATION_ENABLED = strings[20];
		KEY_STORE = strings[15];
		TRUST_STORE_PASSWORD = strings[9];
		KEY_STORE_TYPE = strings[8];
		TRUST_STORE = strings[11];
		
		// Adds the Bouncy Castle provider only if no provider with the table's name is registered
		// yet.
		if (Security.getProvider(strings[2]) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}
	
	private static final String TRUST_STORE;
	private static final String TRUST_STORE_PASSWORD;
	private static final String TRUST_STORE_TYPE;
	
	private static final String KEY_STORE;
	private static final String KEY_STORE_TYPE;
	private static final String KEY_STORE_PASSWORD;
	
	private static final String CLIENT_AUTHENTICATION_ENABLED;
	private static final String[] stringTable;
	
	/**
	 * Any failure is printed and then rethrown, so no half-built factory is returned.
	 */
	public JSSESocketFactory() throws Exception {
		try {
			KeyStore trustStore = getTrustStore();
			KeyStore keyStore = getKeyStore();
			
			SSLContext context;
			try {
				context = getContext(keyStore, trustStore);
				clientSocketFactory = context.getSocketFactory();
				serverSocketFactory = context.getServerSocketFactory();
			} catch (Exception e) {
				throw asException(e);
			}
			// Client authentication is on only when the property value exactly equals the table
			// entry; a missing property gives false.
			clientAuthenticationEnabled = stringTable[18].equals(System.getProperty(stringTable[12]));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	private static KeyStore getTrustStore() throws Exception {
		InputStream is = null;
		try {
			// The file must exist, or a FileNotFoundException names its absolute path.
			File trustStoreFile = FileUtils.getFixedPath(System.getProperty(stringTable[10]));
			
			try {
				if (!trustStoreFile.exists())
					throw new FileNotFoundException(stringTable[7] + trustStoreFile.getAbsolutePath() + stringTable[5]);
			} catch (IOException e) {
				throw asException(e);
			}
			
			String keyStoreType = System.getProperty(stringTable[6]);
			String keyStorePassword = System.getProperty(stringTable[14]);
			// The store type and password properties must be set; a null password fails at
			// toCharArray.
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			is = new FileInputStream(trustStoreFile);
			keyStore.load(is, keyStorePassword.toCharArray());
			return keyStore;
			
		} finally {
			try {
				if (is != null)
					is.close();
			}
			catch (IOException e) {
				// ignore
			}
		}
	}
	
	/**
	 * Works like getTrustStore, but reads other properties and asks for a named provider.
	 */
	private static KeyStore getKeyStore() throws Exception {
		InputStream is = null;
		try {
			File keyStoreFile = FileUtils.getFixedPath(System.getProperty(stringTable[1]));
			
			try {
				if (!keyStoreFile.exists())
					throw new FileNotFoundException(stringTable[3] + keyStoreFile.getAbsolutePath() + stringTable[17]);
			} catch (IOException e) {
				throw asException(e);
			}
			
			String keyStoreType = System.getProperty(stringTable[16]);
			String keyStorePassword = System.getProperty(stringTable[0]);
			KeyStore keyStore = KeyStore.getInstance(keyStoreType, stringTable[13]);
			is = new FileInputStream(keyStoreFile);
			keyStore.load(is, keyStorePassword.toCharArray());
			return keyStore;
			
		} finally {
			try {
				if (is != null)
					is.close();
			}
			catch (IOException e) {
				// ignore
			}
		}
	}

	@Override
	public Socket createSocket(String host, int port) throws UnknownHostException, IOException {
		return (SSLSocket) clientSocketFactory.createSocket(host, port);
	}

	/**
	 * The TCP no-delay flag is not passed on; this returns the same socket as the two-argument
	 * form.
	 */
	@Override
	public Socket createSocket(String host, int port, boolean useTcpNoDelay) throws UnknownHostException, IOException {
		return (SSLSocket) clientSocketFactory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port) throws UnknownHostException, IOException {
		return (SSLSocket) clientSocketFactory.createSocket(address, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, boolean useTcpNoDelay) throws UnknownHostException, IOException {
		return (SSLSocket) clientSocketFactory.createSocket(address, port);
	}

	/**
	 * An IOException goes through asException and then rethrow, which throws it unchanged.
	 */
	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		SSLServerSocket serverSocket;
		try {
			try {
				serverSocket = (SSLServerSocket)serverSocketFactory.createServerSocket(port);
				if (clientAuthenticationEnabled)
					serverSocket.setNeedClientAuth(true);
				return serverSocket;
			} catch (IOException e) {
				throw asException(e);
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	@Override
	public ServerSocket createServerSocket(int port, int backlog) throws IOException {
		SSLServerSocket serverSocket;
		try {
			try {
				serverSocket = (SSLServerSocket)serverSocketFactory.createServerSocket(port, backlog);
				if (clientAuthenticationEnabled)
					serverSocket.setNeedClientAuth(true);
				return serverSocket;
			} catch (IOException e) {
				throw asException(e);
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	@Override
	public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddress) throws IOException {
		SSLServerSocket serverSocket;
		try {
			try {
				serverSocket = (SSLServerSocket)serverSocketFactory.createServerSocket(port, backlog, bindAddress);
				if (clientAuthenticationEnabled)
					serverSocket.setNeedClientAuth(true);
				return serverSocket;
			} catch (IOException e) {
				throw asException(e);
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Key managers recover keys with a null password; the protocol name comes from the table, with
	 * a fresh SecureRandom.
	 */
	private synchronized SSLContext getContext(KeyStore keyStore, KeyStore trustStore)
			throws GeneralSecurityException {

		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, null);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(trustStore);

		SSLContext context = SSLContext.getInstance(stringTable[19]);
		context.init(
			keyManagers.getKeyManagers(), 
			trustManagers.getTrustManagers(), 
			new SecureRandom());
		return context;
	}
	/**
	 * Returns its argument unchanged.
	 */
	private static Exception asException(Exception e) {
		return e;
	}
	/**
	 * Throws any Throwable without a checked declaration; the RuntimeException return type lets
	 * callers write throw rethrow(e).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
		throw (T)e;
	}
}
