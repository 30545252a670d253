package nz.co.aldazo.hms2.client.ipc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.InterProcessException;

/**
 * ListActiveUsersMessage is used to wrap a list of active users in a messaging
 * object to be sent via inter-process communication. If the request failed
 * then instead of active users there will be an error message.
 * <p>
 *     MESSAGE SPECIFICATION
 *     <table summary="List Active Users Message Specification">
 *         <tr>
 *             <th>Length (in bytes)</th>
 *             <th>Field</th>
 *         </tr>
 *         <tr>
 *             <td>4</td>
 *             <td>State</td>
 *         </tr>
 *         <tr>
 *             <td>4</td>
 *             <td>Number of active users (as 'X')</td>
 *         </tr>
 *         <tr>
 *             <td>2 + #bytes in chars</td>
 *             <td>Mailbox name of first active user (as 'Y1')</td>
 *         </tr>
 *         <tr>
 *             <td>2 + #bytes in chars</td>
 *             <td>Mailbox name of next user (as 'Y2')</td>
 *         </tr>
 *         <tr>
 *             <td>2 + #bytes in chars</td>
 *             <td>Mailbox name of last active user (as 'YX')</td>
 *         </tr>
 *     </table>
 *     <br />
 *     SPECIAL NOTE: in the failure state the payload after the state is the
 *     error message as a string
 * </p>
 */
class ListActiveUsersMessage implements Message {

    // State constants
    private static final int STATE_NONE = 0;
    private static final int STATE_USERS = 1;
    private static final int STATE_FAILURE = 2;

    // Payload
    private UserProfile[] activeUsers;
    private InterProcessException failure;

    // State
    private int state;

    // Encoded message strings, decoded once when the class is loaded
    private static final String[] STRINGS;

    static {
        String[] strings = new String[5];
        int count = unpackStrings(strings, 0, "", '\f');
        unpackStrings(strings, count, "", '\u0002');
        STRINGS = strings;
    }

    /**
     * Splits a packed string into chunks and decodes each one. The first chunk
     * has the given length, each following chunk is preceded by a character
     * holding its length.
     *
     * @param strings array to store decoded strings in
     * @param count index of next free slot in array
     * @param packed packed encoded strings
     * @param chunkLength length of first chunk
     * @return index of next free slot after unpacking
     */
    private static int unpackStrings(String[] strings, int count,
            String packed, int chunkLength){

        int index = 0;
        while(true){

            strings[count++] = decodeString(
                    packed.substring(index, index + chunkLength));
            index += chunkLength;

            if(index >= packed.length()){
                return count;
            }

            // Next character holds length of following chunk
            chunkLength = packed.charAt(index);
            index++;

        }

    }

    /**
     * Decodes a single encoded string.
     *
     * @param chunk encoded string
     * @return decoded and interned string
     */
    private static String decodeString(String chunk){

        char[] chars = chunk.toCharArray();
        int i = 0;
        do{
            chars[i] = (char)(chars[i] ^ keyAt(i));
            i++;
        } while(i < chars.length);

        return new String(chars).intern();

    }

    /**
     * Returns the key value used to decode the character at a position.
     *
     * @param position position of character in encoded string
     * @return key value for position
     */
    private static int keyAt(int position){

        switch(position % 7){
            case 0:
                return 66;
            case 1:
                return 108;
            case 2:
                return 58;
            case 3:
                return 30;
            case 4:
                return 85;
            case 5:
                return 102;
            default:
                return 6;
        }

    }

    /**
     * Constucts empty message object.
     */
    public ListActiveUsersMessage(){

        // Set state to none
        state = STATE_NONE;

    }

    /**
     * Constructs message object with active users as payload.
     *
     * @param activeUsers array of active user profiles
     */
    public ListActiveUsersMessage(UserProfile[] activeUsers){

        // Check null-pointer parameter
        Parameters.checkNullPointer(activeUsers, UserProfile[].class,
                STRINGS[0]);

        // Set payload
        this.activeUsers = activeUsers;

        // Set state to users
        state = STATE_USERS;

    }

    /**
     * Constructs a message object with an error object as payload.
     *
     * @param failure inter-process exception object
     */
    public ListActiveUsersMessage(InterProcessException failure){

        // Check null-pointer parameter
        Parameters.checkNullPointer(failure, InterProcessException.class,
                STRINGS[2]);

        // Set state and failure
        this.failure = failure;
        state = STATE_FAILURE;

    }

    /**
     * Read byte stream into message object.
     *
     * @param inputStream input stream to read message from
     * @throws IOException from reading input stream
     */
    @Override
    public void readMessage(InputStream inputStream) throws IOException{

        // Check null-pointer parameter
        Parameters.checkNullPointer(inputStream, InputStream.class,
                STRINGS[3]);

        readPayload(wrapInputStream(inputStream));

    }

