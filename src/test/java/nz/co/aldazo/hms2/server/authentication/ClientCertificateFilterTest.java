/*
 * Checks ClientCertificateFilter end to end. setUp builds a CA, server and client keystores and an
 * RA keystore, starts a GraStandInServer that knows only the known client's issuer and serial, and
 * points the filter at it through system properties. Each test starts its own Jetty over TLS, with
 * the filter ahead of a servlet that prints the session's ClientState. It then connects with
 * HttpsURLConnection under a chosen client keystore. The GRA server and the properties are shared
 * by all tests, so the password test puts its changed property back before it returns.
 */
package nz.co.aldazo.hms2.server.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;
import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.zalnoren.gra.server.GraStandInServer;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.AfterClass;
import org.springframework.beans.factory.BeanCreationException;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the ClientCertificateFilter in Jetty over TLS with client certificates, against the GRA stand-in.
 */
public class ClientCertificateFilterTest {

    /**
     * One password for every keystore, every private-key entry and the RA password property, so
     * Jetty, the client key managers and the filter can all open what setUp wrote.
     */
    private static final char[] PASSWORD = "test-pass".toCharArray();

    /**
     * Counts entries into the servlet; static because the anonymous servlet in startJetty has no
     * other shared place, and reset by the test that needs a zero count.
     */
    private static final AtomicInteger servletCalls = new AtomicInteger();

    private static GraStandInServer gra;
    private static KeyStore trustStore;
    private static KeyStore serverKeys;
    private static KeyStore knownClientKeys;
    private static KeyStore unknownClientKeys;

    @BeforeClass
    public static void setUp() throws Exception {
        // Registers BouncyCastle so that certificate() can sign through the "BC" provider.
        Security.addProvider(new BouncyCastleProvider());
        KeyPair caPair = newKeyPair();
        // Serial 1 and no issuer make this the self-signed CA that signs every other certificate.
        X509Certificate ca = certificate("CN=Test CA, O=HMS Test, C=NZ", caPair, null, null, BigInteger.ONE);
        trustStore = keyStore(null, null);
        trustStore.setCertificateEntry("ca", ca);
        serverKeys = keyStore(caPair.getPrivate(), ca, "CN=localhost", BigInteger.valueOf(2));
        // Serial 1001 under the CA's subject is the pair registered with the GRA server below, so
        // this client is the known one; serial 1002 below is not registered.
        knownClientKeys = keyStore(caPair.getPrivate(), ca, "CN=Known Practice, O=HMS Test, C=NZ", BigInteger.valueOf(1001));
        unknownClientKeys = keyStore(caPair.getPrivate(), ca, "CN=Unknown Practice, O=HMS Test, C=NZ", BigInteger.valueOf(1002));

        // the RA keystore that GraConnectionClientExtension opens with its password
        File raKeystore = File.createTempFile("gra-ra", ".p12");
        raKeystore.deleteOnExit();
        try (OutputStream out = new FileOutputStream(raKeystore)) {
            // Holds the CA's key and certificate, stored as PKCS#12 under PASSWORD so the filter
            // can open it with the gra.ra.password value.
            keyStore(caPair.getPrivate(), ca).store(out, PASSWORD);
        }

        gra = new GraStandInServer(0);
        // Maps the CA subject and serial 1001 to the account known.mailbox, which the
        // known-certificate test expects back as the username.
        gra.addAccount(ca.getSubjectX500Principal().getName(), BigInteger.valueOf(1001), "known.mailbox");
        gra.start();

        // Set before any test starts Jetty, since the wrong-password test shows the filter reading
        // them when it is initialised.
        System.setProperty("gra.url", gra.getUrl());
        System.setProperty("gra.ra.keystore", raKeystore.getPath());
        System.setProperty("gra.ra.password", new String(PASSWORD));
        System.setProperty("gra.ra.account", "test.ra");
    }

    @AfterClass
    public static void tearDown() {
        gra.stop();
        // Clears every property setUp set, so later test classes in the same JVM do not see them.
        for (String setting : new String[] {"gra.url", "gra.ra.keystore", "gra.ra.password", "gra.ra.account"}) {
            System.clearProperty(setting);
        }
    }

    @Test
    public void knownCertificateRecordsItsAccountInTheSession() throws Exception {
        Server jetty = startJetty("true");
        try {
            // Status 200, then the servlet's output: authorised true, username known.mailbox, and
            // null for no recorded exception.
            assertEquals("200 true known.mailbox null", get(jetty, knownClientKeys));
        }
        finally {
            jetty.stop();
        }
    }

    @Test
    public void unknownCertificateIsBlocked() throws Exception {
        // null leaves PARAM_BLOCK_INVALID_LOGIN unset, so the filter uses its own default, which
        // this test expects to block.
        Server jetty = startJetty(null);
        try {
            servletCalls.set(0);
            // get returns only the code when it is not 200, so the first token is the status; a
            // count of 0 shows the request never reached the servlet.
            assertEquals(500, Integer.parseInt(get(jetty, unknownClientKeys).split(" ")[0]));
            assertEquals(0, servletCalls.get());
        }
        finally {
            jetty.stop();
        }
    }

    @Test
    public void missingCertificateIsRecordedWhenNotBlocking() throws Exception {
        Server jetty = startJetty("false");
        try {
            // Without a client keystore no certificate is offered; with blocking off the request
            // still reaches the servlet, which shows unauthorised, username none and an
            // AuthenticationException.
            assertEquals("200 false none AuthenticationException", get(jetty, null));
        }
        finally {
            jetty.stop();
        }
    }

