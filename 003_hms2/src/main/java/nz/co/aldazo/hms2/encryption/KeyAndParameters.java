/*
 * A serializable pair of a secret key and its algorithm parameter bytes, held in public final
 * fields.
 */
package nz.co.aldazo.hms2.encryption;

public class KeyAndParameters implements java.io.Serializable
{
    public static final long serialVersionUID = -4401026153284344478L;
    public final javax.crypto.SecretKey key;
    public final byte[] parameters;
    
    public KeyAndParameters(javax.crypto.SecretKey key, byte[] parameters)
    {
        this.key = key;
        this.parameters = parameters;
    }
}
