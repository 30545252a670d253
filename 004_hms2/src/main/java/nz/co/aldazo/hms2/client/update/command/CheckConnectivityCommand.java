/*
 * Checks that the configured global server and GPS servers can be reached, and records the result.
 * The command holds three parameters: a global server URL, a GPS mode flag and a list of default
 * GPS URLs. The no-argument constructor builds these parameter slots, and the array constructor
 * fills them. execute validates the slots, passes their values to a new ConnectivityChecker, and
 * saves the last reachable GPS URL to SystemProfile. Every checked failure is rethrown as a
 * CommandException whose message is built from the static stringTable, which a static initializer
 * fills once when the class loads.
 */
package nz.co.aldazo.hms2.client.update.command;

import java.io.IOException;
import java.security.GeneralSecurityException;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.connection.ConnectivityChecker;
import nz.co.aldazo.hms2.exception.CommandException;
import nz.co.aldazo.hms2.exception.ConnectivityException;
import nz.co.aldazo.hms2.exception.GlobalConnectivityProfileException;
import nz.co.aldazo.hms2.exception.GlobalProfileException;
import nz.co.aldazo.hms2.exception.GlobalServerResponseErrorException;
import nz.co.aldazo.hms2.exception.NestedProfileException;
import nz.co.aldazo.hms2.exception.UserNotFoundException;

import org.apache.commons.lang.StringUtils;

/**
 * Command to check for the ability to connect to the defined global servers. Attempts to break the command line into
 * three distinct parameters as follows: <li>Global server URL</li> <li>Default GPS Mode</li> <li>List of default
 * GPS servers (Optional, but mandatory for a particular Default GPS Mode value)</li>
 */
public class CheckConnectivityCommand extends AbstractCommand {
    /**
     * The version unique ID for version interoperability for this class.
     */
    private static final long serialVersionUID = -1879909901739534052L;

    /**
     * Transient, so it is not serialized and is null after deserialization until the setter or
     * execute assigns it. execute always replaces it with a new checker, so a checker passed to
     * the setter is only kept until the next execute.
     */
    private transient ConnectivityChecker connectivityChecker;

    public CheckConnectivityCommand() {
        super();
        // createNewCommandParameters only uses the static stringTable and a constant count, so it
        // is safe to call here before any subclass state exists.
        commandParameters = createNewCommandParameters();
    }

    /**
     * Alternative constructor that automatically populates the appropriate command parameters.
     * 
     * @param values
     *            - A String array of values.
     * @param date
     *            - A String identifying the date that this command was created.
     * @throws CommandException
     *             - Thrown if the command parameters cannot be validated.
     */
    public CheckConnectivityCommand(String[] values, String date) throws CommandException {
        // The parameter slots must exist before populateCommandParameters writes values into them.
        this();
        populateCommandParameters(values, date);
    }

    public ConnectivityChecker getConnectivityChecker() {
        return connectivityChecker;
    }

    public void setConnectivityChecker(ConnectivityChecker connectivityChecker) {
        this.connectivityChecker = connectivityChecker;
    }

