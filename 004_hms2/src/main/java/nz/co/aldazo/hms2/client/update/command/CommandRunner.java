package nz.co.aldazo.hms2.client.update.command;

import java.io.IOException;
import java.io.InputStream;

/**
 * Runs an operating system command line and waits for it to end.
 */
class CommandRunner {

    /**
     * Runs the command line, split at its spaces, and waits for it to end.
     *
     * @param commandLine the command and its arguments.
     * @throws IOException if the command cannot be run, is interrupted or
     * ends with a non-zero exit value.
     */
    void runCommand(String commandLine) throws IOException {
        Process process = Runtime.getRuntime().exec(commandLine);
        // Closing the input tells a process that reads it there is no more, so it does not wait
        // for input.
        process.getOutputStream().close();
        // Both outputs are read on their own threads before waiting. A full pipe would stop the
        // process, and waitFor would never return.
        drain(process.getInputStream());
        drain(process.getErrorStream());
        int exitValue;
        try {
            exitValue = process.waitFor();
        } catch (InterruptedException e) {
            // The process is ended so that it does not outlive the abandoned wait.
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
        // Daemon threads do not keep the virtual machine running.
        reader.setDaemon(true);
        reader.start();
    }
}
