/*
 * Runs an external command given as an argument array and returns its output: standard output
 * first, then standard error. Standard error is read on a background FutureTask while standard
 * output is read on the calling thread. Both readers stop at a line equal, ignoring case, to a
 * table entry. When the public static singleLineMode flag is set, each reader also stops after the
 * first line it keeps. A nonzero exit code becomes an IOException carrying that code and the
 * collected output, and interruption and reader failures are also wrapped in IOException.
 */
package nz.co.aldazo.hms2.client.helpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class MacExecCommandUtil
{
    /**
     * Shared flag with no synchronization, read by both readers here and by
     * MacSudoHelper.readStream. Other classes flip it, so its value at call time decides how much
     * output is captured.
     */
    public static boolean singleLineMode;
    /**
     * Filled once by the static initializer. Index 0 is the interruption message, 1 and 2 frame
     * the exit-code message, and 3 is the terminator line.
     */
    private static final String[] decodedStrings;
    
    // Decodes the string table
    static {
        // Each character is XORed with one of seven keys chosen by its index mod 7, so index 7
        // reuses the key of index 0. After the first source is used up, a second source is read
        // with its own starting chunk length, and then the loop ends.
        final String[] strings = new String[4];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        int chunkLength = 71;
        int position = -1;
        boolean secondPart = false;
        while (true) {
            // Position starts at -1, so the first chunk begins at 0; later, this step skips the
            // length character that follows each chunk.
            ++position;
            final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0: {
                        key = 78;
                        break;
                    }
                    case 1: {
                        key = 39;
                        break;
                    }
                    case 2: {
                        key = 11;
                        break;
                    }
                    case 3: {
                        key = 110;
                        break;
                    }
                    case 4: {
                        key = 73;
                        break;
                    }
                    case 5: {
                        key = 98;
                        break;
                    }
                    default: {
                        key = 15;
                        break;
                    }
                }
                chars[index] = (char)(chars[index] ^ key);
                ++index;
            } while (index < chars.length);
            final String value = new String(chars).intern();
            strings[count++] = value;
            // With the first length of 71, the first chunk covers characters 0 to 70, and the
            // character at 71 gives the next chunk's length.
            if ((position += chunkLength) < length) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            length = encoded.length();
            chunkLength = 45;
            position = -1;
            secondPart = true;
        }
        decodedStrings = strings;
    }
    
    public MacExecCommandUtil() {
        super();
    }
    
    public String execCommand(final String[] command) throws IOException {
        try {
            final StringBuilder resultBuffer = new StringBuilder();
            // With the array form, each element reaches the process as one argument, with no shell
            // splitting.
            final Process process = Runtime.getRuntime().exec(command);
            // The error stream is read on its own thread while the output is read here,
            // so the command never blocks on a full pipe.
            final FutureTask<String> stderrReader = new FutureTask<String>(() -> {
                final StringBuilder errorBuffer = new StringBuilder();
                try (final BufferedReader stderr = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                    String line;
                    while ((line = stderr.readLine()) != null) {
                        if (this.isTerminatorLine(line)) {
                            break;
                        }
                        errorBuffer.append(line).append(System.lineSeparator());
                        if (MacExecCommandUtil.singleLineMode) {
                            break;
                        }
                    }
                }
                return errorBuffer.toString();
            });
            // Started before standard output is read, so both pipes drain at the same time.
            new Thread(stderrReader).start();
            try (final BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = stdout.readLine()) != null) {
                    if (this.isTerminatorLine(line)) {
                        break;
                    }
                    // Every kept line ends with the platform line separator, unlike
                    // MacSudoHelper.readStream, which joins lines with nothing between them.
                    resultBuffer.append(line).append(System.lineSeparator());
                    if (MacExecCommandUtil.singleLineMode) {
                        break;
                    }
                }
            }
            // get blocks until the error reader ends. If the reader threw, the ExecutionException
            // is unwrapped below.
            resultBuffer.append(stderrReader.get());
            final int exitCode = process.waitFor();
            // For exit code 2, the message is entry 2, then "2", then entry 1, then all collected
            // output.
            if (this.isFailureExitCode(exitCode)) {
                final String rootCmdString = MacExecCommandUtil.decodedStrings[2] + Integer.toString(exitCode) + MacExecCommandUtil.decodedStrings[1] + resultBuffer.toString();
                throw new IOException(rootCmdString);
            }
            process.destroy();
            if (process.isAlive()) {
                process.destroyForcibly();
            }
            return resultBuffer.toString();
        }
        catch (ExecutionException e) {
            // Wraps the error reader's own failure, such as an IOException while reading, as the
            // cause.
            throw new IOException(e.getCause());
        }
        catch (InterruptedException e) {
            // Restores the interrupt status so callers further up can still see it.
            Thread.currentThread().interrupt();
            final String errorMsg = MacExecCommandUtil.decodedStrings[0];
            throw new IOException(errorMsg, e);
        }
    }
    
    /**
     * The whole line must match. A matching line ends reading and is not added to the output.
     */
    private boolean isTerminatorLine(final String line) {
        final String terminatorCount = MacExecCommandUtil.decodedStrings[3];
        return line.equalsIgnoreCase(terminatorCount);
    }
    
    private boolean isFailureExitCode(final int exitCode) {
        return exitCode != 0;
    }
}
