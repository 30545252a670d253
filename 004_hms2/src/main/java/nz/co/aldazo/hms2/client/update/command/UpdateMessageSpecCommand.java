/*
 * Applies one set of message spec settings to every user profile and can reverse that change.
 * execute validates the thirteen parameters built by createNewCommandParameters. For each profile
 * it then looks up the spec named by parameter 0, changes only the options whose parameter is
 * non-empty, creates any requested directories under that profile's base directory, and stores the
 * profile. It records, per profile index, the spec it found and whether each directory already
 * existed, and undo reads that state to restore the spec and remove new directories. undo returns
 * at once unless execute stored at least one profile, and all message and parameter text comes
 * from a table that the static initialiser fills once.
 */
package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.util.StringTokenizer;

import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.update.UpdateConstants;
import nz.co.aldazo.hms2.client.update.UpdateMessageSpec;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;
import nz.co.aldazo.hms2.messaging.MessageSpec;

/**
 * <p/>
 * Command for setting a message spec's properties in every user profile.
 * <p/>
 * The accepted parameters are defined by {@link #createNewCommandParameters()}.
 *
 * @see AbstractCommand
 */
public class UpdateMessageSpecCommand extends AbstractCommand {
    private static final long serialVersionUID = 21284066551446374L;
    /**
     * Holds the spec that execute found for each profile, indexed like
     * SystemProfile.getUserProfiles(). undo uses it to restore that profile, and skips any profile
     * whose slot is null because execute stopped before reaching it.
     */
    private UpdateMessageSpec messageSpecs[];
    /**
     * Holds the base directory of the profile being processed and is reassigned on every loop
     * pass. Inside execute, the local variables of the same name hide it and hold the joined full
     * path.
     */
    private String baseDirectory;
    /**
     * Each of these four flag arrays is indexed by profile. A true entry means the directory
     * already existed before execute ran, so undo must leave it in place.
     */
    private boolean deprocessDirectoryExisted[];
    private boolean deprocessErrorDirectoryExisted[];
    private boolean processDirectoryExisted[];
    private boolean processErrorDirectoryExisted[];

    /**
     * Filled once by the static block below, in the order its chunks are read. The number of
     * chunks in both sources must not exceed 41, or the write at index overflows the array.
     */
    private static final String[] stringTable = new String[41];
    private static final String stringTable_0
            = "";
    private static final String stringTable_1
            = "";

