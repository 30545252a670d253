/*
 * Sets one named property in a system profile, in the online profile's properties file, or in
 * every user profile, and can undo that change. Parameter 0 picks the profile kind, parameter 1
 * names the property and parameter 2 holds the value. execute validates the parameters, then
 * doExecute saves each old value into values, rewrites some prefixed values into absolute paths or
 * a new installation id, stores the change and sets executed. undo checks the same profile kind
 * and writes those saved values back, so it only does something after an execute that finished.
 */
package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.ProfileConstants;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;

public class SetPropertyCommand extends AbstractCommand {

    private static final long serialVersionUID = -3503946727331010543L;
    private static final String USER_EDI_1;
    private static final String[] strings;

    // Decodes the length-prefixed, XOR-encoded string table.
    static {
        String[] decoded = new String[39];
        int count = 0;
        String encoded = "";

        int encodedLength = encoded.length();
        // The first segment's length is fixed here; after that, each segment's length is read from
        // the character that follows the previous segment.
        char segmentLength = '\u0010';

        int position = -1;

        outer:
        while (true) {
            position++;

            String segment = encoded.substring(position, position + segmentLength);
            int block = -1;

            while (true) {
                char[] chars = segment.toCharArray();
                int length = chars.length;
                int charIndex = 0;

                boolean checkEnd;

                if (length <= 1) {
                    checkEnd = false;
                }
                else {
                    checkEnd = true;
                }

                while (true) {
                    if (checkEnd) {
                        if (length > charIndex) {
                            checkEnd = false;

                            continue;
                        }

                        String value = new String(chars).intern();

                        // Block -1 covers the first encoded source; when it runs out the loop
                        // moves to a second source with block 0, and when that one ends the table
                        // is published and the loop exits.
                        switch (block) {
                            case 0:

                                decoded[count++] = value;

                                if ((position += segmentLength) < encodedLength) {
                                    segmentLength = encoded.charAt(position);
                                }
                                else {
                                    strings = decoded;
                                    // USER_EDI_1 is set only after the whole table is filled, so
                                    // it always takes entry 14 of the finished table.
                                    USER_EDI_1 = strings[14];

                                    break outer;
                                }

                                break;
                            default:

                                decoded[count++] = value;

                                if ((position += segmentLength) < encodedLength) {
                                    segmentLength = encoded.charAt(position);

                                    continue outer;
                                }
                                else {
                                    encoded = "";
                                    encodedLength = encoded.length();
                                    segmentLength = '\u0015';
                                    position = -1;
                                }

                                break;
                        }

                        position++;
                        segment = encoded.substring(position, position + segmentLength);
                        block = 0;

                        break;
                    }

                    char current = chars[charIndex];
                    int key;

                    // Each character is XORed with one of seven keys chosen by its index modulo 7,
                    // so the key cycle restarts at the start of every segment.
                    switch (charIndex % 7) {
                        case 0:

                            key = 110;
                            break;
                        case 1:

                            key = 12;
                            break;
                        case 2:

                            key = 69;
                            break;
                        case 3:

                            key = 6;
                            break;
                        case 4:

                            key = 120;
                            break;
                        case 5:

                            key = 103;
                            break;
                        default:

                            key = 48;
                            break;
                    }

                    chars[charIndex] = (char) (current ^ key);
                    charIndex++;
                    checkEnd = true;
                }
            }
        }
    }

    /**
     * Holds the value being restored during undo and is used in undo's error message; undo resets
     * it to null first, so the message shows null if the failure happens before a value is picked.
     */
    private String oldValue;
    /**
     * Old property values captured by execute: one entry per user profile, in the order
     * getUserProfiles returned them, or a single entry for the system and online kinds; a null
     * entry means the property was absent.
     */
    private String[] values;

    public SetPropertyCommand() {
        super();

        // The parameter array is built here so populateCommandParameters in the other constructor
        // has slots to fill.
        commandParameters = createNewCommandParameters();
    }

    public SetPropertyCommand(String[] parameterValues,
                              String commandText) throws CommandException {
        this();

        populateCommandParameters(parameterValues,
            commandText);
    }

