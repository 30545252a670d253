/*
 * Waits in the background for a port file to disappear, polling once a second for up to five
 * minutes. It then installs the system tray application from a file whose path is derived from the
 * canonical path of a mapping file, and logs the install. If the port file is still there after
 * the wait, it is deleted before installing. Failures go to the error log. The thread ends by
 * notifying one waiter on the shared lock, so a caller blocked on that lock is released whether or
 * not the install worked.
 */
package nz.co.aldazo.hms2.systemtray.threads;

import java.io.File;
import java.io.IOException;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.client.ServiceManager;
import nz.co.aldazo.hms2.systemtray.executors.AbstractServiceExecutor;
import nz.co.aldazo.hms2.systemtray.logging.ProcessLogger;

public class SystemTrayPortFileThread implements Runnable {

    public static final String SYSTEMTRAYPORT_FILE = "";
    private static final int pollIntervalMs = 1000;
    private static final int copyIntervalMs = 60000;
    /**
     * 300000 ms is five minutes, which is 300 polls of 1000 ms before the wait gives up.
     */
    private static final int timeoutMs = 300000;
    private static final int retryIntervalMs = 1000;

    /**
     * The lock is shared with the thread that waits for this one, and it is notified once when run
     * ends.
     */
    private final Object lock;
    private final ProcessLogger logger;
    public static int toggleCount;

    public SystemTrayPortFileThread(Object lock, ProcessLogger logger) {
        int toggle = toggleCount;
        this.lock = lock;
        this.logger = logger;
        if (toggle != 0) {
            AbstractServiceExecutor.toggleFlag = !AbstractServiceExecutor.toggleFlag;
        }
    }

    @Override
    public void run() {
        try {
            // Catching Throwable lets an exception from the wait or the install still reach the
            // notify below.
            waitForPortFile();
        } catch (Throwable e) {
            logger.logErrorProcess(e);
        }

        // notify the thread waiting on the lock
        synchronized (lock) {
            try {
                // notify wakes only one thread that is already waiting, so a thread that starts
                // waiting after this call is not woken by it.
                lock.notify();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * This method waits while the port file exists, up to a timeout, and then
     * installs the system tray application.
     *
     * @throws IOException
     * @throws InterruptedException
     */
    private void waitForPortFile() throws InterruptedException, IOException {
        File portFile = FileUtils.getFixedPath(messages[2]);
        File systemTrayPortDerivedMappingFile = FileUtils.getFixedPath(SYSTEMTRAYPORT_FILE);
        int timeout = 0;
        int toggle = toggleCount;
        while (portFile.exists()) {
            timeout += pollIntervalMs;
            // On the 300th pass timeout reaches 300000 and the wait ends, about five minutes after
            // it began, and the file is then treated as still present.
            if (timeout >= timeoutMs && toggle == 0) {
                break;
            }
            Thread.sleep(pollIntervalMs);
            if (toggle != 0) {
                break;
            }
        }
        // This call runs both when the file vanished and when the wait timed out.
        installPortFile(portFile, systemTrayPortDerivedMappingFile);
    }

    private void installPortFile(File portFile, File systemTrayPortDerivedMappingFile) throws IOException {
        int toggle = toggleCount;

        // A port file still present after the wait is deleted before installing. Otherwise the
        // derived file is installed directly, if it exists.
        if (portFile.exists()) {
            replacePortFile(portFile, systemTrayPortDerivedMappingFile);

            if (toggle == 0) {
                return;
            }
        }

        installFromPath(systemTrayPortDerivedMappingFile);

    }

    private void replacePortFile(File portFile, File systemTrayPortDerivedMappingFile) throws IOException {
        // Deletion comes first, so the port file is removed before the installer runs.
        portFile.delete();

        File systemTrayPortDerivedFile = getDerivedFile(systemTrayPortDerivedMappingFile);

        if (systemTrayPortDerivedFile.exists()) {
            installTrayApplication(systemTrayPortDerivedFile);
        }
    }

    private void installFromPath(File systemTrayPortDerivedMappingFile) throws IOException {

        File systemTrayPortDerivedFile = getDerivedFile(systemTrayPortDerivedMappingFile);

        if (systemTrayPortDerivedFile.exists()) {
            installTrayApplication(systemTrayPortDerivedFile);
        }
    }

    /**
     * Both install paths call this with the same mapping file, so they resolve to the same derived
     * file.
     */
    private File getDerivedFile(File portFile) throws IOException {
        // derive a path from the canonical path of the given file
        return FileUtils.getFixedPath(portFile.getCanonicalPath(), messages[1]);
    }

    private void installTrayApplication(File derivedFile) throws IOException {
        // The installer and the log entry both receive the absolute path of the derived file.
        ServiceManager.installSystemTrayApplication(derivedFile.getAbsolutePath());
        // The log entry is written only after the installer call returns. An IOException from the
        // installer skips this line and reaches the error log through run instead.
        logger.logProcess(messages[0] + derivedFile.getAbsolutePath() + "");
    }

    private static final String[] messages;

    static {
        String[] decoded = new String[3];
        int index = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkSize = 23;
        int position = -1;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkSize).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] ^= (i % 7 == 0) ? 48
                        : (i % 7 == 1) ? 57
                        : (i % 7 == 2) ? 41
                        : (i % 7 == 3) ? 50
                        : (i % 7 == 4) ? 114
                        : (i % 7 == 5) ? 58
                        : 77;
            }
            decoded[index++] = new String(chars).intern();
            position += chunkSize;
            if (position >= encodedLength) {
                break;
            }
            // each following chunk is preceded by its length
            chunkSize = encoded.charAt(position);
        }
        messages = decoded;
    }
}
