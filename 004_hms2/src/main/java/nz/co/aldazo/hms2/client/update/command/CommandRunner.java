package nz.co.aldazo.hms2.client.update.command;

import java.io.IOException;
import java.io.InputStream;

/**
 * Runs an operating system command line and waits for it to end.
 */
class CommandRunner {

    /**
     * Runs the command, given as one command line split at its spaces or as
     * its argument list, and waits for it to end.
     *
     * @param command the command and its arguments.
     * @throws IOException if the command cannot be run, is interrupted or
     * ends with a non-zero exit value.
     */
    void runCommand(String... command) throws IOException {
        String commandLine = String.join(" ", command);
        Process process = command.length == 1 ? Runtime.getRuntime().exec(commandLine) : Runtime.getRuntime().exec(command);
        process.getOutputStream().close();
        drain(process.getInputStream());
        drain(process.getErrorStream());
        int exitValue;
        try {
            exitValue = process.waitFor();
        } catch (InterruptedException e) {
            process.destroy();
            throw new IOException("Interrupted while running " + commandLine, e);
        }
        if (exitValue != 0) {
            throw new IOException("Exit value " + exitValue + " from " + commandLine);
        }
    }

    /** Reads a stream of the process to its end, so that the process never blocks on it. */
    private static void drain(final InputStream stream) {
        Thread reader = new Thread() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                try {
                    while (stream.read(buffer) != -1) {
                    }
                    stream.close();
                } catch (IOException e) {
                    // the process has ended
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }
}