    @Test
    public void wrongRaPasswordFailsFilterInit() throws Exception {
        // The RA keystore was stored with PASSWORD, so this value stops it opening during filter
        // init.
        System.setProperty("gra.ra.password", "wrong");
        try {
            // Starting Jetty initialises the filter, so the failure surfaces here as a
            // BeanCreationException; stop only runs if start succeeds.
            startJetty(null).stop();
            fail("filter init passed with a wrong RA password");
        }
        catch (BeanCreationException e) {
            Throwable cause = e;
            // Walks the cause chain down to the IllegalArgumentException that carries the filter's
            // message.
            while (!(cause instanceof IllegalArgumentException)) {
                cause = cause.getCause();
            }
            assertTrue(cause.getMessage().startsWith("Failed to open connection."));
        }
        finally {
            // Restored in finally because the other tests read the same property and run in no
            // fixed order.
            System.setProperty("gra.ra.password", new String(PASSWORD));
        }
    }

    /** Jetty with TLS asking for client certificates, the filter on every path and a servlet showing the ClientState. */
    private static Server startJetty(String blockInvalidLogin) throws Exception {
        Server server = new Server();
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStore(serverKeys);
        ssl.setKeyStorePassword(new String(PASSWORD));
        ssl.setTrustStore(trustStore);
        // Wanting rather than needing client auth lets a client with no certificate finish the
        // handshake, so the filter decides what to do with it.
        ssl.setWantClientAuth(true);
        HttpConfiguration https = new HttpConfiguration();
        // Puts the TLS session's client certificates on the request, where the filter can read
        // them.
        https.addCustomizer(new SecureRequestCustomizer());
        ServerConnector connector = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"),
                new HttpConnectionFactory(https));
        // No port is set, so Jetty takes a free one, and get reads it back from the connector.
        connector.setHost("127.0.0.1");
        server.addConnector(connector);

        // SESSIONS gives each request a session, where the filter leaves the ClientState that the
        // servlet reads.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        FilterHolder filter = new FilterHolder(ClientCertificateFilter.class);
        if (blockInvalidLogin != null) {
            filter.setInitParameter(ClientCertificateFilter.PARAM_BLOCK_INVALID_LOGIN, blockInvalidLogin);
        }
        context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                servletCalls.incrementAndGet();
                ClientState state = (ClientState) request.getSession().getAttribute(ClientState.CLIENT_STATE_SESSION_KEY);
                Exception exception = state.getException();
                // Prints the authorised flag, the username and the simple class name of any
                // recorded exception, separated by spaces; the tests compare this exact string.
                response.getWriter().print(state.isAuthorised() + " " + state.getUsername() + " "
                        + (exception == null ? null : exception.getClass().getSimpleName()));
            }
        }), "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    /** @return the response code and body */
    private static String get(Server jetty, KeyStore clientKeys) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // A null client keystore becomes an empty one, so the key manager has no certificate to
        // send.
        keyManagers.init(clientKeys == null ? keyStore(null, null) : clientKeys, PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trustStore);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        // The first connector is the only one that startJetty adds.
        int port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/").openConnection();
        connection.setSSLSocketFactory(tls.getSocketFactory());
        int code = connection.getResponseCode();
        // For codes other than 200 the body comes from the error stream, which may be null.
        try (InputStream in = code == 200 ? connection.getInputStream() : connection.getErrorStream()) {
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Other codes yield just the code, e.g. "500"; a 200 yields "200 " plus the body.
            return code + (code == 200 ? " " + body : "");
        }
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A key pair and its certificate signed by the CA, in a PKCS#12 keystore. */
    private static KeyStore keyStore(PrivateKey caKey, X509Certificate ca, String subject, BigInteger serial)
            throws Exception {
        KeyPair pair = newKeyPair();
        // The entry's chain is the new certificate followed by the CA, so a peer that trusts the
        // CA can verify it.
        return keyStore(pair.getPrivate(), certificate(subject, pair, caKey, ca, serial), ca);
    }

    private static KeyStore keyStore(PrivateKey key, Certificate... chain) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // Without a key the store stays empty; setUp then adds the CA as a trusted entry, and get
        // uses it as the empty client store.
        if (key != null) {
            store.setKeyEntry("key", key, PASSWORD, chain);
        }
        return store;
    }

    /** A certificate for the pair, self-signed when no CA is given. */
    private static X509Certificate certificate(String subject, KeyPair pair, PrivateKey caKey, X509Certificate ca,
                                               BigInteger serial) throws Exception {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(serial);
        generator.setIssuerDN(ca == null ? new X500Principal(subject) : ca.getSubjectX500Principal());
        generator.setSubjectDN(new X500Principal(subject));
        // Valid from one minute ago (60000 ms) to one hour ahead (3600000 ms), so small clock
        // differences do not reject a fresh certificate.
        generator.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 3600000L));
        generator.setPublicKey(pair.getPublic());
        generator.setSignatureAlgorithm("SHA256WithRSAEncryption");
        if (ca == null) {
            generator.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        else {
            generator.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        }
        // Self-signed certificates are signed with their own key, the others with the CA key, both
        // through the BouncyCastle provider.
        return generator.generate(ca == null ? pair.getPrivate() : caKey, "BC");
    }
}
