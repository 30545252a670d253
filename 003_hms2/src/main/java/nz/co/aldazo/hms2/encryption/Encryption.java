package nz.co.aldazo.hms2.encryption;

import java.security.PrivateKey;
import java.security.PublicKey;

import net.zalnoren.common.security.CryptoProviderSettings;

import nz.co.aldazo.hms2.exception.EncryptionException;

/**
 * Signs data and verifies signatures with the default provider settings.
 * The work is done by {@link net.zalnoren.common.security.Encryption}.
 */
public class Encryption
{
    /**
     * Created eagerly; the class holds no state, so one shared instance serves every caller.
     */
    private static final Encryption instance = new Encryption();

    private Encryption()
    {
    }

    /**
     * Returns the shared instance.
     */
    public static Encryption getInstance()
    {
        return instance;
    }

    /**
     * Signs the data with the private key.
     */
    public byte[] sign(byte[] data, PrivateKey key) throws EncryptionException
    {
        try
        {
            return net.zalnoren.common.security.Encryption.sign(data, key, CryptoProviderSettings.getDefaultSettings());
        }
        catch (net.zalnoren.common.exception.EncryptionException e)
        {
            // Only the message and the library exception's cause are carried over; the library
            // exception itself is not chained.
            throw new EncryptionException(e.getMessage(), e.getCause());
        }
    }

    /**
     * Returns whether the signature is the signature of the data by the owner of the public key.
     */
    public boolean verify(byte[] data, PublicKey key, byte[] signature) throws EncryptionException
    {
        try
        {
            return net.zalnoren.common.security.Encryption.verify(data, key, signature, CryptoProviderSettings.getDefaultSettings());
        }
        catch (net.zalnoren.common.exception.EncryptionException e)
        {
            // Wrapped the same way as in sign.
            throw new EncryptionException(e.getMessage(), e.getCause());
        }
    }
}