    /**
     * Parameter 0 must be non-empty and match one of the three profile kinds before parameters 1
     * and 2 are checked. A system profile also rejects a value starting with strings[19], the one
     * path prefix that the user-profile branch resolves but updateSecondCommandParameter does not.
     */
    @ Override
    public void validateParameters() throws CommandException {

        try {
            checkParameterFieldIsNotNullOrEmpty(commandParameters, 0);

            if (profileTypeIsNotValid()) {
                throw new CommandException(getName() +
                    strings[31] +
                    strings[1] +
                    strings[12] +
                    strings[18] +
                    strings[33] +
                    strings[26]);
            }
        }
        catch (CommandException commandEx_) {
            throw commandEx_;
        }

        try {
            checkParameterFieldIsNotNullOrEmpty(commandParameters, 1);

            checkParameterFieldIsNotNullOrEmpty(commandParameters, 2);

            if (profileIsASystemProfile() &&
                commandParameters[2].getValue().startsWith(strings[19])) {
                throw new CommandException(getName() +
                    strings[35] +
                    strings[19]);
            }
        }
        catch (CommandException commandEx) {
            throw commandEx;
        }
    }

    @ Override
    public void execute() throws CommandException {
        // Validation runs first so that doExecute's dispatch only ever sees a known profile kind.
        validateParameters();

        try {
            doExecute();
        }
        catch (Exception ex) {
            // Any failure, IOException or runtime, is wrapped with the property name, value and
            // profile kind; the value shown may already be the rewritten one, because doExecute
            // changes parameter 2 in place.
            throw new CommandException(getName() +
                strings[6] +
                commandParameters[1].getValue() +
                strings[27] +
                commandParameters[2].getValue() +
                strings[38] +
                commandParameters[0].getValue(), ex);
        }
    }

    @ Override
    public void undo() throws CommandException {
        // executed is set only at the end of doExecute, after the store call returns, so undo does
        // nothing if execute never completed.
        if (executed) {
            oldValue = null;

            try {
                doUndo();
            }
            catch (Exception ex) {
                throw new CommandException(getName() +
                    strings[30] +
                    commandParameters[1].getValue() +
                    strings[7] +
                    oldValue +
                    strings[2] +
                    commandParameters[0].getValue() +
                    strings[29], ex);
            }
        }
    }

    @ Override
    public String getName() {
        return strings[8];
    }

    @ Override
    public int getNumberOfParametersExpected() {
        return 0x3;
    }

    @ Override
    protected CommandParameter[] createNewCommandParameters() {
        // Three slots, matching getNumberOfParametersExpected: parameter 0 gets a list of three
        // strings, parameter 1 gets no list, and parameter 2 gets a list of six.
        CommandParameter[] newCommandParameters =
            new CommandParameter[getNumberOfParametersExpected()];

        newCommandParameters[0x0] =
            new CommandParameter(strings[25],
                new String[] {
                    strings[22],
                    strings[9],
                    strings[3]});

        newCommandParameters[1] =
            new CommandParameter(strings[32],
                null);

        newCommandParameters[2] =
            new CommandParameter(strings[23],
                new String[] {
                    strings[0],
                    strings[34],
                    strings[13],
                    strings[20],
                    strings[24],
                    strings[4]});

        return newCommandParameters;
    }

    private void doUndo() throws IOException {
        try {
            // The checks run in the same order as in doExecute (system, then online, otherwise
            // user), so undo writes to the same store that execute changed.
            if (profileIsASystemProfile()) {
                undoSystemProfile();
            }
            else if (profileIsAnOnlineProfile()) {
                undoOnlineProfile();
            }
            else {
                undoUserProfile();
            }
        }
        catch (IOException e) {
            throw e;
        }
    }

