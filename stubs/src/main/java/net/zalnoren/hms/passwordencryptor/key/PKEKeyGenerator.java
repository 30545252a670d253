// Stand-in for the maker's pass phrase encryptor library (net.zalnoren.hms.passwordencryptor): not served by any registry; only the members this project calls.
package net.zalnoren.hms.passwordencryptor.key;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import net.zalnoren.hms.passwordencryptor.exception.EncryptionException;

/**
 * Reads the RSA public key used to encrypt pass phrases from its key file: an
 * X.509 SubjectPublicKeyInfo, DER or PEM ("-----BEGIN PUBLIC KEY-----").
 */
public class PKEKeyGenerator {

    private static final String PEM_BEGIN = "-----BEGIN PUBLIC KEY-----";
    private static final String PEM_END = "-----END PUBLIC KEY-----";

    public PublicKey getPublicKey(File keyFile) throws EncryptionException {
        try {
            byte[] data = Files.readAllBytes(keyFile.toPath());
            String text = new String(data, StandardCharsets.ISO_8859_1);
            int begin = text.indexOf(PEM_BEGIN);
            if (begin != -1) {
                int end = text.indexOf(PEM_END, begin);
                if (end == -1) {
                    throw new IOException("No end of the PEM public key");
                }
                data = Base64.getMimeDecoder().decode(text.substring(begin + PEM_BEGIN.length(), end).trim());
            }
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(data));
        } catch (IOException e) {
            throw new EncryptionException("Unable to read the public key " + keyFile + ": " + e.getMessage(), e);
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Invalid public key " + keyFile + ": " + e.getMessage(), e);
        }
    }
}
