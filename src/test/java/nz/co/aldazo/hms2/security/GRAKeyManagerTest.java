/*
 * Tests one user's key life cycle in the key manager: a pending key pair and transaction ID are
 * stored and then completed with a certificate, a certificate for another key is refused, a
 * reissue keeps the replaced decryption key, an expiry message flag is kept until new keys are
 * installed, and a wrong passphrase or a missing keystore is an error. setUp points the static
 * system profile and keystore directory at a fresh temporary folder before building the manager,
 * so each test starts with no keystores. Certificates are signed with the key pair they certify
 * and carry the issuer name the test chooses.
 */
package nz.co.aldazo.hms2.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.InvalidPassphraseException;
import nz.co.aldazo.hms2.exception.SecurityException;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GRAKeyManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The same passphrase protects pending and installed keys, so opening with it must succeed and
     * any other must fail.
     */
    private static final char[] PASSPHRASE = "correct horse".toCharArray();

    private GRAKeyManager keyManager;

    /**
     * Static, so the RSA generator is set up in the first setUp and reused by later tests; its
     * 1024-bit size is checked below.
     */
    private static KeyPairGenerator generator;

    @Before
    public void setUp() throws Exception {
        // The profile file and keystore directory must be set before the manager is built.
        SystemProfile.setFile(new File(folder.getRoot(), "system.profile"));
        SystemProfile.setProfileSetting(KeyManager.KEYSTORE_DIRECTORY_SETTING,
                new File(folder.getRoot(), "keystore").getPath());
        keyManager = new GRAKeyManager(new UserProfile("alice", new File(folder.getRoot(), "alice.profile")));
        if (generator == null) {
            generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
        }
    }

    @SuppressWarnings("deprecation")
    private static X509Certificate certify(KeyPair keyPair, String issuer, long validMillis) throws Exception {
        X509V3CertificateGenerator certificateGenerator = new X509V3CertificateGenerator();
        certificateGenerator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        certificateGenerator.setIssuerDN(new X500Principal(issuer));
        certificateGenerator.setSubjectDN(new X500Principal("CN=alice"));
        certificateGenerator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        certificateGenerator.setNotAfter(new Date(System.currentTimeMillis() + validMillis));
        certificateGenerator.setPublicKey(keyPair.getPublic());
        certificateGenerator.setSignatureAlgorithm("SHA256withRSA");
        return certificateGenerator.generate(keyPair.getPrivate(), new java.security.SecureRandom());
    }

    @Test
    public void issuedCertificateCompletesThePendingRequestAndOpensWithThePassphrase() throws Exception {
        KeyPair keyPair = generator.generateKeyPair();
        // The pending pair is stored for issue of the signature key under the passphrase, and the
        // transaction ID below belongs to the same request.
        keyManager.storeTmpKeyPair(GRAKeyManager.SIGNATURE_ALIAS, ISinglePendingKeyManager.PENDING_TYPE_ISSUE,
                keyPair, PASSPHRASE);
        keyManager.storeTmpTrxId(GRAKeyManager.SIGNATURE_ALIAS, ISinglePendingKeyManager.PENDING_TYPE_ISSUE, "tx-42");
        assertTrue(keyManager.isInitialSignatureExist());
        assertTrue(keyManager.isInitialTrxIdSignatureExist());
        // The signature keystore does not exist until the request is completed.
        assertFalse(keyManager.isSignatureKeystoreExists());

        // 86400000 ms is one day of validity.
        X509Certificate certificate = certify(keyPair, "CN=Test CA", 86400000L);
        keyManager.completePendingRequest(GRAKeyManager.SIGNATURE_ALIAS, ISinglePendingKeyManager.PENDING_TYPE_ISSUE,
                new Certificate[] {certificate}, PASSPHRASE);

        // Completion creates the signature keystore and removes the pending pair and transaction
        // ID.
        assertTrue(keyManager.isSignatureKeystoreExists());
        assertFalse(keyManager.isInitialSignatureExist());
        assertFalse(keyManager.isInitialTrxIdSignatureExist());
        // The stored private key has the same encoded bytes as the one generated.
        assertArrayEquals(keyPair.getPrivate().getEncoded(), keyManager.getSignatureKey(PASSPHRASE).getEncoded());
        assertEquals(certificate, keyManager.getVerificationCertificate(PASSPHRASE));
        // The expiry is the certificate's notAfter in milliseconds.
        assertEquals(certificate.getNotAfter().getTime(), keyManager.getSignatureCertificateExpiry(PASSPHRASE));
        assertEquals(1024, keyManager.getKeySize(GRAKeyManager.SIGNATURE_ALIAS, PASSPHRASE));
        assertEquals("CN=Test CA", keyManager.getIssuerDNBCDN(GRAKeyManager.SIGNATURE_ALIAS, PASSPHRASE));
        assertTrue(keyManager.isValidSignaturePassphrase(PASSPHRASE));
        assertFalse(keyManager.isValidSignaturePassphrase("wrong".toCharArray()));
        // Only the signature keystore exists, so both keystores together do not.
        assertFalse(keyManager.isBothKeystoresExist());
    }

    @Test
    public void certificateOfAnotherKeyIsRefusedAndThePendingKeyKept() throws Exception {
        KeyPair pending = generator.generateKeyPair();
        keyManager.storeTmpKeyPair(GRAKeyManager.CIPHER_ALIAS, ISinglePendingKeyManager.PENDING_TYPE_REISSUE,
                pending, PASSPHRASE);
        // This certificate holds the public key of a new pair, not of the pending one.
        X509Certificate other = certify(generator.generateKeyPair(), "CN=Test CA", 86400000L);
        try {
            keyManager.completeDecryptionKeyReplacement(other, PASSPHRASE);
            fail("a certificate of another key was accepted");
        } catch (SecurityException expected) {
        }
        // After the refusal the pending reissue cipher key is still there and no cipher keystore
        // was made.
        assertTrue(keyManager.isReissueCipherExist());
        assertFalse(keyManager.isCipherKeystoreExists());
    }

    @Test(expected = InvalidPassphraseException.class)
    public void pendingKeyDoesNotOpenWithAnotherPassphrase() throws Exception {
        keyManager.storeTmpKeyPair(GRAKeyManager.CIPHER_ALIAS, ISinglePendingKeyManager.PENDING_TYPE_ISSUE,
                generator.generateKeyPair(), PASSPHRASE);
        // The pending pair was stored under another passphrase, so opening it throws
        // InvalidPassphraseException.
        keyManager.getTmpKeyPair(GRAKeyManager.CIPHER_ALIAS, ISinglePendingKeyManager.PENDING_TYPE_ISSUE,
                "wrong".toCharArray());
    }

    @Test
    public void reissueKeepsTheReplacedCipherKeyForOlderMessages() throws Exception {
        KeyPair first = generator.generateKeyPair();
        // The first cipher key is installed directly, with no pending step; there are no older
        // keys yet.
        keyManager.installKeyEntry(GRAKeyManager.CIPHER_ALIAS, first.getPrivate(),
                new Certificate[] {certify(first, "CN=Test CA", 86400000L)}, PASSPHRASE);
        assertEquals(0, keyManager.getPreviousDecryptionKeys(PASSPHRASE).length);

        KeyPair second = generator.generateKeyPair();
        keyManager.storeTmpKeyPair(GRAKeyManager.CIPHER_ALIAS, ISinglePendingKeyManager.PENDING_TYPE_REISSUE,
                second, PASSPHRASE);
        // Completing the reissue makes the second key current and keeps the first one as the only
        // previous key.
        keyManager.completeReissueKeyImportRequest(new Certificate[] {certify(second, "CN=Test CA", 86400000L)},
                PASSPHRASE, GRAKeyManager.CIPHER_ALIAS);

        assertArrayEquals(second.getPrivate().getEncoded(), keyManager.getDecryptionKey(PASSPHRASE).getEncoded());
        assertEquals(1, keyManager.getPreviousDecryptionKeys(PASSPHRASE).length);
        assertArrayEquals(first.getPrivate().getEncoded(),
                keyManager.getPreviousDecryptionKeys(PASSPHRASE)[0].getEncoded());
        assertFalse(keyManager.isReissueCipherExist());
    }

    @Test
    public void thirdPartyExpiryMessageIsRecordedUntilNewKeysAreInstalled() throws Exception {
        assertFalse(keyManager.isThirdPartyCertExpiryMessageCreated());
        // The flag is set here and cleared when a new signature key entry is installed.
        keyManager.CreateThirdPartyKeyExpiryMessage();
        assertTrue(keyManager.isThirdPartyCertExpiryMessageCreated());
        KeyPair keyPair = generator.generateKeyPair();
        keyManager.installKeyEntry(GRAKeyManager.SIGNATURE_ALIAS, keyPair.getPrivate(),
                new Certificate[] {certify(keyPair, "CN=Test CA", 86400000L)}, PASSPHRASE);
        assertFalse(keyManager.isThirdPartyCertExpiryMessageCreated());
    }

    @Test(expected = SecurityException.class)
    public void missingKeystoreIsASecurityError() throws Exception {
        // No keystore exists in the fresh folder, so asking for the cipher certificate's expiry
        // throws SecurityException.
        keyManager.getCipherCertificateExpiry(PASSPHRASE);
    }
}