    /**
     * Goes through the current user profiles by index and takes values[index] for each one, so it
     * depends on getUserProfiles giving the same count and order as during execute. With values
     * {"a", null}, profile 0 gets "a" and profile 1 gets an empty string; a null entry is written
     * as "" rather than removed.
     */
    private void undoUserProfile() throws IOException {
        UserProfile[] userProfiles = SystemProfile.getUserProfiles();
        int profileCount = userProfiles.length;
        int index = 0x0;

        boolean hasNext = profileCount > index;

        while (hasNext) {
            try {
                oldValue = values[index];

                if (oldValue != null) {
                    userProfiles[index].setProfileSetting(commandParameters[1].getValue(),
                        oldValue);
                }

                else {
                    userProfiles[index].setProfileSetting(commandParameters[1].getValue(),
                        "");
                }
            }
            catch (RuntimeException e) {
                throw e;
            }

            userProfiles[index].store();
            index++;
            hasNext = profileCount >
                index;
        }
    }

    private void undoOnlineProfile() throws IOException {
        // The file location comes from a system setting. The file is loaded again here, so other
        // keys changed since execute are kept and only this key is restored.
        String propertyFile = SystemProfile.getProfileSetting(strings[36]);

        File propertiesFile = FileUtils.getFixedPath(propertyFile);

        Parameters.checkDirectory(propertiesFile, strings[11]);

        Properties properties = new Properties();

        try {
            PropertiesUtils.loadProfile(properties,
                propertiesFile);

            if (values[0] != null) {
                properties.setProperty(commandParameters[1].getValue(), values[0]);
            }
            else {
                // A null saved value means the key was absent before execute, so the key is
                // removed instead of being set to an empty string.
                properties.remove(commandParameters[1].getValue());
            }
        }
        catch (IOException e) {
            throw e;
        }

        PropertiesUtils.storeProfile(properties,
            propertiesFile);
    }

    private void undoSystemProfile() throws IOException {
        try {
            if (values[0] != null) {
                oldValue = values[0];

                SystemProfile.setProfileSetting(commandParameters[1].getValue(), oldValue);
            }
            else {
                // The system profile has no removal path, so a property that was absent before
                // becomes an empty string.
                SystemProfile.setProfileSetting(commandParameters[1].getValue(), "");
            }
        }
        catch (RuntimeException e) {
            throw e;
        }

        SystemProfile.store();
    }

    private void doExecute() throws IOException {
        // The installation id is fetched once, before dispatch, even when the value has no prefix
        // that uses it.
        String newInstallationId = getNewInstallationId();

        try {
            if (profileIsASystemProfile()) {
                setPropertyForSystemProfile(newInstallationId);
            }
            else if (profileIsAnOnlineProfile()) {
                setPropertyForOnlineProfile(newInstallationId);
            }
            else {
                setPropertyForUserProfile(newInstallationId);
            }
        }
        catch (IOException e) {
            throw e;
        }

        // executed is only reached if the chosen branch finished without throwing.
        executed = true;
    }

    private void setPropertyForUserProfile(String newInstallationId) throws IOException {
        UserProfile[] userProfiles = SystemProfile.getUserProfiles();

        // The array is sized to the profile list here, so that undoUserProfile can match each
        // entry to a profile by index.
        values = new String[userProfiles.length];

        int index = 0;

        while (index < userProfiles.length) {
            // The whole settings set is read, changed in memory and written back through
            // setProfileSettings before store.
            Properties properties = userProfiles[index].getProfileSettings(ProfileConstants.ALL_SETTINGS);

            try {
                // The old value is captured before it is overwritten, one slot per profile.
                values[index] = properties.getProperty(commandParameters[1].getValue());

                if (commandParameters[2].getValue().startsWith(strings[19]) ||
                        commandParameters[2].getValue().startsWith(strings[15]) ||
                        commandParameters[2].getValue().startsWith(strings[5]) ||
                        commandParameters[2].getValue().startsWith(strings[17]) ||
                        commandParameters[2].getValue().startsWith(strings[21])) {
                    String paths[] = UpdateUtils.getAbsolutePaths(commandParameters[2].getValue(), getVersion());

                    // If the number of resolved paths equals the number of profiles, each profile
                    // gets its own path; otherwise every profile gets paths[0]. With 3 profiles
                    // and 3 paths, profile 1 gets paths[1]; with 3 profiles and 1 path, all get
                    // paths[0].
                    if (paths.length == userProfiles.length) {
                        properties.setProperty(commandParameters[1].getValue(),
                            paths[index]);
                    }
                    else {
                        properties.setProperty(commandParameters[1].getValue(),
                            paths[0]);
                    }
                }
                else {
                    if (commandParameters[2].getValue().startsWith(strings[37])) {
                        // The parameter itself is replaced, so later profiles in this loop and
                        // execute's error message see the installation id instead of the prefixed
                        // text.
                        commandParameters[2].setValue(newInstallationId);
                    }

                    properties.setProperty(commandParameters[1].getValue(),
                        commandParameters[2].getValue());
                }
            }
            catch (RuntimeException e) {
                throw e;
            }

            userProfiles[index].setProfileSettings(properties);
            // Each profile is stored as soon as it is set, so a failure part-way leaves earlier
            // profiles already written.
            userProfiles[index].store();
            index++;
        }
    }

