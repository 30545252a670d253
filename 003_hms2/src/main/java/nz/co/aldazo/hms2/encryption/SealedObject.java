/*
 * Serializes an object and encrypts it with a supplied Cipher in 64-byte pieces, keeping each
 * encrypted piece as its own array so the whole can itself be serialized. getObject reverses this:
 * it decrypts every piece in order, joins the plaintext and deserializes it. The constructor's
 * cipher must be set up for encryption and getObject's cipher for decryption with a matching key.
 * Failures in either direction surface as EncryptionException.
 */
package nz.co.aldazo.hms2.encryption;

public class SealedObject implements java.io.Serializable 
{
    static final long serialVersionUID = -8401570066160725219L;
    
    /**
     * Plaintext bytes per encrypted piece; the last piece may be shorter.
     */
    private final int BLOCK_SIZE = 64;
    
    private byte[][] data;
    
    public SealedObject(Object o, javax.crypto.Cipher cipher)
    throws nz.co.aldazo.hms2.exception.EncryptionException
    {   
        try
        {
            byte[] serializedObject = serialize(o);

            // Ceiling division. For example, 150 bytes gives 2 full blocks plus a remainder of 22,
            // so 3 pieces of 64, 64 and 22 bytes.
            int dataBlocks = (
                    serializedObject.length / BLOCK_SIZE + (
                        ((serializedObject.length % BLOCK_SIZE) == 0) ? 0 : 1
            ));
            data = new byte[dataBlocks][];

            for (int i = 0; i < dataBlocks; ++i)
            {
                int currentOffset = i * BLOCK_SIZE;
                 int currentBlockSize = (serializedObject.length - currentOffset) < BLOCK_SIZE ?
                        serializedObject.length - currentOffset : BLOCK_SIZE;

                 // Each piece gets its own doFinal, so each becomes a separate ciphertext whose
                 // length depends on the cipher.
                 data[i] = cipher.doFinal(serializedObject, currentOffset, currentBlockSize);
            }
        }
        catch (Exception ex)
        {
            throw new nz.co.aldazo.hms2.exception.EncryptionException("An error occurred while trying to construct a SealedObject", ex);
        }
    }
    
    public Object getObject(javax.crypto.Cipher cipher) 
    throws nz.co.aldazo.hms2.exception.EncryptionException
    {
        try
        {
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            
            // Pieces are decrypted in their stored order, so joining them rebuilds the serialized
            // byte stream.
            for (byte[] chunk : data)
                baos.write(cipher.doFinal(chunk));
            
            return deserialize(baos.toByteArray());
        }
        catch (Exception ex)
        {
            throw new nz.co.aldazo.hms2.exception.EncryptionException("An error occurred while trying to return a sealed object", ex);
        }
    }
    
    /**
     * Builds the decryption cipher from the settings' sealing algorithm and provider name and
     * initialises it with key.
     */
    public Object getObject(net.zalnoren.common.security.CryptoProviderSettings settings, java.security.PrivateKey key)
    throws nz.co.aldazo.hms2.exception.EncryptionException
    {
        try
        {
            // When the provider names match, one cipher serves all pieces through
            // getObject(Cipher). Otherwise a fresh cipher is created and initialised for each
            // piece.
            if (nz.co.aldazo.hms2.security.SecurityProvider.getProviderName().equals(settings.getProviderName()))
            {
                javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(
                        settings.getSealingAlgorithm(), settings.getProvider().getName());

                cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key);

                return getObject(cipher);
            }
            else
            {
                java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();

                for (byte[] chunk : data)
                {
                    javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(
                            settings.getSealingAlgorithm(), settings.getProvider().getName());

                    cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key);

                    baos.write(cipher.doFinal(chunk));
                }

                return deserialize(baos.toByteArray());
            }
        }
        catch (nz.co.aldazo.hms2.exception.EncryptionException ex)
        {
            // Rethrown as is, so an EncryptionException from getObject(Cipher) is not wrapped a
            // second time.
            throw ex;
        }
        catch (Exception ex)
        {
            throw new nz.co.aldazo.hms2.exception.EncryptionException("An error occurred while trying to return a sealed object", ex);
        }
    }

    /**
     * Null input ends in NullPointerException and non-Serializable input in
     * NotSerializableException, both before anything is written.
     */
    private static byte[] serialize(Object o)
    throws java.io.NotSerializableException, java.io.IOException
    {
        if (o == null)
            throw new NullPointerException("Parameter must not be null: " + o.getClass().getName() + " object");

        if (!(o instanceof java.io.Serializable))
            throw new java.io.NotSerializableException("Parameter must be Serializable: " + o.getClass().getName() + " object");

        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        java.io.ObjectOutput out = new java.io.ObjectOutputStream(baos);

        try
        {
            out.writeObject(o);
        }
        catch (java.io.NotSerializableException ex)
        {
            // Rethrown with the outer object's class name put in front of the original message.
            throw new java.io.NotSerializableException(o.getClass().getName() + " is not fully serializable: " + ex.getMessage());
        }

        baos.close();
        
        return baos.toByteArray();
    }
    
    private static Object deserialize(byte[] bytes)
    throws java.io.IOException, ClassNotFoundException
    {
        // An empty array, such as one from a SealedObject with no pieces, is rejected here and
        // reaches the caller wrapped in EncryptionException.
        if (bytes == null || bytes.length == 0)
            throw new IllegalArgumentException("Parameter must not be null or zero-length: byte[] bytes");

        java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(bytes);
        java.io.ObjectInputStream ois = new java.io.ObjectInputStream(bais);

        Object object = ois.readObject();

        bais.close();

        return object;
    }
}