    /**
     * Wrap byte stream in a data input stream for easier manipulation.
     *
     * @param inputStream input stream to wrap in a data input stream
     * @return data input stream with input stream wrapped within
     */
    private DataInputStream wrapInputStream(InputStream inputStream){

        DataInputStream dataInputStream = null;

        // Check if input stream is data input stream
        if(inputStream instanceof DataInputStream){

            // Already a data input stream so cast an assign
            dataInputStream = (DataInputStream)inputStream;

        } else{

            // Create data input stream from input stream
            dataInputStream = new DataInputStream(inputStream);

        }

        return dataInputStream;

    }

    /**
     * Reads payload of message from data input stream.
     *
     * @param dataInputStream data input stream to read payload from
     * @throws IOException from reading stream
     */
    private void readPayload(DataInputStream dataInputStream)
            throws IOException{

        // Read state
        state = dataInputStream.readInt();

        // Check state
        if(state == STATE_USERS){

            // Read active users
            readActiveUsers(dataInputStream);

        } else if(state == STATE_FAILURE){

            // Read error as string
            String message = dataInputStream.readUTF();

            // Create inter-process exception
            failure = new InterProcessException(message);

        } else if(state != STATE_NONE){

            // Unknown state so reset to none
            state = STATE_NONE;

        }

    }

    /**
     * Read list of active users.
     *
     * @param dataInputStream input stream to read list of users from
     * @throws IOException from reading input stream
     */
    private void readActiveUsers(DataInputStream dataInputStream)
            throws IOException{

        // Get number of active users
        int numberOfActiveUsers = dataInputStream.readInt();

        // Set list of active users, growing as users are read from stream
        List<UserProfile> activeUsersList = new ArrayList<UserProfile>();

        // Loop through active users
        for(int i = 0; i < numberOfActiveUsers; i++){

            // Get active user's mailbox address
            String mailbox = dataInputStream.readUTF();

            // Go through system profile objects to find active user by
            // mailbox address
            UserProfile user = SystemProfile.getUserProfileByMailbox(
                    mailbox);

            // Check user exists
            if(user == null){

                // Get active user using name not mailbox address
                user = SystemProfile.getUserProfileByName(mailbox);

            }

            // Check user exists
            if(user != null){

                // Add active user to list of active users
                activeUsersList.add(user);

            }

        }

        // Set active users by transferring list of users to an array
        activeUsers =
                activeUsersList.toArray(new UserProfile[0]);

    }

    /**
     * Write message object as byte stream.
     *
     * @param outputStream output stream to write message to
     * @throws IOException from writing output stream
     */
    @Override
    public void writeMessage(OutputStream outputStream) throws IOException{

        // Check null-pointer parameter
        Parameters.checkNullPointer(outputStream, OutputStream.class,
                STRINGS[4]);

        writePayload(wrapOutputStream(outputStream));

    }

    /**
     * Wrap output stream in a data output stream for easier manipulation.
     *
     * @param outputStream output stream to wrap in a data output stream
     * @return data output stream with output stream wrapped within
     */
    private DataOutputStream wrapOutputStream(OutputStream outputStream){

        DataOutputStream dataOutputStream = null;

        // Check if output stream is data output stream
        if(outputStream instanceof DataOutputStream){

            // Already a data output stream so cast and assign
            dataOutputStream = (DataOutputStream)outputStream;

        } else{

            // Create data output stream from output stream
            dataOutputStream = new DataOutputStream(outputStream);

        }

        return dataOutputStream;

    }

    /**
     * Writes payload of message to data output stream.
     *
     * @param dataOutputStream data output stream to write payload to
     * @throws IOException from writing  to stream
     */
    private void writePayload(DataOutputStream dataOutputStream)
            throws IOException{

        // Write state
        dataOutputStream.writeInt(state);

        // Check state
        if(state == STATE_USERS){

            // Write active users
            writeActiveUsers(dataOutputStream);

        }else if(state == STATE_FAILURE){

            // Write error to stream
            dataOutputStream.writeUTF(failure.getMessage());

        }

    }

    /**
     * Write list of active users.
     *
     * @param dataOutputStream output stream to write active users to
     * @throws IOException from writing to stream
     */
    private void writeActiveUsers(DataOutputStream dataOutputStream)
            throws IOException{

        // Create list to store user mailbox names
        List<String> usernames = new ArrayList<String>();

        // Loop through active users
        for(UserProfile user : activeUsers){

            try{

                // Add user mailbox to user names
                usernames.add(user.getMessaging().getMailbox());

            } catch(Exception e){

                // Mailbox could not be read so skip this user

            }

        }

        // Write number of users
        dataOutputStream.writeInt(usernames.size());

        // Loop through user names and write to stream
        for(String username : usernames){

            // Write user to stream
            dataOutputStream.writeUTF(username);

        }

    }

    /**
     * Returns list of active users from command output,
     *
     * @return active user list
     * @throws InterProcessException if the message holds a failure
     */
    public UserProfile[] getActiveUserList() throws InterProcessException{

        // Check state
        if(state == STATE_NONE){

            // Throw exception for no state
            throw new IllegalStateException(STRINGS[1]);

        } else if(state == STATE_USERS){

            // Return list of active users
            return activeUsers;

        }

        // Throw failure
        throw failure;

    }

}