    private void setPropertyForOnlineProfile(String newInstallationId) throws IOException {
        String propertyFile = SystemProfile.getProfileSetting(strings[28]);

        File propertiesFile = FileUtils.getFixedPath(propertyFile);

        Parameters.checkDirectory(propertiesFile, strings[16]);

        Properties properties = new Properties();

        PropertiesUtils.loadProfile(properties, propertiesFile);

        values = new String[1];
        // getProperty returns null for an absent key, which undoOnlineProfile treats as "remove".
        values[0] = properties.getProperty(commandParameters[1].getValue());

        updateSecondCommandParameter(newInstallationId);

        properties.setProperty(commandParameters[1].getValue(),
            commandParameters[2].getValue());

        PropertiesUtils.storeProfile(properties, propertiesFile);
    }

    private void setPropertyForSystemProfile(String newInstallationId) throws IOException {
        values = new String[1];
        // The old value is captured before updateSecondCommandParameter changes the value that
        // will be written.
        values[0] = SystemProfile.getProfileSetting(commandParameters[1].getValue());

        updateSecondCommandParameter(newInstallationId);

        SystemProfile.setProfileSetting(commandParameters[1].getValue(),
            commandParameters[2].getValue());

        SystemProfile.store();
    }

    /**
     * Changes parameter 2 in place: four path prefixes are resolved through
     * UpdateUtils.getAbsoluteFilename for the current version into one filename, and the
     * strings[37] prefix is replaced by the new installation id. Any other value is left as it is.
     */
    private void updateSecondCommandParameter(String newInstallationId) {
        if (commandParameters[2].getValue().startsWith(strings[15]) ||
                commandParameters[2].getValue().startsWith(strings[5]) ||
                commandParameters[2].getValue().startsWith(strings[17]) ||
                commandParameters[2].getValue().startsWith(strings[21])) {
            commandParameters[2].setValue(UpdateUtils.getAbsoluteFilename(commandParameters[2].getValue(),
                getVersion()));
        }
        else if (commandParameters[2].getValue().startsWith(strings[37])) {
            commandParameters[2].setValue(newInstallationId);
        }
    }

    private boolean profileTypeIsNotValid() {
        // A kind is valid if it matches the system, user or online string, ignoring case; the user
        // match has no helper of its own because the dispatch methods reach that case through
        // their final else.
        return !(profileIsASystemProfile() ||
                commandParameters[0].getValue().equalsIgnoreCase(strings[18]) ||
                profileIsAnOnlineProfile());
    }

    private boolean profileIsAnOnlineProfile() {
        return commandParameters[0].getValue().equalsIgnoreCase(strings[26]);
    }

    private boolean profileIsASystemProfile() {
        return commandParameters[0].getValue().equalsIgnoreCase(strings[1]);
    }

    private String getNewInstallationId() {
        // The location of the installation id file is read from a system setting, and
        // PropertiesUtils produces the id from it.
        String installationIdFile = SystemProfile.getProfileSetting(strings[10]);
        return PropertiesUtils.getNewInstallationId(installationIdFile);
    }
}
