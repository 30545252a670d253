package nz.co.aldazo.hms2.systemtray.logging;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.systemtray.executors.AbstractServiceExecutor;

public class ProcessLogger {

    private static final String errorLogPath;
    private static final String processLogPath;

    public static int toggleCount;

    private static final String[] messages;

    static {
        String[] decoded = new String[4];
        int index = 0;
        // the strings are stored in two encoded parts, each with the length of its first chunk
        String[] encodedParts = { "", "" };
        char[] firstChunkSizes = { '\u001a', ' ' };
        for (int part = 0; part < encodedParts.length; part++) {
            String encoded = encodedParts[part];
            int encodedLength = encoded.length();
            char s = firstChunkSizes[part];
            int i = -1;
            while (true) {
                i++;
                char c[] = encoded.substring(i, i + s).toCharArray();
                for (int j = 0, n = c.length; j < n; j++)
                    c[j] ^= (j % 7 == 0) ? 55 : (j % 7 == 1) ? 2 : (j % 7 == 2) ? 126 : (j % 7 == 3) ? 114 : (j % 7 == 4) ? 112 : (j % 7 == 5) ? 39 : 34;
                decoded[index++] = new String(c).intern();
                i += s;
                if (i >= encodedLength) {
                    break;
                }
                // each following chunk is preceded by its length
                s = encoded.charAt(i);
            }
        }
        messages = decoded;
        processLogPath = messages[3];
        errorLogPath = messages[1];
    }

    /**
     * This method logs the message of the exception.
     *
     * @param e
     */
    public void logErrorProcess(Throwable e) {
        writeLog("", e, errorLogPath);
    }

    /**
     * This method logs the message.
     *
     * @param message
     */
    public void logProcess(String message) {
        int count = toggleCount;
        writeLog(message, new Throwable(), processLogPath);
        if (count != 0) {
            AbstractServiceExecutor.toggleFlag = !AbstractServiceExecutor.toggleFlag;
        }
    }

    /**
     * This method inserts the message preceded with a timestamp into the given application log.
     *
     * @param message
     * @param e
     * @param filePath
     */
    private void writeLog(String message, Throwable e, String filePath) {
        PrintWriter pw = null;
        try {
            // "true" means append, not overwrite
            pw = new PrintWriter(new FileWriter(FileUtils.getFixedPath(filePath), true));

            writeEntry(pw, message, e);
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
    }

    private void writeEntry(PrintWriter pw, String message, Throwable e) throws IOException {
        String timestamp = timestamp();

        String errorMessage = getErrorMessage(e);

        // print the message to the file
        pw.write(timestamp + " " + message + " " + errorMessage);
        pw.flush();
    }

    private String timestamp() {
        Date date = new Date();
        String timestamp = date.toLocaleString();
        return timestamp;
    }

    /**
     * This method insures if the throwable message is null we aren't going to print 'null'
     *
     * @param e
     * @return
     */
    private String getErrorMessage(Throwable e) {
        String errorMessage = "";
        if (e.getMessage() != null) {
            errorMessage = e.getMessage();
        }
        return errorMessage;
    }
}
