/*
 * Configures mutual TLS on a CXF client proxy for the profile loader service. It loads a key store
 * and a trust store from file paths and passwords copied from the builder, turns them into key and
 * trust managers using the JVM default algorithms, and installs them as TLS client parameters on
 * the proxy's HTTP conduit. Store types and the trust store provider name come from the static MSG
 * table, which the static initializer fills. Each call to configureHttpsConnection reads both
 * store files again.
 */
package nz.co.aldazo.hms2.profileloaderws;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import net.zalnoren.common.lang.StringUtils;

import nz.co.aldazo.hms2.profileloaderws.wsimport.IProfileLoaderService;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.transport.http.HTTPConduit;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class IisSslAdapter {
	
    private static final String PKCS12;
	private static final String SSL_PROTOCOL;
	private static final String DEFAULT_PROVIDER = "";
	private static final String NOVELL_JSSE_PROVIDER;
	
	/**
	 * The passwords are turned into char arrays when stores load, so a null password fails there
	 * with a NullPointerException.
	 */
	private final String keyStorePassword;
	private final String trustStorePassword;
	private final String keyStorePath;
	private final String trustStorePath;

	private static final String[] MSG;
    
    public IisSslAdapter(IisSslAdapterBuilder builder) {
        keyStorePassword = builder.getKeyStorePassword();
        trustStorePassword = builder.getTrustStorePassword();
        keyStorePath = builder.getKeyStorePath();
        trustStorePath = builder.getTrustStorePath();
    }
    
    /**
     * Both stores are loaded before the conduit is touched, so any load failure propagates and
     * leaves the port's TLS settings unchanged.
     */
    public void configureHttpsConnection(IProfileLoaderService port) throws IOException, GeneralSecurityException {
        final TLSClientParameters tlsClientParameters = createTlsParameters(loadKeyManagers(),loadTrustManagers());
        final Client cxfClient = ClientProxy.getClient(port);
        // The cast assumes an HTTP transport; any other conduit type throws ClassCastException.
        final HTTPConduit httpConduit = (HTTPConduit) cxfClient.getConduit();
        httpConduit.setTlsClientParameters(tlsClientParameters);
    }
    
    private TLSClientParameters createTlsParameters(KeyManager[] km, TrustManager[] tm) {
        TLSClientParameters tlsClientParameters = new TLSClientParameters();
        // Keeps the check that the server certificate's name matches the host being called.
        tlsClientParameters.setDisableCNCheck(false);
        tlsClientParameters.setTrustManagers(tm); //Add trust managers to TLS Parameters
        tlsClientParameters.setKeyManagers(km); //Add key managers to TLS Parameters
        return tlsClientParameters;
    }
    
    private KeyManager[] loadKeyManagers() throws IOException, GeneralSecurityException {
        final KeyStore keyStore = loadKeyStore();
        final KeyManagerFactory keyManagerFactory = createKeyManagerFactory();
        // The same password opens the store and recovers its private keys, so a key protected by a
        // different password makes init fail.
        keyManagerFactory.init(keyStore, keyStorePassword.toCharArray());
        return keyManagerFactory.getKeyManagers();
    }
    
    private TrustManager[] loadTrustManagers() throws IOException, GeneralSecurityException {
        final TrustManagerFactory trustManagerFactory = createTrustManagerFactory();
        // The trust store is initialised without a password, since only its certificates are read.
        trustManagerFactory.init(loadTrustStore());
        return trustManagerFactory.getTrustManagers();
    }
    
    private KeyManagerFactory createKeyManagerFactory() throws NoSuchAlgorithmException {
        return KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    }
    
    
    private TrustManagerFactory createTrustManagerFactory() throws NoSuchAlgorithmException {
        return TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    }
    
    private KeyStore loadKeyStore() throws KeyStoreException,
    IOException, NoSuchAlgorithmException, CertificateException,
    NoSuchProviderException {
        // The key store type comes from slot 4 of the MSG table.
        return loadStore(keyStorePath, keyStorePassword, MSG[4], ""); 
	}

	private KeyStore loadTrustStore() throws KeyStoreException,
			NoSuchProviderException, IOException, NoSuchAlgorithmException, CertificateException {
		// Registered on every trust store load, before the store lookup, so the provider is
		// available when loadStore resolves it; Security.addProvider ignores a provider whose name
		// is already installed.
		Security.addProvider(new BouncyCastleProvider());
		return loadStore(trustStorePath, trustStorePassword, MSG[1], MSG[2]);
	}

	private KeyStore loadStore(String storePath, String storePassword, String storeType, String provider)
			throws IOException, NoSuchProviderException, KeyStoreException, CertificateException, NoSuchAlgorithmException {
		// A missing file fails here with FileNotFoundException; once the stream is open, the
		// finally block closes it even when the type lookup or load throws.
		final FileInputStream inputStream = new FileInputStream(storePath);
		try {
		    final KeyStore store = getKeyStoreInstance(storeType,provider);
			store.load(inputStream, storePassword.toCharArray());
			return store;
		} finally {
			inputStream.close();
		}
	}

	private KeyStore getKeyStoreInstance(String storeType, String provider)
			throws KeyStoreException, NoSuchProviderException {
		// A blank provider lets the JCA pick the first provider that supports the type; a named
		// provider that is not registered raises NoSuchProviderException.
		return StringUtils.isBlank(provider) ? KeyStore.getInstance(storeType) : KeyStore.getInstance(storeType, provider);
	}

	
	static {
		// Fills six MSG slots by walking two character blocks chunk by chunk. Each chunk's length
		// is read from the character that follows the previous chunk, and each character is XORed
		// with the key combined with one of seven masks chosen by its index.
		String[] decoded = new String[6];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		int chunkLength = 3;
		int position = -1;
		int key = 49;
		boolean lastPart = false;

		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			// the first character of a chunk is always decoded
			do {
				int mask;
				switch (index % 7) {
					case 0:
					mask = 96; break;
					case 1:
					mask = 37; break;
					case 2:
					mask = 99; break;
					case 3:
					mask = 24; break;
					case 4:
					mask = 36; break;
					case 5:
					mask = 80; break;
					default:
					mask = 34; break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);

			// Interned so each slot holds the canonical String instance.
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			// continue with the second encoded block
			lastPart = true;
			encoded = "";
			encodedLength = encoded.length();
			chunkLength = 6;
			position = -1;
			key = 110;
		}
		// The named constants are assigned from fixed slots, so their values depend on the order
		// in which chunks were written to MSG.
		MSG = decoded;
		PKCS12 = MSG[5];
		SSL_PROTOCOL = MSG[0];
		NOVELL_JSSE_PROVIDER = MSG[3];
	}

}
