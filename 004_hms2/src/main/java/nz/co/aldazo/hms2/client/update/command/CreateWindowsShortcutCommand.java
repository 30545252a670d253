package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.io.FileNotFoundException;

import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.JShellLinkZalnoRen;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;

public class CreateWindowsShortcutCommand extends AbstractCommand {
    private static final long serialVersionUID = -6988854302371538575L;
    private File shortcutFile;
    private static final String[] STRINGS;

    // Builds the string table from two encoded blocks of length-prefixed chunks
    static {
        String[] decoded = new String[34];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        int chunkLength = '\u0006';
        int position = -1;
        boolean secondBlock = false;
        while (true) {
            position++;
            decoded[count++] = decode(encoded.substring(position, position + chunkLength));
            position += chunkLength;
            if (position < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = '!';
            position = -1;
            secondBlock = true;
        }
        STRINGS = decoded;
    }

    private static String decode(String chunk) {
        char[] chars = chunk.toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 56;
                    break;
                case 1:
                    mask = 1;
                    break;
                case 2:
                    mask = 73;
                    break;
                case 3:
                    mask = 24;
                    break;
                case 4:
                    mask = 41;
                    break;
                case 5:
                    mask = 82;
                    break;
                default:
                    mask = 25;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    public CreateWindowsShortcutCommand() {
        commandParameters = createNewCommandParameters();
    }

    public CreateWindowsShortcutCommand(String[] commandParameters, String commandVersion) throws CommandException {
        this();
        populateCommandParameters(commandParameters, commandVersion);
    }

    @Override
    public void validateParameters() throws CommandException {
        // folder
        checkParameterFieldIsNotNullOrEmpty(commandParameters, 0);
        // name
        checkParameterFieldIsNotNullOrEmpty(commandParameters, 1);
        // linkPath
        checkParameterFieldIsNotNullOrEmpty(commandParameters, 2);
        // directory
        checkParameterFieldIsNotNullOrEmpty(commandParameters, 4);
        // iconIndex
        checkParameterFieldIsAnInteger(commandParameters, 6);
    }

    @Override
    public void execute() throws CommandException {
        if (!Environment.windowsOs) {
            throw new CommandException(STRINGS[2] + SystemProfile.getProfileSetting(STRINGS[25]) + "");
        }
        validateParameters();
        String resolvedFolder = UpdateUtils.getAbsolutePaths(commandParameters[0].getValue(), getVersion())[0];
        shortcutFile = FileUtils.getFixedPath(resolvedFolder, commandParameters[1].getValue() + STRINGS[9]);
        if (shortcutFile.exists()) {
            if (shortcutFile.isDirectory()) {
                throw new CommandException(STRINGS[12] + shortcutFile.getAbsolutePath() + STRINGS[31]);
            }
            // file exists, just return
            return;
        }
        try {
            final JShellLinkZalnoRen shortcut = new JShellLinkZalnoRen();
            shortcut.setFolder(resolvedFolder);
            shortcut.setName(commandParameters[1].getValue());
            String resolvedPath = UpdateUtils.getAbsolutePaths(commandParameters[2].getValue(), getVersion())[0];
            File file = FileUtils.getFixedPath(resolvedPath);
            if (!file.exists()) {
                throw new FileNotFoundException(STRINGS[17] + file.getAbsoluteFile());
            }
            shortcut.setPath(resolvedPath);
            if (commandParameters[3].getValue() != null && !commandParameters[3].getValue().equals("")) {
                shortcut.setArguments(commandParameters[3].getValue());
            }
            String resolvedDirectory = UpdateUtils.getAbsolutePaths(commandParameters[4].getValue(), getVersion())[0];
            File file3 = FileUtils.getFixedPath(resolvedDirectory);
            if (!file3.exists() || file3.isFile()) {
                throw new FileNotFoundException(STRINGS[26] + file3.getAbsoluteFile()); 
            }
            shortcut.setWorkingDirectory(resolvedDirectory);
            
            if (commandParameters[5].getValue() != null && !commandParameters[5].getValue().equals("")) {
                String resolvedIcon = UpdateUtils.getAbsolutePaths(commandParameters[5].getValue(), getVersion())[0];
                File file4 = FileUtils.getFixedPath(resolvedIcon);
                if (file4.exists() && file4.isFile()) {
                    shortcut.setIconLocation(resolvedIcon);
                } else {
                    throw new FileNotFoundException(STRINGS[14] + file4.getAbsoluteFile());
                }
            }
            
            int iconIndex = 0;
            try {
                iconIndex = Integer.parseInt(commandParameters[6].getValue());
            } catch (Exception e) {
            }
            shortcut.setIconIndex(iconIndex);
            
            if (commandParameters[7].getValue() != null && !commandParameters[7].getValue().equals("")) {
                shortcut.setDescription(commandParameters[7].getValue());
            }

            shortcut.save();
            executed = true;
        } catch (Throwable e) {
            throw new CommandException(STRINGS[21] + shortcutFile.getAbsolutePath() + STRINGS[11] + e.toString());
        }
    }

    @Override
    public void undo() throws CommandException {
        if (executed) {
            if (!shortcutFile.delete()) {
                throw new CommandException(STRINGS[22] + shortcutFile.getAbsolutePath() + STRINGS[13]);
            }
        }
    }

    @Override
    public String getName() {
        return STRINGS[33];
    }

    @Override
    public int getNumberOfParametersExpected() {
        return 8;
    }

    @Override
    protected CommandParameter[] createNewCommandParameters() {
        CommandParameter[] params = new CommandParameter[getNumberOfParametersExpected()];
        params[0] = new CommandParameter(STRINGS[29], new String[] {
            STRINGS[4], STRINGS[24], STRINGS[5], STRINGS[30],
            STRINGS[6], STRINGS[10]
        });
        params[1] = new CommandParameter(STRINGS[15], null);
        params[2] = new CommandParameter(STRINGS[0], new String[] {
            "", STRINGS[27], STRINGS[18], STRINGS[16], STRINGS[32]
        });
        params[3] = new CommandParameter(STRINGS[23], null);
        params[4] = new CommandParameter(STRINGS[1], new String[] {
            "", STRINGS[19], STRINGS[28], STRINGS[20], STRINGS[32]
        });
        params[5] = new CommandParameter(STRINGS[8], new String[] {
            "", STRINGS[19], STRINGS[28], STRINGS[20], STRINGS[32]
        });
        params[6] = new CommandParameter(STRINGS[3], new String[] {
            ""
        });
        params[7] = new CommandParameter(STRINGS[7], null);
        return params;
    }
}
