package nz.co.aldazo.hms2.client.ipc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.exception.InterProcessException;

class LogonMessage implements Message {
    private static final int KIND_USERNAME_AND_PASSPHRASE = 0;
    private static final int KIND_USERNAME = 1;
    private static final int KIND_EMPTY = 2;
    private static final int KIND_ERROR = 3;
    
    private String username;
    private String passphrase;
    private InterProcessException error;
    
    private int kind;
    
    public LogonMessage() {
        kind = KIND_EMPTY;
    }
    
    public LogonMessage(String username) {
        Parameters.checkEmptyString(username, decodedStrings[2]);
        
        this.username = username;
        kind = KIND_USERNAME;
    }
    
    public LogonMessage(String username, String passphrase) {
        Parameters.checkEmptyString(username, decodedStrings[8]);
        Parameters.checkEmptyString(passphrase, decodedStrings[0]);
        
        this.username = username;
        this.passphrase = passphrase;
        
        kind = KIND_USERNAME_AND_PASSPHRASE;
    }
    
    public LogonMessage(InterProcessException error) {
        Parameters.checkNullPointer(error, InterProcessException.class, decodedStrings[5]);
        
        this.error = error;
        kind = KIND_ERROR;
    }
    
    @Override public void readMessage(InputStream stream) throws IOException {
        Parameters.checkNullPointer(stream, InputStream.class, decodedStrings[7]);
        
        DataInputStream dataStream;
        
        if (stream instanceof DataInputStream)
            dataStream = (DataInputStream)stream;
        else
            dataStream = new DataInputStream(stream);
        
        kind = dataStream.readInt();
        
        if (kind == KIND_USERNAME_AND_PASSPHRASE || kind == KIND_USERNAME) {
            username = dataStream.readUTF();
            
            if (kind == KIND_USERNAME_AND_PASSPHRASE)
                passphrase = dataStream.readUTF();
        } else if (kind == KIND_ERROR)
            error = new InterProcessException(dataStream.readUTF());
        else if (kind != KIND_EMPTY)
            kind = KIND_EMPTY;
    }

    @Override public void writeMessage(OutputStream stream) throws IOException {
        Parameters.checkNullPointer(stream, OutputStream.class, decodedStrings[6]);
        
        DataOutputStream dataStream;
        
        if (stream instanceof DataOutputStream)
            dataStream = (DataOutputStream)stream;
        else
            dataStream = new DataOutputStream(stream);
        
        dataStream.writeInt(kind);
        
        if (kind == KIND_USERNAME_AND_PASSPHRASE || kind == KIND_USERNAME) {
            dataStream.writeUTF(username);
            
            if (kind == KIND_USERNAME_AND_PASSPHRASE)
                dataStream.writeUTF(passphrase);
        } else if (kind == KIND_ERROR)
            dataStream.writeUTF(error.getMessage());
    }
    
    public String getUsername() {
        if (kind == KIND_EMPTY || kind == KIND_ERROR)
            throw new IllegalStateException(decodedStrings[4]);
        
        return username;
    }
    
    public String getPassphrase() {
        if (kind == KIND_EMPTY || kind == KIND_ERROR)
            throw new IllegalStateException(decodedStrings[3]);
        
        return passphrase;
    }
    
    public void checkNegativeResponse() throws InterProcessException {
        if (kind == KIND_USERNAME_AND_PASSPHRASE || kind == KIND_USERNAME)
            throw new IllegalStateException(decodedStrings[1]);
        
        if (kind == KIND_ERROR)
            throw error;
    }
    
    private static final String[] decodedStrings;
    
    // Decodes the XOR-encoded string table, stored as length-prefixed segments in two parts
    static {
        String[] strings = new String[9];

        int stringIndex = 0;
        String encoded = "";
        int encodedLength = "".length();
        char segmentLength = '\n';
        int position = -1;
        boolean secondPart = false;

        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            int index = 0;

            do {
                int key;
                switch (index % 7) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 13;
                    break;
                case 4:
                    key = 122;
                    break;
                case 5:
                    key = 81;
                    break;
                default:
                    key = 73;
                }

                chars[index] = (char)(chars[index] ^ key);
                index++;
            } while (index < chars.length);

            strings[stringIndex++] = new String(chars).intern();

            position += segmentLength;

            if (position < encodedLength) {
                segmentLength = encoded.charAt(position);
                continue;
            }

            if (secondPart)
                break;

            encoded = "";
            encodedLength = "".length();
            segmentLength = '\u0002';
            position = -1;
            secondPart = true;
        }

        decodedStrings = strings;
    }
}
