/*
 * Writes a port file holding a fixed port and the file's own absolute path. Only if that write
 * succeeds does it start a SystemTrayPortFileThread that shares the static lock. main builds the
 * launcher and then waits on that same lock for at most five minutes before exiting 0, so a notify
 * on the lock ends the wait sooner. Errors thrown during construction are logged, and main still
 * waits.
 */
package nz.co.aldazo.hms2.systemtray;

import java.io.FileWriter;
import java.io.IOException;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.systemtray.logging.ProcessLogger;
import nz.co.aldazo.hms2.systemtray.threads.SystemTrayPortFileThread;

public class SystemTrayIconLauncher {
	
	public static final String SYSTEMTRAY_EXELAUNCHER = "SystemTrayIconLauncher.exe";

	public static final String SYSTEMTRAYPORT_FILE = "SystemTrayIconLauncher.port";
	
	private static final int SYSTEMTRAY_LAUNCHER_PORT = 7796; 

	private static final int MINUTES_AS_MILLIS = 1000 * 60;
	
	/**
	 * 5 × 60,000 = 300,000 ms, the longest time main waits on lock.
	 */
	private static final int TIMEOUT = 5 * MINUTES_AS_MILLIS;

	private static final Object lock = new Object(); 
	
	private final ProcessLogger logger;
	
	public SystemTrayIconLauncher(ProcessLogger logger) {
		this.logger = logger;
		if (storePort(SYSTEMTRAY_LAUNCHER_PORT)) {
			listen();
		}		
	}
	
	public void listen() {
		new Thread(new SystemTrayPortFileThread(lock, logger)).start();
	}
	
	/**
	 * Logs the error and returns false when the file cannot be created or written, so no thread is
	 * started. finally closes the writer, and close ignores null.
	 */
	private boolean storePort(int port) {
		FileWriter writer = null;
		try {			
			writer = writePortFile(port);
			return true;
		} catch (Exception e) {
			logger.logErrorProcess(e);
        	return false;
		}
		finally {
			close(writer);
		}
	}

	private FileWriter writePortFile(int port) throws IOException {
		FileWriter writer;
		writer = new FileWriter(FileUtils.getFixedPath(SYSTEMTRAYPORT_FILE));
		// The file gets two lines: the port, for example "7796", then the absolute path of the
		// port file itself.
		writer.write(port + "\n");
		writer.write(FileUtils.getFixedPath(SYSTEMTRAYPORT_FILE).getAbsolutePath() + "\n");
		writer.flush();
		return writer;
	}

	private void close(FileWriter writer) {
		try {if (writer!=null) { writer.close(); }} catch (Exception e) { }	
		writer = null;
	}

	public static void main(String[] args) {
		ProcessLogger logger = new ProcessLogger();
		try {			
			new SystemTrayIconLauncher(logger);
		}
		catch (Throwable e) {
			logger.logErrorProcess(e);
		}		
		synchronized (lock) {
			try{
				logger.logProcess("SystemTrayIconLauncher.lock.wait");
				// wait must run inside the synchronized block. Interrupts and other exceptions are
				// swallowed, so main always reaches the exit.
				lock.wait(TIMEOUT);
			}catch(Exception e){}
		}
		logger.logProcess("SystemTrayIconLauncher.system.exit");
		System.exit(0);
	}
}
