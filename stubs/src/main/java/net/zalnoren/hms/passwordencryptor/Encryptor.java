// Stand-in for the maker's pass phrase encryptor library (net.zalnoren.hms.passwordencryptor): not served by any registry; only the members this project calls.
package net.zalnoren.hms.passwordencryptor;

import java.security.PublicKey;

import net.zalnoren.hms.passwordencryptor.exception.EncryptionException;

/**
 * Encrypts a pass phrase for the holder of a private key.
 */
public interface Encryptor {

    /**
     * Returns the encrypted pass phrase as printable (Base64) text bytes.
     */
    byte[] encrypt(String passPhrase, PublicKey publicKey) throws EncryptionException;
}
