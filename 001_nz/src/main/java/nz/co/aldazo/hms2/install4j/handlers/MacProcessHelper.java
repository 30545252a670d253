package nz.co.aldazo.hms2.install4j.handlers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Executes commands on Mac machines.
 */

public class MacProcessHelper {

    static final String fallbackValue;
    private static final String[] messages;

    // The commands and messages are stored masked and unpacked when the class loads.
    static {
        String[] decoded = new String[25];
        int count = unpack("", '\u0003', decoded, 0);
        unpack("", '\u0005', decoded, count);
        messages = decoded;
        fallbackValue = messages[14];
    }

    private MacProcessHelper() {
        throw new IllegalStateException(messages[16]);
    }

    /**
     * Splits a packed string into length-prefixed segments and unmasks each one into the target array.
     *
     * @param packed      packed segments.
     * @param firstLength length of the first segment.
     * @param target      array receiving the unmasked segments.
     * @param offset      first index to fill in the target array.
     * @return the index after the last filled entry.
     */
    private static int unpack(String packed, int firstLength, String[] target, int offset) {
        int count = offset;
        int length = firstLength;
        int index = -1;
        while (true) {
            index++;
            target[count++] = unmask(packed.substring(index, index + length));
            index += length;
            if (index >= packed.length()) {
                return count;
            }
            length = packed.charAt(index);
        }
    }

    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 58;
                    break;
                case 3:
                    key = 97;
                    break;
                case 4:
                    key = 38;
                    break;
                case 5:
                    key = 116;
                    break;
                default:
                    key = 1;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Gets a list of processes running on a machine.
     *
     * @return List of processes
     */

    public static List<String> getListOfCurrentProcesses() throws IOException {
        return runCommand(messages[4], messages[22]);
    }

    /**
     * Finds the parent process id of the phrase passed in.
     *
     * @param processIdentifier phrase to look for
     * @return the parent process's id
     */

    public static String getParentProcessId(String processIdentifier) throws IOException {
        List<String> listOfParentProcesses = runCommand(messages[4], messages[6], messages[24] + processIdentifier);

        if (listOfParentProcesses.size() == 1) {
            return listOfParentProcesses.get(0).trim();
        }

        return messages[14];
    }

    /**
     * Gets the process owner.
     *
     * @param processIdentifier phrase to look for.
     * @return the owning user
     */

    public static String getProcessOwner(String processIdentifier) throws IOException {

        List<String> listOfProcessInstances = runCommand(messages[19], messages[21], messages[0] + processIdentifier);

        if (listOfProcessInstances.size() == 1) {
            return listOfProcessInstances.get(0);
        }

        InstallUtil.logUpdate(messages[12] + processIdentifier + messages[15]);
        return messages[14];
    }

    /**
     * Retrieves the home directory of the user.
     *
     * @param processOwner user
     * @return the value of the owners home directory.
     */

    public static String getUsersHomeDirectory(String processOwner) throws IOException {

        String userNameSpec = "" + processOwner;

        List<String> potentialHomeFolders = runCommand(messages[10], userNameSpec);

        String homeDirectory = selectProcessResult(potentialHomeFolders, processOwner);

        if (!messages[14].equalsIgnoreCase(homeDirectory)) {
            if (!new File(homeDirectory).exists()) {
                InstallUtil.logUpdateError(messages[17] + homeDirectory + messages[2]);
                homeDirectory = messages[14];
            }
        }

        return homeDirectory;
    }

    /**
     * Picks the home directory from the command output.
     *
     * @param processes    output lines to filter.
     * @param userNameSpec user name spec
     * @return the chosen home directory
     */

    private static String selectProcessResult(List<String> processes, String userNameSpec) {

        String filteredHomeDir = messages[20];

        if (null != processes && processes.size() == 1) {

            InstallUtil.logUpdate(messages[8] + userNameSpec + messages[23] + processes.get(0));

            if (processes.get(0).contains("")) {
                if (messages[1].equals(userNameSpec)) {
                    filteredHomeDir = messages[11];
                } else {
                    filteredHomeDir = messages[13] + userNameSpec;
                }
            } else {
                filteredHomeDir = processes.get(0);
            }
        } else if (null != processes) {
            InstallUtil.logUpdate(messages[9] + processes.size() + messages[3] + userNameSpec + messages[7]);
        } else {
            InstallUtil.logUpdate(messages[5] + userNameSpec + messages[18]);
        }

        return filteredHomeDir;
    }

    /**
     * Executes a command on the Mac, and places the result into a list of
     * strings for each line that is returned.
     *
     * @param command to run
     * @return results from the commands execution.
     */

    private static List<String> runCommand(String... command) throws IOException {

        List<String> runCommand = new ArrayList<>();

        for (String s : command) {
            runCommand.add(s);
        }

        ProcessBuilder builder = new ProcessBuilder(runCommand);
        Process process = builder.start();

        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        return reader.lines().collect(Collectors.toList());
    }
}
