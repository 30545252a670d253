/*
 * Carries a run-now request and its reply as one int kind, followed by a modified UTF-8 error text
 * only when the kind is the error kind. The empty message serves as both the request and the
 * positive reply, and checkNegativeResponse turns an error reply back into an exception for the
 * caller.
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
 * Asks the server to run a client session now. The same message without an
 * error is the positive response.
 */
class RunClientMessage implements Message {
    /**
     * The kind values are the first int on the wire, so both ends must agree on them.
     */
    private static final int KIND_EMPTY = 0;
    private static final int KIND_ERROR = 1;
    
    private InterProcessException error;
    
    private int kind;
    
    public RunClientMessage() {
        kind = KIND_EMPTY;
    }
    
    @Override public void readMessage(InputStream stream) throws IOException {
        Parameters.checkNullPointer(stream, InputStream.class, "stream");
        
        DataInputStream dataStream;
        
        if (stream instanceof DataInputStream)
            dataStream = (DataInputStream)stream;
        else
            dataStream = new DataInputStream(stream);
        
        // Any kind other than the error kind, including an unknown number, is kept as empty and no
        // further bytes are read.
        kind = dataStream.readInt();
        
        if (kind == KIND_ERROR)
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
        
        if (kind == KIND_ERROR)
            dataStream.writeUTF(error.getMessage());
    }
    
    /**
     * Returns quietly for an empty reply and rethrows the stored error for an error reply.
     */
    public void checkNegativeResponse() throws InterProcessException {
        if (kind == KIND_ERROR)
            throw error;
    }
}
