/*
 * Removes a named message spec from every user profile and can put it back again. execute looks
 * the spec up by parameter 0 in each profile from SystemProfile, keeps what it found in
 * messageSpecs at the profile's index, removes it, and stores the profile. undo calls
 * getUserProfiles again and pairs the saved specs with profiles by index, so the profile list must
 * keep the same order between execute and undo. The static table holds the name, parameter and
 * message texts.
 */
package nz.co.aldazo.hms2.client.update.command;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.update.UpdateMessageSpec;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;

public class DeleteMessageSpecCommand extends AbstractCommand
{

    private static final long serialVersionUID = 8830938748057452042L;

    /**
     * One slot per user profile, by index; null where that profile had no spec with this name.
     */
    private UpdateMessageSpec[] messageSpecs;

    private static final String[] strings;

    // Decodes the string table
    static
    {
        // Builds the table in order, chunk by chunk: each character is XORed with a key chosen by
        // its index modulo 7 and the result is interned; the character that follows a chunk gives
        // the length of the next one.
        String[] table = new String[8];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u0010';
        int pos = -1;
        outer: while (true)
        {
            pos++;
            String chunk = encoded.substring(pos, pos + chunkLength);
            int nextMode = -1;
            while (true)
            {
                int mode = nextMode;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int charIndex = 0;
                int limit = charCount;
                char[] buffer = chars;
                int pending;
                if (charCount <= 1)
                {
                    pending = 0;
                } else
                {
                    pending = 1;
                }
                while (true)
                {
                    if (pending != 0)
                    {
                        if (limit <= charIndex)
                        {
                            String decoded = new String(buffer).intern();
                            switch (mode)
                            {
                                case 0:
                                    table[count++] = decoded;
                                    if ((pos += chunkLength) < encodedLength)
                                    {
                                        chunkLength = encoded.charAt(pos);
                                        break;
                                    }
                                    break outer;
                                default:
                                    table[count++] = decoded;
                                    if ((pos += chunkLength) < encodedLength)
                                    {
                                        chunkLength = encoded.charAt(pos);
                                        continue outer;
                                    }
                                    encoded = "";
                                    encodedLength = ""
                                            .length();
                                    chunkLength = '\f';
                                    pos = -1;
                                    break;
                            }
                            pos++;
                            chunk = encoded.substring(pos, pos + chunkLength);
                            nextMode = 0;
                            break;
                        }
                        pending = 0;
                        continue;
                    }
                    char[] work = buffer;
                    int workIndex = charIndex;
                    while (true)
                    {
                        char ch = work[workIndex];
                        int key;
                        switch (charIndex % 7)
                        {
                            case 0:
                                key = 108;
                                break;
                            case 1:
                                key = 79;
                                break;
                            case 2:
                                key = 6;
                                break;
                            case 3:
                                key = 119;
                                break;
                            case 4:
                                key = 52;
                                break;
                            case 5:
                                key = 106;
                                break;
                            default:
                                key = 99;
                                break;
                        }
                        work[workIndex] = (char) (ch ^ key);
                        charIndex++;
                        if (limit != 0)
                        {
                            pending = 1;
                            break;
                        }
                        work = buffer;
                        workIndex = limit;
                    }
                }
            }
        }
        strings = table;
    }

    public DeleteMessageSpecCommand() throws CommandException
    {
        super();

        // Parameter slots must exist before populateCommandParameters can fill them.
        this.commandParameters = createNewCommandParameters();
    }

    public DeleteMessageSpecCommand(String[] inputValues) throws CommandException
    {
        this();
        // Fills slot 0, the spec name, from inputValues.
        this.populateCommandParameters(inputValues);
    }

    @Override
    public void validateParameters() throws CommandException
    {

        checkParameterFieldIsNotNullOrEmpty(commandParameters, 0);
    }

    @Override
    public void execute() throws CommandException
    {

        // Runs before any profile is touched, so a missing name throws without changing anything.
        validateParameters();

        boolean stopLoops = CommandParameter.stopLoops;

        UserProfile[] profiles = SystemProfile.getUserProfiles();

        // Sized to the current profile count and created again on every execute, which replaces
        // specs saved by an earlier run.
        messageSpecs = new UpdateMessageSpec[profiles.length];

        for (int i = 0; i < profiles.length; i++)
        {

            UserProfile profile = profiles[i];
            messageSpecs[i] = UpdateUtils.getMessageSpecByName(commandParameters[0].getValue(), profile);

            // Profiles without the spec are left alone and are not stored.
            if (messageSpecs[i] != null)
            {

                // Removes the spec in memory only; store below writes it out.
                UpdateUtils.removeMessageSpec(commandParameters[0].getValue(), profile);

                try
                {

                    profile.store();

                    // Set once any profile has been stored; if a later profile fails to store,
                    // undo can still restore the earlier ones.
                    executed = true;

                } catch (Exception e)
                {
                    // The message includes the profile name and the spec name.
                    throw new CommandException(strings[7] + profile.getName() + strings[3]
                            + commandParameters[0].getValue() + strings[6], e);
                }
            }

            if (stopLoops)
            {
                break;
            }
        }
    }

    @Override
    public void undo() throws CommandException
    {
        boolean stopLoops = CommandParameter.stopLoops;

        // No profile was changed, so there is nothing to put back.
        if (!executed)
        {
            return;
        }

        UserProfile[] profiles = SystemProfile.getUserProfiles();

        for (int i = 0; i < profiles.length; i++)
        {

            UserProfile profile = profiles[i];

            if (messageSpecs[i] != null || stopLoops)
            {

                try
                {

                    // Puts the saved spec back into the profile, then saves the profile.
                    UpdateUtils.setMessageSpec(messageSpecs[i], profile);

                    profile.store();

                } catch (Exception e)
                {
                    // Wraps the failure with the spec name and the profile name.
                    throw new CommandException(strings[4] + commandParameters[0].getValue() + strings[0] + profile.getName()
                            + strings[5], e);
                }
            }

            if (stopLoops)
            {
                break;
            }
        }

    }

    @Override
    public String getName()
    {
        return strings[1];
    }

    @Override
    public int getNumberOfParametersExpected()
    {
        // The single parameter is the name of the message spec.
        return 1;
    }

    @Override
    protected CommandParameter[] createNewCommandParameters()
    {
        CommandParameter[] params = new CommandParameter[getNumberOfParametersExpected()];

        // Slot 0 gets only a name; its second argument is null.
        params[0] = new CommandParameter(strings[2], null);

        return params;
    }
}
