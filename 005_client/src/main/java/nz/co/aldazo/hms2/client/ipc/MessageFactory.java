package nz.co.aldazo.hms2.client.ipc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import nz.co.aldazo.hms2.Parameters;

final class MessageFactory {
    private MessageFactory() {
    }
    
    public static Message readMessage(InputStream stream) throws IOException {
        Parameters.checkNullPointer(stream, InputStream.class, decodedStrings[1]);
        
        DataInputStream dataStream;
        
        if (stream instanceof DataInputStream)
            dataStream = (DataInputStream)stream;
        else
            dataStream = new DataInputStream(stream);
        
        int i1 = dataStream.readInt();
        int i2 = dataStream.readInt();
        int i3 = dataStream.readInt();
        
        if (i1 != -1 && i2 != -1 && i3 != -1) {
            if (i1 == 'i' && i2 == 'p' && i3 == 'c') {
                int typeCode = dataStream.readInt();
                
                if (typeCode != -1) {
                    Message rc = createMessage(typeCode);
                    rc.readMessage(dataStream);
                    return rc;
                } else
                    throw new IOException(decodedStrings[6]);
            } else
                throw new IOException(decodedStrings[7]);
        } else
            throw new IOException(decodedStrings[4]);
    }
    
    public static void writeMessage(Message message, OutputStream stream) throws IOException {
        Parameters.checkNullPointer(message, Message.class, decodedStrings[2]);
        Parameters.checkNullPointer(stream, OutputStream.class, decodedStrings[0]);
        
        DataOutputStream dataStream;
        
        if (stream instanceof DataOutputStream)
            dataStream = (DataOutputStream)stream;
        else
            dataStream = new DataOutputStream(stream);
        
        dataStream.writeInt('i');
        dataStream.writeInt('p');
        dataStream.writeInt('c');
        dataStream.writeInt(typeCodeOf(message));
        
        message.writeMessage(dataStream);
    }
    
    private static final int TYPE_RUN_CLIENT = 0;
    private static final int TYPE_LOGON = 1;
    private static final int TYPE_LIST_ACTIVE_USERS = 2;
    private static final int TYPE_RELOAD_PROFILES = 3;
    private static final int TYPE_SHUTDOWN = 4;
    
    private static int typeCodeOf(Message message) throws IOException {
        if (message instanceof RunClientMessage)
            return TYPE_RUN_CLIENT;
        else if (message instanceof LogonMessage)
            return TYPE_LOGON;
        else if (message instanceof ListActiveUsersMessage)
            return TYPE_LIST_ACTIVE_USERS;
        else if (message instanceof ReloadProfilesMessage)
            return TYPE_RELOAD_PROFILES;
        else if (message instanceof ShutdownMessage)
            return TYPE_SHUTDOWN;
        else
            throw new IOException(decodedStrings[5] + message.getClass().getName());
    }
    
    private static Message createMessage(int typeCode) throws IOException {
        switch (typeCode) {
            case TYPE_RUN_CLIENT:
                return new RunClientMessage();
                
            case TYPE_LOGON:
                return new LogonMessage();
                
            case TYPE_LIST_ACTIVE_USERS:
                return new ListActiveUsersMessage();
                
            case TYPE_RELOAD_PROFILES:
                return new ReloadProfilesMessage();
                
            case TYPE_SHUTDOWN:
                return new ShutdownMessage();
                
            default:
                throw new IOException(decodedStrings[3] + typeCode);
        }
    }
    
    private static final String[] decodedStrings;
    
    // Decodes the XOR-encoded string table, stored as length-prefixed segments in two parts
    static {
        String[] strings = new String[8];

        int stringIndex = 0;
        String encoded = "";
        int encodedLength = "".length();
        char segmentLength = '\u0003';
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
                    key = 69;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 39;
                    break;
                case 3:
                    key = 5;
                    break;
                case 4:
                    key = 6;
                    break;
                case 5:
                    key = 98;
                    break;
                default:
                    key = 69;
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
            segmentLength = '-';
            position = -1;
            secondPart = true;
        }

        decodedStrings = strings;
    }
}
