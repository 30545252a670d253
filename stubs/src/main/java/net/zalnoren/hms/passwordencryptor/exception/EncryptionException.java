// Stand-in for the maker's pass phrase encryptor library (net.zalnoren.hms.passwordencryptor): not served by any registry; only the members this project calls.
package net.zalnoren.hms.passwordencryptor.exception;

/**
 * Thrown when a pass phrase could not be encrypted or a key could not be read.
 */
public class EncryptionException extends Exception {

    private static final long serialVersionUID = 1L;

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
