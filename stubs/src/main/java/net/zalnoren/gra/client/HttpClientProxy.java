// Stand-in for the maker's GRA client library: not served by any registry; only the members this project calls.
package net.zalnoren.gra.client;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

/**
 * The HTTP side of the GRA client: opens the RA's PKCS#12 keystore and sends
 * requests to the GRA server, whose replies are properties. Its keystore is
 * opened by {@link #afterPropertiesSet()} once the passphrase is set, not by
 * the bean factory.
 */
public class HttpClientProxy {

    /** Base address of the GRA server, e.g. http://127.0.0.1:8401/gra */
    private String url;

    /** Path of the RA's PKCS#12 keystore. */
    private String keystore;

    private String keystorePassphrase;

    private KeyStore keyStore;

    /**
     * Opens the RA keystore with the passphrase.
     */
    public void afterPropertiesSet() throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, keystorePassphrase.toCharArray());
        }
        keyStore = store;
    }

    /**
     * @return the first private key of the RA keystore
     */
    public PrivateKey getPrivateKey() throws GeneralSecurityException {
        if (keyStore == null) {
            throw new KeyStoreException("The RA keystore is not open.");
        }
        for (String alias : Collections.list(keyStore.aliases())) {
            if (keyStore.isKeyEntry(alias)) {
                return (PrivateKey) keyStore.getKey(alias, keystorePassphrase.toCharArray());
            }
        }
        throw new KeyStoreException("The RA keystore holds no private key.");
    }

    /**
     * Sends one request to the GRA server.
     *
     * @param operation the operation, the last part of the request path
     * @param parameters the request parameters
     * @return the reply
     */
    public Properties send(String operation, Map<String, String> parameters) throws IOException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            query.append(query.length() == 0 ? "?" : "&");
            query.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/" + operation + query).openConnection();
        try (InputStream in = connection.getInputStream()) {
            Properties reply = new Properties();
            reply.load(in);
            return reply;
        }
        finally {
            connection.disconnect();
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setKeystore(String keystore) {
        this.keystore = keystore;
    }

    public void setKeystorePassphrase(String keystorePassphrase) {
        this.keystorePassphrase = keystorePassphrase;
    }
}
