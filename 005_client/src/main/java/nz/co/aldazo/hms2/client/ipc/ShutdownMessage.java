/*
 * Encodes a signed shutdown request and its reply as an int kind followed by fields that depend on
 * the kind. A request carries the signature, alias, time and signed value, which ShutdownCommand
 * checks. A reply is either empty or carries an error text. The getters only work on a request,
 * and checkNegativeResponse only works on a reply, so each object is used for one role.
 */
package nz.co.aldazo.hms2.client.ipc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.exception.InterProcessException;

/**
 * Asks the server to shut down. The request carries a signature over the time
 * it was made and the value signed with it, that value, and the key store
 * alias of the signing key; the response is empty or holds an error.
 */
class ShutdownMessage implements Message {
    /**
     * These are the wire values of the leading int: a request is 0, an empty reply is 1 and an
     * error reply is 2.
     */
    private static final int KIND_REQUEST = 0;
    private static final int KIND_EMPTY = 1;
    private static final int KIND_ERROR = 2;
    
    private byte[] signature;
    private String alias;
    private long time;
    private String name;
    private InterProcessException error;
    
    private int kind;
    
    public ShutdownMessage() {
        kind = KIND_EMPTY;
    }
    
    /**
     * The alias must be non-empty because the server looks up the verifying certificate under it,
     * while name is passed on without a check.
     */
    public ShutdownMessage(byte[] signature, String alias, long time, String name) {
        Parameters.checkNullPointer(signature, byte[].class, "signature");
        Parameters.checkEmptyString(alias, "alias");
        
        this.signature = signature;
        this.alias = alias;
        this.time = time;
        this.name = name;
        kind = KIND_REQUEST;
    }
    
    /**
     * The error's message is what travels, so the receiver rebuilds a new InterProcessException
     * from that text alone.
     */
    public ShutdownMessage(InterProcessException error) {
        Parameters.checkNullPointer(error, InterProcessException.class, "error");
        
        this.error = error;
        kind = KIND_ERROR;
    }
    
    @Override public void readMessage(InputStream stream) throws IOException {
        Parameters.checkNullPointer(stream, InputStream.class, "stream");
        
        DataInputStream dataStream;
        
        if (stream instanceof DataInputStream)
            dataStream = (DataInputStream)stream;
        else
            dataStream = new DataInputStream(stream);
        
        kind = dataStream.readInt();
        
        // Fields are read in the exact order writeMessage writes them, and any change to one side
        // must be made to the other.
        if (kind == KIND_REQUEST) {
            // The signature is length-prefixed, and readFully waits for that many bytes or throws
            // EOFException if the stream ends early.
            signature = new byte[dataStream.readInt()];
            dataStream.readFully(signature);
            alias = dataStream.readUTF();
            time = dataStream.readLong();
            name = dataStream.readUTF();
        } else if (kind == KIND_ERROR)
            error = new InterProcessException(dataStream.readUTF());
        else
            kind = KIND_EMPTY;
    }

    @Override public void writeMessage(OutputStream stream) throws IOException {
        Parameters.checkNullPointer(stream, OutputStream.class, "stream");
        
        DataOutputStream dataStream;
        
        if (stream instanceof DataOutputStream)
            dataStream = (DataOutputStream)stream;
        else
            dataStream = new DataOutputStream(stream);
        
        dataStream.writeInt(kind);
        
        // For example, a 3-byte signature gives 4 bytes of kind, a 4-byte length of 3, the 3
        // signature bytes, the alias as a 2-byte length and its bytes, 8 bytes of time, then the
        // name in the same form as the alias.
        if (kind == KIND_REQUEST) {
            dataStream.writeInt(signature.length);
            dataStream.write(signature);
            dataStream.writeUTF(alias);
            dataStream.writeLong(time);
            dataStream.writeUTF(name);
        } else if (kind == KIND_ERROR)
            dataStream.writeUTF(error.getMessage());
    }
    
    /**
     * Each getter throws IllegalStateException unless this object was built or read as a request.
     */
    public byte[] getSignature() {
        if (kind != KIND_REQUEST)
            throw new IllegalStateException("Not a shutdown request");
        
        return signature;
    }
    
    public String getAlias() {
        if (kind != KIND_REQUEST)
            throw new IllegalStateException("Not a shutdown request");
        
        return alias;
    }
    
    public long getTime() {
        if (kind != KIND_REQUEST)
            throw new IllegalStateException("Not a shutdown request");
        
        return time;
    }
    
    public String getName() {
        if (kind != KIND_REQUEST)
            throw new IllegalStateException("Not a shutdown request");
        
        return name;
    }
    
    /**
     * A request is rejected here, an error reply rethrows its error, and an empty reply returns
     * normally.
     */
    public void checkNegativeResponse() throws InterProcessException {
        if (kind == KIND_REQUEST)
            throw new IllegalStateException("Not a shutdown response");
        
        if (kind == KIND_ERROR)
            throw error;
    }
}
