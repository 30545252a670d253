package nz.co.aldazo.hms2.client.ipc;

import java.util.Arrays;

import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.InterProcessException;
import nz.co.aldazo.hms2.security.GRAKeyManager;

/**
 * LogonCommand implements server-side logic for authenticating a user from a
 * client-server request. If the logon is successful the user is marked as
 * active. A request without a passphrase logs the user out.
 */
class LogonCommand implements Command{

    // Encoded message strings, decoded once when the class is loaded
    private static final String[] STRINGS;

    static {
        String[] strings = new String[6];
        int count = unpackStrings(strings, 0, "", 'T');
        unpackStrings(strings, count, "", 'E');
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
                return 105;
            case 1:
                return 111;
            case 2:
                return 19;
            case 3:
                return 5;
            case 4:
                return 126;
            case 5:
                return 104;
            default:
                return 2;
        }

    }

    /**
     * Logon command is executed on server side receiving logon message from
     * client. Server processes request, marks the user as active or inactive
     * and returns response to client.
     *
     * @param message logon message received from client
     * @return logon message containing success or error
     */
    @Override
    public Message execute(Message message){

        // Check execute parameter
        Parameters.checkNotInstanceOf(message, LogonMessage.class,
                STRINGS[3]);

        // Declare local variables
        char[] passphrase;
        String username;
        LogonMessage responseMessage;
        UserProfile user;

        // Cast message and begin processing
        LogonMessage logonMessage = (LogonMessage)message;

        // Get passphrase
        if(logonMessage.getPassphrase() != null){
            passphrase = logonMessage.getPassphrase().toCharArray();
        } else{
            passphrase = null;
        }

        // Get username
        username = logonMessage.getUsername();

        // Check username
        if(username == null){

            // Create logon exception and logon message
            InterProcessException exception =
                    new InterProcessException(STRINGS[5]);
            responseMessage = new LogonMessage(exception);

            // Return response
            return responseMessage;

        }

        // Get user profile by mailbox name
        user = SystemProfile.getUserProfileByMailbox(username);

        // Check user exists
        if(user == null){

            // Get user name by person name
            user = SystemProfile.getUserProfileByName(username);

        }

        // Check user exists and is valid
        if(user == null || user.isValid() == false){

            // Create logon exception and logon message
            InterProcessException exception =
                    new InterProcessException(
                            new StringBuilder().
                                    append(STRINGS[2]).
                                    append(username).
                                    append(STRINGS[1]).toString());
            responseMessage = new LogonMessage(exception);

            // Return response
            return responseMessage;

        }

        // Check if logon attempt is logging out or logging in
        if(passphrase == null){

            // Logging out
            // Check if user still active
            if(user.isActive()){

                // Set as inactive
                user.setActive(false);

            }

        } else{

            // Logging in
            // Check if user active with this passphrase
            if(user.isActive() && Arrays.equals(passphrase, user.getPassphrase())){

                // Already logged in so create successful logon message
                responseMessage = new LogonMessage();

                // Return logon message
                return responseMessage;

            }

            // Get GRA key manager for current user
            GRAKeyManager keyManager =
                    user.getGRAKeyManager();

            // Check both keystores exist for current user
            if(!keyManager.isBothKeystoresExist()){
                InterProcessException exception =
                        new InterProcessException(STRINGS[4]);
                responseMessage = new LogonMessage(exception);
                return responseMessage;
            }

            // Check passphrase is correct for signing keystore
            if(!keyManager.isValidSignaturePassphrase(passphrase)){

                // Create logon exception and logon message
                InterProcessException exception =
                        new InterProcessException(STRINGS[0]);
                responseMessage = new LogonMessage(exception);

                // Return logon message
                return responseMessage;

            }

            // Set passphrase and set as active
            user.setPassphrase(passphrase);
            user.setActive(true);

        }

        // Create successful logon message
        responseMessage = new LogonMessage();

        // Return response
        return responseMessage;

    }

}
