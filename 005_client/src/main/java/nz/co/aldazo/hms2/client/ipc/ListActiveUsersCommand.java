/*
 * Answers a list-active-users request by checking the request's type and returning a new message
 * that wraps the system profile's active user profiles. The error text used by that check is built
 * once, at class load, by XOR-masking each character with a key chosen by its position.
 */
package nz.co.aldazo.hms2.client.ipc;

import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.SystemProfile;

/**
 * Command that lists the active users.
 */
public class ListActiveUsersCommand implements Command 
{
    private static final String errorMessage;

    static
    {
        char[] chars = "".toCharArray();

        for (int i = 0; i < chars.length; i++)
        {
            int mask;

            // The mask repeats every seven characters, so positions 0, 7 and 14 share one key; XOR
            // with the same mask undoes itself.
            switch (i % 7)
            {
                case 0:
                    mask = 9;
                    break;
                case 1:
                    mask = 84;
                    break;
                case 2:
                    mask = 45;
                    break;
                case 3:
                    mask = 24;
                    break;
                case 4:
                    mask = 15;
                    break;
                case 5:
                    mask = 60;
                    break;
                default:
                    mask = 116;
                    break;
            }

            chars[i] = (char) (chars[i] ^ mask);
        }

        errorMessage = new String(chars).intern();
    }
	
    /**
     * Returns the currently active user profiles.
     */
    @Override
    public Message execute(Message request) 
    {
        // The request is checked against ListActiveUsersMessage before any profiles are read;
        // apart from this check its content is unused.
        Parameters.checkNotInstanceOf(request, ListActiveUsersMessage.class, errorMessage);
        
        // Get the attached profiles
        return new ListActiveUsersMessage(SystemProfile.getActiveUserProfiles());	
    }
}
