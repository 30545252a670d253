// Stand-in for the maker's common library (net.zalnoren.common): not served by any registry; only the members this project calls.
package net.zalnoren.common.exception;

/**
 * Thrown when data could not be signed, verified, encrypted, decrypted or sealed.
 */
public class EncryptionException extends ZalnoRenException {

    private static final long serialVersionUID = 1L;

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
