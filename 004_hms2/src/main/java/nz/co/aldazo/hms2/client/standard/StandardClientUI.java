package nz.co.aldazo.hms2.client.standard;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import nz.co.aldazo.hms2.ApplicationDefaults;
import nz.co.aldazo.hms2.gui.TaskStatusWidget;

/**
 * Shows the progress of a client session: the tasks, progress counts,
 * warnings and the bytes moved. When attended it shows them in a window;
 * unattended it keeps only the counts.
 */
public class StandardClientUI {

    /**
     * Counts of bytes are kept even unattended; only the window title shows them.
     */
    public static int singlePassMode = 0;

    private static final String DONE_TEXT = "Done";

    private final TaskStatusWidget widget;
    private final JFrame frame;

    private String username;
    private long bytesSent;
    private long bytesReceived;

    /**
     * @param visible true to show the session in a window.
     */
    public StandardClientUI(boolean visible) {
        if (visible) {
            widget = new TaskStatusWidget();
            frame = new JFrame(ApplicationDefaults.CLIENT_APPLICATION_NAME);
            frame.getContentPane().add(widget);
            // Closing the window only hides it; close() disposes of it.
            frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
            frame.setSize(520, 360);
            frame.setVisible(true);
        } else {
            widget = null;
            frame = null;
        }
    }

    /** @return the window of the session, null when unattended */
    public JFrame getFrame() {
        return frame;
    }

    /** @return the ID of the task row, -1 when nothing is shown */
    public int showTask(String text) {
        // Unattended there is no widget, and -1 is returned as the row ID; updates with that ID do
        // nothing.
        return widget == null ? -1 : widget.showTask(text, DONE_TEXT, false);
    }

    public void updateTask(int id, boolean succeeded) {
        if (widget != null) {
            widget.updateTask(id, succeeded);
        }
    }

    public void showText(String text) {
        if (widget != null) {
            widget.showText(text, false);
        }
    }

    public void showIndentedText(String text) {
        if (widget != null) {
            widget.showText(text, true);
        }
    }

    public void showWarning(String text) {
        if (widget != null) {
            widget.showWarning(text, false);
        }
    }

    public void showIndentedWarning(String text) {
        if (widget != null) {
            widget.showWarning(text, true);
        }
    }

    /** @return the ID of the progress row, -1 when nothing is shown */
    public int showProgress(String text, int total) {
        return widget == null ? -1 : widget.showProgress(text, total, false);
    }

    /** @return the ID of the progress row, -1 when nothing is shown */
    public int showIndentedProgress(String text, int total) {
        return widget == null ? -1 : widget.showProgress(text, total, true);
    }

    /** Counts one more item done on a progress row. */
    public void updateProgress(int id) {
        updateProgress(id, 1);
    }

    public void updateProgress(int id, int increment) {
        if (widget != null) {
            widget.updateProgress(id, increment);
        }
    }

    /**
     * Added to a long, so a long session does not overflow the int counts given.
     */
    public void updateBytesSent(int bytes) {
        bytesSent += bytes;
        updateTitle();
    }

    public void updateBytesReceived(int bytes) {
        bytesReceived += bytes;
        updateTitle();
    }

    /** Names the profile whose messages are being handled. */
    public void setUsername(String username) {
        this.username = username;
        updateTitle();
    }

    private void updateTitle() {
        if (frame == null) {
            return;
        }
        // For example, with no username, 1024 bytes sent and 0 received, the title is the
        // application name followed by "(1024 bytes sent, 0 bytes received)".
        final String title = ApplicationDefaults.CLIENT_APPLICATION_NAME
            + (username == null ? "" : " - " + username)
            + " (" + bytesSent + " bytes sent, " + bytesReceived + " bytes received)";
        // The title is built on the calling thread from the current counts, but set on the Swing
        // event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                frame.setTitle(title);
            }
        });
    }

    /** Closes the window, if any. */
    public void close() {
        if (frame != null) {
            frame.dispose();
        }
    }
}
