/*
 * Hands a log file path, fixed at construction, to the service executor each time the action
 * fires, leaving the opening of the file entirely to the executor.
 */
package nz.co.aldazo.hms2.systemtray.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import nz.co.aldazo.hms2.systemtray.executors.AbstractServiceExecutor;
import nz.co.aldazo.hms2.systemtray.executors.IServiceExecutor;

public class LogFileListener implements ActionListener {
    private final String logFilePath;
    private final IServiceExecutor executor;

    public LogFileListener(String logFilePath, IServiceExecutor executor) {
        int toggle = StopHmsServiceActionListener.toggleCount;
        this.logFilePath = logFilePath;
        this.executor = executor;
        if (AbstractServiceExecutor.toggleFlag) {
            toggle++;
            StopHmsServiceActionListener.toggleCount = toggle;
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The same path is passed on every event, and no check that the file exists is made here.
        executor.openLogFile(logFilePath);
    }
}
