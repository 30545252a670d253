// Stand-in for the maker's common library (net.zalnoren.common): not served by any registry; only the members this project calls.
package net.zalnoren.common.security;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import net.zalnoren.common.exception.EncryptionException;
import nz.co.aldazo.hms2.encryption.SealedObject;

/**
 * Signs and verifies data, encrypts and decrypts content with session keys, and
 * seals session keys with a public key, with the given provider settings.
 */
public class Encryption {

    private Encryption() {
    }

    public static byte[] sign(byte[] data, PrivateKey key, CryptoProviderSettings settings) throws EncryptionException {
        try {
            Signature signature = Signature.getInstance(settings.getSignatureAlgorithm(), settings.getProvider());
            signature.initSign(key);
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Unable to sign: " + e.getMessage(), e);
        } catch (RuntimeException e) {
            throw new EncryptionException("Unable to sign: " + e, e);
        }
    }

    /**
     * Returns whether the signature is the key owner's signature of the data.
     */
    public static boolean verify(byte[] data, PublicKey key, byte[] signatureBytes, CryptoProviderSettings settings)
            throws EncryptionException {
        try {
            Signature signature = Signature.getInstance(settings.getSignatureAlgorithm(), settings.getProvider());
            signature.initVerify(key);
            signature.update(data);
            return signature.verify(signatureBytes);
        } catch (java.security.SignatureException e) {
            // a malformed signature is not a valid one
            return false;
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Unable to verify: " + e.getMessage(), e);
        } catch (RuntimeException e) {
            throw new EncryptionException("Unable to verify: " + e, e);
        }
    }

    /**
     * Creates a new random session key.
     */
    public static SecretKey generateSecretKey(CryptoProviderSettings settings) throws EncryptionException {
        try {
            KeyGenerator generator = KeyGenerator.getInstance(settings.getSecretKeyAlgorithm(), settings.getProvider());
            generator.init(settings.getSecretKeySize());
            return generator.generateKey();
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Unable to create a session key: " + e.getMessage(), e);
        }
    }

    /**
     * Creates the encoded cipher parameters (a new random initialisation vector)
     * for encrypting with the key.
     */
    public static byte[] createEncodedParameters(SecretKey key, CryptoProviderSettings settings)
            throws EncryptionException {
        try {
            Cipher cipher = Cipher.getInstance(settings.getCipherAlgorithm(), settings.getProvider());
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.getParameters().getEncoded();
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Unable to create cipher parameters: " + e.getMessage(), e);
        } catch (java.io.IOException e) {
            throw new EncryptionException("Unable to encode cipher parameters: " + e.getMessage(), e);
        }
    }

    public static byte[] encrypt(byte[] data, SecretKey key, byte[] encodedParameters, CryptoProviderSettings settings)
            throws EncryptionException {
        return crypt(Cipher.ENCRYPT_MODE, data, key, encodedParameters, settings);
    }

    public static byte[] decrypt(byte[] data, SecretKey key, byte[] encodedParameters, CryptoProviderSettings settings)
            throws EncryptionException {
        return crypt(Cipher.DECRYPT_MODE, data, key, encodedParameters, settings);
    }

    /**
     * Seals an object (a session key and its parameters) with a public key; only
     * the holder of the private key can open it.
     */
    public static SealedObject seal(Object object, PublicKey key, CryptoProviderSettings settings)
            throws EncryptionException {
        try {
            Cipher cipher = Cipher.getInstance(settings.getSealingAlgorithm(), settings.getProvider());
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return new SealedObject(object, cipher);
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Unable to seal: " + e.getMessage(), e);
        } catch (nz.co.aldazo.hms2.exception.EncryptionException e) {
            throw new EncryptionException(e.getMessage(), e.getCause());
        }
    }

    private static byte[] crypt(int mode, byte[] data, SecretKey key, byte[] encodedParameters,
            CryptoProviderSettings settings) throws EncryptionException {
        try {
            Cipher cipher = Cipher.getInstance(settings.getCipherAlgorithm(), settings.getProvider());
            AlgorithmParameters parameters = AlgorithmParameters.getInstance(key.getAlgorithm(), settings.getProvider());
            parameters.init(encodedParameters);
            cipher.init(mode, key, parameters);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Unable to " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + ": "
                    + e.getMessage(), e);
        } catch (java.io.IOException e) {
            throw new EncryptionException("Invalid cipher parameters: " + e.getMessage(), e);
        }
    }
}