    static {
        {
            // both sources hold length-prefixed chunks, each xor-ed with a repeating 7-value key
            String value = stringTable_0;
            // Each source is a run of chunks. The first chunk's length is fixed here (40 for the
            // first source, 22 for the second), and each later chunk's length is the char stored
            // right after the previous chunk.
            int length = stringTable_0.length();
            char delimiter = 40;
            // skip starts at -1 so that the increment at the top of the loop moves it past the
            // length char. For the very first chunk, that makes it start at 0.
            int skip = -1;
            int index = 0;
            boolean secondSource = false;
            while (true) {
                skip = skip + 1;
                String application = value.substring(skip, skip + delimiter);
                char buffer[] = application.toCharArray();
                for (int k = 0; k < buffer.length; k++) {
                    int key;
                    // The key depends only on the position inside the chunk and repeats every 7
                    // chars. For example, k = 9 gives 9 % 7 = 2, so key 49 is applied.
                    switch (k % 7) {
                        case 0:
                            key = 5;
                            break;
                        case 1:
                            key = 90;
                            break;
                        case 2:
                            key = 49;
                            break;
                        case 3:
                            key = 123;
                            break;
                        case 4:
                            key = 107;
                            break;
                        case 5:
                            key = 69;
                            break;
                        default:
                            key = 70;
                            break;
                    }
                    buffer[k] = (char) (buffer[k] ^ key);
                }
                // Interning lets these table entries be compared and shared like string literals.
                stringTable[index++] = new String(buffer).intern();
                // After this addition, skip points at the length char of the next chunk. Reading
                // that char and adding 1 on the next pass starts the next chunk just after it.
                skip += delimiter;
                if (skip < length) {
                    delimiter = value.charAt(skip);
                } else if (!secondSource) {
                    // When the first source runs out, the loop switches to the second source with
                    // its own first-chunk length. When the second source also runs out, the table
                    // is complete.
                    secondSource = true;
                    value = stringTable_1;
                    length = stringTable_1.length();
                    delimiter = 22;
                    skip = -1;
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Creates the command with its default parameters.
     *
     * @throws CommandException when there is a problem in creating the Command.
     */
    public UpdateMessageSpecCommand() throws CommandException {
        super();
        // The parameter array must exist before populateCommandParameters or validateParameters
        // reads it, which is why the no-argument constructor builds it and the other constructor
        // calls this one first.
        commandParameters = createNewCommandParameters();
    }

    /**
     * Creates the command and populates its parameters from the given values.
     *
     * @param parameters the parameters for this command.
     * @throws CommandException when there is a problem in creating the Command.
     */
    public UpdateMessageSpecCommand(String[] parameters) throws CommandException {
        this();
        populateCommandParameters(parameters);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validateParameters() throws CommandException {
        // Indices follow createNewCommandParameters. Only the spec name at index 0 is required.
        // Indices 1, 2, 7 and 9 must be true/false values or empty, and index 10 must be one of
        // its allowed values or empty.
        checkParameterFieldIsNotNullOrEmpty(commandParameters, 0);
        checkParameterFieldIsTrueFalseOrEmpty(commandParameters, 1);
        checkParameterFieldIsTrueFalseOrEmpty(commandParameters, 2);
        checkParameterFieldIsTrueFalseOrEmpty(commandParameters, 7);
        checkParameterFieldIsTrueFalseOrEmpty(commandParameters, 9);
        checkParameterFieldIsAllowedOrEmpty(commandParameters, 10);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute() throws CommandException {

        // Validation runs before any profile is touched, so a bad parameter fails without changing
        // anything.
        validateParameters();

        UserProfile profiles[] = SystemProfile.getUserProfiles();
        // The record arrays are sized from the current profile list. undo fetches the list again
        // and assumes the same length and order.
        messageSpecs = new UpdateMessageSpec[profiles.length];

        deprocessDirectoryExisted = new boolean[profiles.length];
        deprocessErrorDirectoryExisted = new boolean[profiles.length];
        processDirectoryExisted = new boolean[profiles.length];
        processErrorDirectoryExisted = new boolean[profiles.length];
        // Indexed in step with the profile array, so BASE_DIRECTORYS must have at least as many
        // entries as there are profiles.
        String baseDirectories[] = Environment.BASE_DIRECTORYS;
        int i = 0;
        while (i < profiles.length) {
            {
                UserProfile engineProfile = profiles[i];
                // The spec is looked up first through UpdateUtils and kept for undo. A null result
                // stops the whole command with an exception, even if earlier profiles have already
                // been stored.
                messageSpecs[i] = UpdateUtils.getMessageSpecByName(commandParameters[0].getValue(), engineProfile);
                if (messageSpecs[i] == null) {
                    throw new CommandException(stringTable[0] + commandParameters[0].getValue() + stringTable[21]);
                }
                // This is the MessageSpec object that is actually changed and then written back
                // into the profile below.
                MessageSpec ms = engineProfile.getMessageSpecManager().getMessageSpecByName(commandParameters[0].getValue());

                // Each of these boolean settings is changed only when its parameter is non-empty.
                // The value is true when it matches table entry 29, ignoring case, and false for
                // any other text.
                if ((commandParameters[1].getValue() != null) && !(commandParameters[1].getValue().equals(""))) {
                    if (commandParameters[1].getValue().equalsIgnoreCase(stringTable[29])) {
                        ms.setAcknowledgementEnabled(true);
                    } else {
                        ms.setAcknowledgementEnabled(false);
                    }
                }

                if ((commandParameters[2].getValue() != null) && !(commandParameters[2].getValue().equals(""))) {
                    if (commandParameters[2].getValue().equalsIgnoreCase(stringTable[29])) {
                        ms.setCompressionEnabled(true);
                    } else {
                        ms.setCompressionEnabled(false);
                    }
                }
                if ((commandParameters[3].getValue() != null) && !(commandParameters[3].getValue().equals(""))) {
                    // set the base directory
                    baseDirectory = baseDirectories[i];
                    // Backslashes are turned into forward slashes before the value is joined to
                    // the base directory. The normalised value is written back into the parameter,
                    // so undo later rebuilds the same path.
                    commandParameters[3].setValue(commandParameters[3].getValue().replace('\\', '/'));
                    while (commandParameters[3].getValue().startsWith("")) {
                        commandParameters[3].setValue(commandParameters[3].getValue().substring(1, commandParameters[3].getValue().length()));
                    }
                    String baseDirectory = this.baseDirectory + "" + commandParameters[3].getValue();
                    ms.setDeprocessDirectory(baseDirectory);
                    // A missing directory is created together with any missing parents, and
                    // failure to create it aborts the command. An existing plain file with that
                    // name also aborts it. An existing directory is reused and flagged, so undo
                    // will keep it.
                    File location = FileUtils.getFixedPath(baseDirectory);
                    if (!location.exists()) {
                        if (!location.mkdirs()) {
                            throw new CommandException(stringTable[23] + location.getAbsolutePath() + stringTable[13] + commandParameters[0].getValue() + stringTable[9]);
                        }
                    } else {
                        if (location.isFile()) {
                            throw new CommandException(stringTable[2] + location.getAbsolutePath() + stringTable[19] + commandParameters[0].getValue() + stringTable[26]);
                        }
                        deprocessDirectoryExisted[i] = true;
                    }
                }
                if ((commandParameters[4].getValue() != null) && !(commandParameters[4].getValue().equals(""))) {
                    // set the base directory
                    baseDirectory = baseDirectories[i];
                    commandParameters[4].setValue(commandParameters[4].getValue().replace('\\', '/'));
                    while (commandParameters[4].getValue().startsWith("")) {
                        commandParameters[4].setValue(commandParameters[4].getValue().substring(1, commandParameters[4].getValue().length()));
                    }
                    String baseDirectory = this.baseDirectory + "" + commandParameters[4].getValue();
                    ms.setDeprocessErrorDirectory(baseDirectory);
                    File location = FileUtils.getFixedPath(baseDirectory);
                    if (!location.exists()) {
                        if (!location.mkdirs()) {
                            throw new CommandException(stringTable[14] + location.getAbsolutePath() + stringTable[19] + commandParameters[0].getValue() + stringTable[33]);
                        }
                    } else {
                        if (location.isFile()) {
                            throw new CommandException(stringTable[35] + location.getAbsolutePath() + stringTable[19] + commandParameters[0].getValue() + stringTable[34]);
                        }
                        deprocessErrorDirectoryExisted[i] = true;
                    }
                }
                if ((commandParameters[5].getValue() != null) && !(commandParameters[5].getValue().equals(""))) {
                    // set the base directory
                    baseDirectory = baseDirectories[i];
                    commandParameters[5].setValue(commandParameters[5].getValue().replace('\\', '/'));
                    while (commandParameters[5].getValue().startsWith("")) {
                        commandParameters[5].setValue(commandParameters[5].getValue().substring(1, commandParameters[5].getValue().length()));
                    }
                    String baseDirectory = this.baseDirectory + "" + commandParameters[5].getValue();
                    ms.setProcessDirectory(baseDirectory);
                    File location = FileUtils.getFixedPath(baseDirectory);
                    if (!location.exists()) {
                        if (!location.mkdirs()) {
                            throw new CommandException(stringTable[15] + location.getAbsolutePath() + stringTable[19] + commandParameters[0].getValue() + stringTable[33]);
                        }
                    } else {
                        if (location.isFile()) {
                            throw new CommandException(stringTable[10] + location.getAbsolutePath() + stringTable[19] + commandParameters[0].getValue() + stringTable[34]);
                        }
                        processDirectoryExisted[i] = true;
                    }
                }
                if ((commandParameters[6].getValue() != null) && !(commandParameters[6].getValue().equals(""))) {
                    // set the base directory
                    baseDirectory = baseDirectories[i];
                    commandParameters[6].setValue(commandParameters[6].getValue().replace('\\', '/'));
                    while (commandParameters[6].getValue().startsWith("")) {
                        commandParameters[6].setValue(commandParameters[6].getValue().substring(1, commandParameters[6].getValue().length()));
                    }
                    String baseDirectory = this.baseDirectory + "" + commandParameters[6].getValue();
                    ms.setProcessErrorDirectory(baseDirectory);
                    File location = FileUtils.getFixedPath(baseDirectory);
                    if (!location.exists()) {
                        if (!location.mkdirs()) {
                            throw new CommandException(stringTable[4] + location.getAbsolutePath() + stringTable[19] + commandParameters[0].getValue() + stringTable[33]);
                        }
                    } else {
                        if (location.isFile()) {
                            throw new CommandException(stringTable[30] + location.getAbsolutePath() + stringTable[19] + commandParameters[0].getValue() + stringTable[34]);
                        }
                        processErrorDirectoryExisted[i] = true;
                    }
                }
                if ((commandParameters[7].getValue() != null) && !(commandParameters[7].getValue().equals(""))) {
                    if (commandParameters[7].getValue().equalsIgnoreCase(stringTable[29])) {
                        ms.setEncryptionEnabled(true);
                    } else {
                        ms.setEncryptionEnabled(false);
                    }
                }
                // The application type, message processor and recipient are plain strings, and
                // each is set only when its parameter is non-empty.
                if (commandParameters[8].getValue() != null) {
                    if (!commandParameters[8].getValue().equals("")) {
                        ms.setApplicationType(commandParameters[8].getValue());
                    }
                }
                if ((commandParameters[9].getValue() != null) && !(commandParameters[9].getValue().equals(""))) {
                    if (commandParameters[9].getValue().equalsIgnoreCase(stringTable[29])) {
                        ms.setPrefixEnabled(true);
                    } else {
                        ms.setPrefixEnabled(false);
                    }
                }
                if (commandParameters[10].getValue() != null) {
                    if (!commandParameters[10].getValue().equals("")) {
                        ms.setMessageProcessor(commandParameters[10].getValue());
                    }
                }
                if ((commandParameters[11].getValue() != null) && !(commandParameters[11].getValue().equals(""))) {
                    String string = commandParameters[11].getValue();
                    // The tokens are trimmed and stored in an array sized by countTokens, so every
                    // slot is filled. The processor parameters are replaced only when at least one
                    // token was found.
                    StringTokenizer tok = new StringTokenizer(string, "");
                    String data[] = new String[tok.countTokens()];
                    int pos = 0;
                    while (tok.hasMoreTokens()) {
                        String temp = tok.nextToken().trim();
                        data[pos++] = temp;
                    }
                    if (data.length > 0) {
                        ms.setProcessorParameters(data);
                    }
                }
                if (commandParameters[12].getValue() != null) {
                    if (!commandParameters[12].getValue().equals("")) {
                        ms.setRecipient(commandParameters[12].getValue());
                    }
                }
                {
                    // The changed spec is turned back into properties and stored in the profile. A
                    // failed store stops the loop and wraps the cause together with the profile
                    // and spec names.
                    engineProfile.setProfileSettings(ms.toProperties());
                    try {
                        engineProfile.store();
                        // Set after the first successful store, so undo also runs after a failure
                        // that happens later in the loop.
                        executed = true;
                    } catch (Exception ex) {
                        throw new CommandException(stringTable[37] + engineProfile.getName() + stringTable[25] + commandParameters[0].getValue() + stringTable[38], ex);
                    }
                }
            }
            i++;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void undo() throws CommandException {

        // Nothing was stored, so there is nothing to reverse.
        if (!executed) {
            return;
        }

        UserProfile profiles[] = SystemProfile.getUserProfiles();
        String baseDirectories[] = Environment.BASE_DIRECTORYS;
        int i = 0;
        while (i < profiles.length) {
            {
                UserProfile engineProfile = profiles[i];
                if (messageSpecs[i] != null) {
                    try {
                        // Writes the spec recorded by execute back into the profile before its
                        // directories are removed. The profile is stored at the end, and any
                        // failure is wrapped with the spec and profile names.
                        UpdateUtils.setMessageSpec(messageSpecs[i], engineProfile);
                        baseDirectory = baseDirectories[i];
                        // Error directories are removed before their matching main directories, in
                        // the same order for the deprocess pair and the process pair.
                        if (!deprocessErrorDirectoryExisted[i]) {
                            // The path is rebuilt from the base directory and the parameter value
                            // as execute normalised it. The directory is deleted only if it did
                            // not exist before. File.delete removes only an empty directory, so a
                            // directory that now holds files stays.
                            File location = FileUtils.getFixedPath(baseDirectory + "" + commandParameters[4].getValue());
                            if (location.exists()) {
                                if (location.isDirectory()) {
                                    location.delete();
                                }
                            }
                        }
                        if (!deprocessDirectoryExisted[i]) {
                            File location = FileUtils.getFixedPath(baseDirectory + "" + commandParameters[3].getValue());
                            if (location.exists()) {
                                if (location.isDirectory()) {
                                    location.delete();
                                }
                            }
                        }
                        if (!processErrorDirectoryExisted[i]) {
                            File location = FileUtils.getFixedPath(baseDirectory + "" + commandParameters[6].getValue());
                            if (location.exists()) {
                                if (location.isDirectory()) {
                                    location.delete();
                                }
                            }
                        }
                        if (!processDirectoryExisted[i]) {
                            File location = FileUtils.getFixedPath(baseDirectory + "" + commandParameters[5].getValue());
                            if (location.exists()) {
                                if (location.isDirectory()) {
                                    location.delete();
                                }
                            }
                        }
                        engineProfile.store();
                    } catch (Exception ex) {
                        throw new CommandException(stringTable[28] + commandParameters[0].getValue() + stringTable[20] + engineProfile.getName() + stringTable[39], ex);
                    }
                }
            }
            i++;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        // This command name is also taken from the decoded table.
        return stringTable[22];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNumberOfParametersExpected() {
        // Must match the number of entries created in createNewCommandParameters and the highest
        // index (12) used in execute.
        return 13;
    }

    /**
     * Creates the parameter definitions of this command: the message spec name, followed by the
     * optional settings that are applied to it.
     */
    @Override
    protected CommandParameter[] createNewCommandParameters() {
        int next = 0;
        // The array positions fix the parameter indices used by validateParameters, execute and
        // undo: 0 spec name, 1–2 flags, 3–6 directories, 7 flag, 8 application type, 9 flag, 10
        // processor, 11 processor parameter list, 12 recipient.
        CommandParameter[] param_fields = new CommandParameter[getNumberOfParametersExpected()];
        param_fields[next++] = new CommandParameter(stringTable[17], null);
        // The second argument lists the allowed values, and null means any text is accepted.
        param_fields[next++] = new CommandParameter(stringTable[6], new String[]{stringTable[36], stringTable[40]});
        param_fields[next++] = new CommandParameter(stringTable[7], new String[]{stringTable[29], stringTable[32]});
        param_fields[next++] = new CommandParameter(stringTable[31], null);
        param_fields[next++] = new CommandParameter(stringTable[24], null);
        param_fields[next++] = new CommandParameter(stringTable[3], null);
        param_fields[next++] = new CommandParameter(stringTable[8], null);
        param_fields[next++] = new CommandParameter(stringTable[18], new String[]{stringTable[29], stringTable[32]});
        param_fields[next++] = new CommandParameter(stringTable[12], null);
        param_fields[next++] = new CommandParameter(stringTable[27], new String[]{stringTable[29], stringTable[32]});
        // The processor must be one of the names in UpdateConstants.AVAILABLE_MESSAGE_PROCESSORS,
        // which validateParameters checks at index 10.
        param_fields[next++] = new CommandParameter(stringTable[1], UpdateConstants.AVAILABLE_MESSAGE_PROCESSORS);
        param_fields[next++] = new CommandParameter(stringTable[16], null);
        // The recipient parameter is defined with a single allowed value, and execute sets it only
        // when it is non-empty.
        param_fields[next++] = new CommandParameter(stringTable[11], new String[]{stringTable[5]});

        return param_fields;
    }
}
