/*
 * Runs commands through ProcessBuilder and wraps every failure in ServiceException.
 * runCommandAsRoot calls runCommandUsingTheShell, which calls runCommand with three arguments;
 * runCommandAsRootWithGraphicalFallback calls runCommandWithGraphicalPasswordEntry, which calls
 * runCommand with five. runCommand reads standard output on the caller's thread and standard error
 * on a background FutureTask. On exit 0 it returns the output; on exit 1, when the third argument
 * contains a table string, it returns a fixed table string; otherwise it throws with the exit code
 * and standard error. The graphical path flips ServiceException.stateFlag when
 * MacExecCommandUtil.singleLineMode was set at entry, and MacSudoBashHelper reads that flag.
 */
package nz.co.aldazo.hms2.client.helpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.FutureTask;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.client.exceptions.ServiceException;

public class MacSudoHelper
{
    public static final String QUANTUM_IS_NOT_STARTED = "";
    public static final String CHECKING_QUANTUM_FLAG = "";
    private static final String[] decodedStrings;
    
    // Decodes the string table
    static {
        // Same scheme as the other helpers with different keys. The passes start with chunk
        // lengths of 12 and 9.
        final String[] strings = new String[19];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        int chunkLength = 12;
        int position = -1;
        boolean secondPart = false;
        while (true) {
            ++position;
            final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0: {
                        key = 6;
                        break;
                    }
                    case 1: {
                        key = 101;
                        break;
                    }
                    case 2: {
                        key = 69;
                        break;
                    }
                    case 3: {
                        key = 89;
                        break;
                    }
                    case 4: {
                        key = 100;
                        break;
                    }
                    case 5: {
                        key = 62;
                        break;
                    }
                    default: {
                        key = 43;
                        break;
                    }
                }
                chars[index] = (char)(chars[index] ^ key);
                ++index;
            } while (index < chars.length);
            final String value = new String(chars).intern();
            strings[count++] = value;
            if ((position += chunkLength) < length) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            length = encoded.length();
            chunkLength = 9;
            position = -1;
            secondPart = true;
        }
        decodedStrings = strings;
    }
    
    public MacSudoHelper() {
        super();
    }
    
    public String runCommandAsRootWithGraphicalFallback(final String command) throws ServiceException {
        return this.runCommandWithGraphicalPasswordEntry(command);
    }
    
    public String runCommandAsRoot(final String command) throws ServiceException {
        // The built string is only logged. The shell path receives table entry 12 followed by the
        // command.
        final String rootCmdString = MacSudoHelper.decodedStrings[16] + command + MacSudoHelper.decodedStrings[15];
        Debug.debug(rootCmdString);
        return this.runCommandUsingTheShell(MacSudoHelper.decodedStrings[12] + command);
    }
    
    public String runCommandUsingTheShell(final String command) throws ServiceException {
        // Only logged. runCommand receives the command itself as the third argument, after two
        // table tokens.
        final String shellCommand = MacSudoHelper.decodedStrings[17] + command + MacSudoHelper.decodedStrings[14];
        Debug.debug(shellCommand);
        return this.runCommand(MacSudoHelper.decodedStrings[4], MacSudoHelper.decodedStrings[13], command);
    }
    
    public String runCommand(final String... args) throws ServiceException {
        try {
            final Process process = new ProcessBuilder(args).start();
            // Both streams are read to their ends while the command runs, the error stream on
            // its own thread, so the command never blocks on a full pipe.
            final FutureTask<String> stderrReader = new FutureTask<String>(() -> this.readStderr(process));
            new Thread(stderrReader).start();
            // Reads standard output to its end, or only its first line in single-line mode, before
            // waiting for the exit code.
            final String stdout = this.readStdout(process);
            final int exitCode = process.waitFor();
            if (this.isSuccessExitCode(exitCode)) {
                return stdout;
            }
            // Reads args[2], so fewer than three arguments raise an index error, which the catch
            // below wraps. Both callers pass three or five arguments.
            if (this.isSudoAuthFailure(exitCode, args)) {
                return MacSudoHelper.decodedStrings[2];
            }
            // The error reader's result is awaited only on this path; on the two returns above it
            // is never read.
            final String stderr = stderrReader.get();
            final String errorMsg = MacSudoHelper.decodedStrings[0] + exitCode + MacSudoHelper.decodedStrings[3] + stderr;
            throw new ServiceException(errorMsg);
        }
        catch (Exception e) {
            throw new ServiceException(e);
        }
    }
    
    public String runCommandWithGraphicalPasswordEntry(final String command) throws ServiceException {
        final boolean singleLine = MacExecCommandUtil.singleLineMode;
        Debug.debug(MacSudoHelper.decodedStrings[10] + command + MacSudoHelper.decodedStrings[5]);
        final String echoUncCommandFor100ConfidenceSudoAuthentication = MacSudoHelper.decodedStrings[1] + command + MacSudoHelper.decodedStrings[11];
        // The wrapped command is the fifth argument, and the third is an empty string.
        final String output = this.runCommand(MacSudoHelper.decodedStrings[7], MacSudoHelper.decodedStrings[8], "", MacSudoHelper.decodedStrings[6], echoUncCommandFor100ConfidenceSudoAuthentication);
        Debug.debug(MacSudoHelper.decodedStrings[18] + output + "");
        // The shared flag is toggled only when single-line mode was on at entry. The output is
        // returned unchanged either way.
        if (!singleLine) {
            return output;
        }
        ServiceException.stateFlag = !ServiceException.stateFlag;
        return output;
    }
    
    private String readStdout(final Process process) throws IOException {
        return this.readStream(process.getInputStream());
    }
    
    private String readStderr(final Process process) throws IOException {
        return this.readStream(process.getErrorStream());
    }
    
    /**
     * Lines are joined with no separator, so two lines "a" and "b" give "ab". In single-line mode
     * only the first line is kept.
     */
    private String readStream(final InputStream inputStream) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        final StringBuilder result = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            result.append(line);
            if (MacExecCommandUtil.singleLineMode) {
                break;
            }
        }
        final String token = result.toString();
        return token;
    }
    
    private boolean isSuccessExitCode(final int exitCode) {
        return exitCode == 0;
    }
    
    /**
     * Exit code 1 exactly, together with a table-string match in the third argument.
     */
    private boolean isSudoAuthFailure(final int exitCode, final String... args) {
        return exitCode == 1 && args[2].contains(MacSudoHelper.decodedStrings[9]);
    }
}
