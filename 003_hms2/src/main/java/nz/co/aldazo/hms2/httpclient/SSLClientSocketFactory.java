package nz.co.aldazo.hms2.httpclient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.security.cert.X509Certificate;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ControllerThreadSocketFactory;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SSLClientSocketFactory implements SecureProtocolSocketFactory
{
    private SSLSocketFactory socketFactory;
    private String[] cipherSuites = null;
    private static final Log LOG;
    private boolean hostnameVerification = true;
    private static final String[] stringTable;

    static {
        // Decode the string table: two encoded blocks of length-prefixed chunks, each XOR-ed with its own key
        String[] table = new String[11];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '"';
        int pos = -1;
        int key = 79;
        boolean secondBlock = false;

        while (true) {
            pos++;
            String chunk = encoded.substring(pos, pos + chunkLength);
            char[] chars = chunk.toCharArray();
            int j = 0;
            do {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 56;
                        break;
                    case 1:
                        mask = 92;
                        break;
                    case 2:
                        mask = 34;
                        break;
                    case 3:
                        mask = 115;
                        break;
                    case 4:
                        mask = 67;
                        break;
                    case 5:
                        mask = 52;
                        break;
                    default:
                        mask = 19;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
                j++;
            } while (j < chars.length);
            table[count++] = new String(chars).intern();

            pos += chunkLength;
            if (pos < encodedLength) {
                chunkLength = encoded.charAt(pos);
                continue;
            }
            if (secondBlock) {
                break;
            }
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = '\u0002';
            pos = -1;
            key = 117;
            secondBlock = true;
        }
        stringTable = table;

        LOG = LogFactory.getLog(SSLClientSocketFactory.class);
        if (Security.getProvider( stringTable[9] ) == null) {
            Security.addProvider( new BouncyCastleProvider ());
        }
    }

    public SSLClientSocketFactory(KeyStore keyStore, char[] keyPass, KeyStore trustStore, boolean hostnameVerification) throws GeneralSecurityException {
        this.socketFactory = createSslContext(keyStore, keyPass, trustStore).getSocketFactory();
        this.hostnameVerification = hostnameVerification;
    }

    public SSLClientSocketFactory(KeyStore keyStore, char[] keyPass, KeyStore trustStore, boolean hostnameVerification, String[] cipherSuites) throws GeneralSecurityException {
        this(keyStore, keyPass, trustStore, hostnameVerification);
        this.cipherSuites = cipherSuites;
    }
    
    public void setHostnameVerification(boolean hostnameVerification) {
        this.hostnameVerification = hostnameVerification;
    }
    
    public boolean getHostnameVerification() {
        return hostnameVerification;
    }
    
    public Socket createSocket(String hostname, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException, ConnectTimeoutException {
        if (params == null) {
            throw new IllegalArgumentException( stringTable[6] );
        }
        int timeout = params.getConnectionTimeout();
        
        if (timeout == 0) {
            return createSocket(hostname, port, localAddress, localPort);
        }
        else {
            SSLSocket sslSocket = (SSLSocket) ControllerThreadSocketFactory.createSocket(this, hostname, port, localAddress, localPort, timeout);
            if (cipherSuites != null && cipherSuites.length > 0) {
                sslSocket.setEnabledCipherSuites(cipherSuites);
            }
            verifyHostname(sslSocket);
            return sslSocket;
        }
    }

    public Socket createSocket(String hostname, int port, InetAddress localAddress, int localPort) throws IOException {
        SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(hostname, port, localAddress, localPort);
        if (cipherSuites != null && cipherSuites.length > 0) {
            sslSocket.setEnabledCipherSuites(cipherSuites);
        }
        verifyHostname(sslSocket);
        return sslSocket;
    }

    public Socket createSocket(String hostname, int port) throws IOException {
        SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(hostname, port);
        if (cipherSuites != null && cipherSuites.length > 0) {
            sslSocket.setEnabledCipherSuites(cipherSuites);
        }
        verifyHostname(sslSocket);
        return sslSocket;
    }

    public Socket createSocket(Socket socket, String hostname, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(socket, hostname, port, autoClose);
        if (cipherSuites != null && cipherSuites.length > 0) {
            sslSocket.setEnabledCipherSuites(cipherSuites);
        }
        verifyHostname(sslSocket);
        return sslSocket;
    }

    private synchronized SSLContext createSslContext(KeyStore keyStore, char[] keyPass, KeyStore trustStore) throws GeneralSecurityException {
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, keyPass);

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);

        SSLContext sslContext = SSLContext.getInstance( stringTable[3] );
        sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());

        return sslContext;
    }

    private void verifyHostname(SSLSocket socket) throws SSLPeerUnverifiedException {

        if (!hostnameVerification) {
            return;
        }
        
        SSLSession session = socket.getSession();
        String hostname = session.getPeerHost();

        X509Certificate[] serverCertificates = session.getPeerCertificateChain();
        if (serverCertificates == null || serverCertificates.length == 0) {
            throw new SSLPeerUnverifiedException( stringTable[8] );
        }

        String peerDN = serverCertificates[0].getSubjectDN().getName();

        if (LOG.isDebugEnabled()) {
            LOG.debug( stringTable[4] );
            for (int i = 0; i < serverCertificates.length; i++) {
                LOG.debug( stringTable[7] + i + stringTable[5] + serverCertificates[i]);
            }
        }

        String peerCN = extractCommonName(peerDN);

        if (isHostnameValid(hostname, peerCN)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug( stringTable[2] + hostname);
            }

            return;
        }

        throw new SSLPeerUnverifiedException( stringTable[0] + hostname + stringTable[10] + peerCN + "");
    }

    private String extractCommonName(String distinguishedName) {
        int startCN = distinguishedName.indexOf( stringTable[1]);
        if (startCN == -1) {
            return null;
        }

        String commonName = distinguishedName.substring(startCN + 3);
        char[] nameChars = commonName.toCharArray();

        // Cut at the first comma that is not escaped with a backslash
        for (int i = 0; i < nameChars.length; i++) {
            if (nameChars[i] == ',' && i > 0 && nameChars[i-1] != '\\') {
                return commonName.substring(0, i);
            }
        }

        return commonName;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !obj.getClass().equals(SSLClientSocketFactory.class)) {
            return false;
        }

        SSLClientSocketFactory sslSocketFactory = (SSLClientSocketFactory) obj;
        return (sslSocketFactory.getHostnameVerification() == hostnameVerification);
    }

    @Override
    public int hashCode() {
        return SSLClientSocketFactory.class.hashCode();
    }

    public static boolean isHostnameValid(String hostname, String peerCN) {
        if (peerCN.startsWith( "*." )) {   
            String domain = peerCN.substring(peerCN.lastIndexOf('*') + 1).toLowerCase();
            String host = hostname.toLowerCase();
            if (host.length() > domain.length() && host.endsWith(domain)) { 
                String label = host.substring(0, host.length() - domain.length());
                if (label.indexOf('.') == -1) {
                    return true;
                }
            }
        }
        if (hostname.equalsIgnoreCase(peerCN)) {                   
            return true;
        }

        return false;
    }

}