    /**
     * @see nz.co.aldazo.hms2.client.update.command.Command#execute()
     */
    @Override
    public void execute() throws CommandException {
        // The static verbose flag is read once here, and that value is used when the
        // GlobalProfileException message is built below.
        boolean verbose = CommandParameter.verbose;
        // Validation comes first, so slot 0 is known to be non-blank before its value is passed to
        // the checker.
        validateParameters();
        String globalServerUrl = commandParameters[0].getValue();
        // Boolean(String) gives true only for the text "true", ignoring case. Any other value,
        // including null, gives false.
        Boolean defaultGpsMode = new Boolean(commandParameters[1].getValue());
        String[] defaultGpsUrls = StringUtils.split(commandParameters[2].getValue(), "");
        try {
            try {
                connectivityChecker = new ConnectivityChecker(globalServerUrl);
                connectivityChecker.setOverrideGpsUrl(defaultGpsMode.booleanValue());
                connectivityChecker.setDefaultGpsUrls(defaultGpsUrls);
                connectivityChecker.checkConnectivity();
                if (connectivityChecker.getLastReachableGpsUrl() != null) {
                    // The profile setting is only written when a GPS URL was reached. When none
                    // was reached, any earlier value stays unchanged.
                    SystemProfile.setProfileSetting(stringTable[6], connectivityChecker.getLastReachableGpsUrl()
                            .toString());
                }
            } catch (RuntimeException e) {
                throw e;
            }
        } catch (IOException e) {
            // Only I/O failures use prefix 11. The security, profile, server response and user
            // failures below all share prefix 13, followed by the cause's localized message.
            throw new CommandException((new StringBuilder()).append(stringTable[11]).append(e.getLocalizedMessage())
                    .toString(), e);
        } catch (GeneralSecurityException e) {
            throw new CommandException((new StringBuilder()).append(stringTable[13]).append(e.getLocalizedMessage())
                    .toString(), e);
        } catch (nz.co.aldazo.hms2.exception.SecurityException e) {
            throw new CommandException((new StringBuilder()).append(stringTable[13]).append(e.getLocalizedMessage())
                    .toString(), e);
        } catch (GlobalConnectivityProfileException e) {
            throw new CommandException((new StringBuilder()).append(stringTable[13]).append(e.getLocalizedMessage())
                    .toString(), e);
        } catch (GlobalServerResponseErrorException e) {
            throw new CommandException((new StringBuilder()).append(stringTable[13]).append(e.getLocalizedMessage())
                    .toString(), e);
        } catch (UserNotFoundException e) {
            throw new CommandException((new StringBuilder()).append(stringTable[13]).append(e.getLocalizedMessage())
                    .toString(), e);
        } catch (ConnectivityException connectivityException) {
            StringBuffer message = new StringBuffer(stringTable[1]);
            // The message is prefix 1, then the failing server URI, then separator 0, then the
            // connection type.
            message.append(connectivityException.getServerUri()).append(stringTable[0]).append(
                    connectivityException.getConnectionType()).append("");
            throw new CommandException(message.toString(), connectivityException);
        } catch (GlobalProfileException e) {
            StringBuffer message = new StringBuffer(stringTable[2]);
            // For a nested profile failure, all nested messages are added first.
            if (e instanceof NestedProfileException) {
                message.append(((NestedProfileException) e).getAllMessages()).append("\n");
            }
            // Nested exceptions only add their own message as well when the verbose flag is set
            if (!(e instanceof NestedProfileException) || verbose) {
                // Example: a plain GlobalProfileException always adds its own message. A
                // NestedProfileException adds its own message only when verbose is true, so with
                // verbose false the text is prefix 2 followed by the nested messages.
                message.append(e.getLocalizedMessage()).append("\n");
            }
            throw new CommandException(message.toString(), e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see nz.co.aldazo.hms2.client.update.command.Command#getName()
     */
    @Override
    public String getName() {
        return stringTable[10];
    }

    /*
     * (non-Javadoc)
     * 
     * @see nz.co.aldazo.hms2.client.update.command.Command#undo()
     */
    @Override
    public void undo() throws CommandException {
    }

    /*
     * (non-Javadoc)
     * 
     * @see nz.co.aldazo.hms2.client.update.command.Command#validateParameters()
     */
    @Override
    public void validateParameters() throws CommandException {
        try {
            // The global server URL is always required.
            if (StringUtils.isBlank(commandParameters[0].getValue())) {
                throw new CommandException(stringTable[14]);
            }
            // The GPS URL list is only required when the mode value matches table entry 5,
            // ignoring case. For any other mode, slot 2 may be blank.
            if (StringUtils.equalsIgnoreCase(stringTable[5], commandParameters[1].getValue())) {
                if (StringUtils.isBlank(commandParameters[2].getValue())) {
                    throw new CommandException(stringTable[8]);
                }
            }
        } catch (CommandException e) {
            throw e;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see nz.co.aldazo.hms2.client.update.command.AbstractCommand#getNumberOfParametersExpected()
     */
    @Override
    public int getNumberOfParametersExpected() {
        // This count sizes the array in createNewCommandParameters and must match the three slots
        // that execute reads.
        return 3;
    }

    /*
     * (non-Javadoc)
     * 
     * @see nz.co.aldazo.hms2.client.update.command.AbstractCommand#createNewCommandParameters()
     */
    @Override
    protected CommandParameter[] createNewCommandParameters() {
        CommandParameter parameters[] = new CommandParameter[getNumberOfParametersExpected()];
        parameters[0] = new CommandParameter(stringTable[9], null);
        // Only the mode parameter gets a two-element value array from the table. The other two
        // parameters get null there.
        parameters[1] = new CommandParameter(stringTable[3], (new String[] { stringTable[7],
                stringTable[4] }));
        parameters[2] = new CommandParameter(stringTable[12], null);
        return parameters;
    }

    /**
     * Assigned once in the static block below. Every message prefix, parameter name and the
     * command name are looked up here by index.
     */
    private static final String[] stringTable;

    static {
        // Decodes two length-prefixed, XOR-encoded blocks into the string table
        String[] strings = new String[15];
        // count is the next free slot in strings, which has fifteen slots.
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        // This is the length of the first segment. Each later length is read from the character
        // that follows the previous segment.
        char segmentLength = '\023';
        int position = -1;
        boolean lastBlock = false;
        while (true) {
            // position starts at -1, so the first segment starts at 0. On later passes this step
            // skips the length character.
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int key;
                // The key repeats every seven characters and restarts at each segment. For
                // example, index 8 uses the same key as index 1, since 8 % 7 = 1.
                switch (index % 7) {
                case 0:
                    key = 92;
                    break;
                case 1:
                    key = 123;
                    break;
                case 2:
                    key = 23;
                    break;
                case 3:
                    key = 17;
                    break;
                case 4:
                    key = 58;
                    break;
                case 5:
                    key = 22;
                    break;
                default:
                    key = 12;
                    break;
                }
                chars[index] ^= key;
                index++;
            } while (index < chars.length);
            // Each decoded segment fills the next slot, in order.
            strings[count++] = (new String(chars)).intern();
            position += segmentLength;
            if (position < length) {
                // position now points at the character after the segment, which gives the next
                // segment's length.
                segmentLength = encoded.charAt(position);
            } else if (lastBlock) {
                break;
            } else {
                encoded = "";
                length = encoded.length();
                segmentLength = '7';
                position = -1;
                lastBlock = true;
            }
        }
        stringTable = strings;
    }

}
