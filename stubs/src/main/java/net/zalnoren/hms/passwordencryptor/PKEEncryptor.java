// Stand-in for the maker's pass phrase encryptor library (net.zalnoren.hms.passwordencryptor): not served by any registry; only the members this project calls.
package net.zalnoren.hms.passwordencryptor;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.Base64;

import javax.crypto.Cipher;

import net.zalnoren.hms.passwordencryptor.exception.EncryptionException;

/**
 * Public key encryption of pass phrases: RSA with OAEP padding over the UTF-8
 * bytes, the result Base64 encoded.
 */
public class PKEEncryptor implements Encryptor {

    private static final String ALGORITHM = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

    @Override
    public byte[] encrypt(String passPhrase, PublicKey publicKey) throws EncryptionException {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encrypted = cipher.doFinal(passPhrase.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encode(encrypted);
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Unable to encrypt the pass phrase: " + e.getMessage(), e);
        }
    }
}
