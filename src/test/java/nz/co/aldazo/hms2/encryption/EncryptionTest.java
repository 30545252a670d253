/*
 * Checks two uses of the encryption code: signing and verifying with Encryption, and a sealed
 * session key. In the second, content is encrypted with a secret key and its encoded parameters,
 * and both are sealed with the RSA public key. Opening the seal with the private key gives back
 * what decrypts the content.
 */
package nz.co.aldazo.hms2.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.SecretKey;

import net.zalnoren.common.security.CryptoProviderSettings;

import org.junit.BeforeClass;
import org.junit.Test;

public class EncryptionTest {

    /**
     * Made once in createKeys before any test runs and shared by both tests.
     */
    private static KeyPair keys;

    @BeforeClass
    public static void createKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

    @Test
    public void signatureVerifiesOnlyTheSignedData() throws Exception {
        byte[] data = "update.zip".getBytes("UTF-8");
        byte[] signature = Encryption.getInstance().sign(data, keys.getPrivate());

        assertTrue(Encryption.getInstance().verify(data, keys.getPublic(), signature));
        assertFalse(Encryption.getInstance().verify("update.jar".getBytes("UTF-8"), keys.getPublic(), signature));
        // A signature of the wrong length and content gives false rather than an exception.
        assertFalse(Encryption.getInstance().verify(data, keys.getPublic(), new byte[] { 1, 2, 3 }));
    }

    @Test
    public void sealedSessionKeyOpensWithThePrivateKey() throws Exception {
        CryptoProviderSettings css = CryptoProviderSettings.getDefaultSettings();
        byte[] content = "MSH|^~\\&|HL7 message".getBytes("UTF-8");
        SecretKey key = net.zalnoren.common.security.Encryption.generateSecretKey(css);
        byte[] parameters = net.zalnoren.common.security.Encryption.createEncodedParameters(key, css);
        byte[] encrypted = net.zalnoren.common.security.Encryption.encrypt(content, key, parameters, css);
        // The key and its parameters are sealed together, because decryption needs both.
        SealedObject sealed = net.zalnoren.common.security.Encryption.seal(new KeyAndParameters(key, parameters),
                keys.getPublic(), css);

        // Opening takes the same provider settings and the private half of the pair used to seal.
        KeyAndParameters opened = (KeyAndParameters) sealed.getObject(css, keys.getPrivate());
        assertArrayEquals(content,
                net.zalnoren.common.security.Encryption.decrypt(encrypted, opened.key, opened.parameters, css));
    }
}
