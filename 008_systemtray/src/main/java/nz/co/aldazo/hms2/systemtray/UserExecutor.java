/*
 * Starts the system tray launcher on Windows by running it through a generic executor in silent
 * mode, waits for that process, and logs the command and its exit code.
 * doStartUserExecutorSystemTray resolves the current directory. getExecuteCommand then builds the
 * command for the OS: only Windows gets one, and Mac or any other system raises an exception. An
 * empty command means the launcher executable is absent. logProcess and logErrorProcess append
 * timestamped entries to two separate log files.
 */
package nz.co.aldazo.hms2.systemtray;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import nz.co.aldazo.hms2.FileUtils;

import org.apache.commons.lang.SystemUtils;

public class UserExecutor {

	public static final String
            CURRENT_DIRECTORY = ".";

	public static final String USEREXECUTOR_EXE = "userexecutor.exe";

	public static final String
		WINDOWS_GENERICEXECUTOR = "genericexecutor.exe",
		WINDOWS_EXECUTOR_MODE_SILENT = "/quiet";

	private static final String
		ERROR_LOG = "userexecutor.error.log",
		LAUNCHER_LOG = "userexecutor.log";

	/**
	 * Both catch branches log the same message. An unsupported OS, a failed exec or an interrupted
	 * wait all end here, so none of them reach main's catch and main still exits 0.
	 */
	public void startUserExecutorSystemTray () {
		try {
			doStartUserExecutorSystemTray();
		} catch (IOException e) {
			logErrorProcess("Unable to execute user executor.", e);
		} catch (Exception e) {
			logErrorProcess("Unable to execute user executor.", e);
		}
	}

	private void doStartUserExecutorSystemTray () throws Exception {
        File currentPath = FileUtils.getFixedPath(CURRENT_DIRECTORY);
		// The directory is resolved twice, first from "." and then from its canonical path. Both
		// executables are looked up in this second File.
		String executeCommand = getExecuteCommand(FileUtils.getFixedPath(currentPath.getCanonicalPath()));
		if (!executeCommand.isEmpty()) {
			// waitFor blocks until the started process ends; its exit code is what the log shows
			// as Result.
			Process process = Runtime.getRuntime().exec(executeCommand) ;
			logProcess("UserExecutor start system tray: " + executeCommand + " Result:" + process.waitFor());
		}
		else {
			logProcess("SystemTray Launcher not found.");
		}
	}

	/**
	 * Windows is checked first. Every other OS throws, with a separate message for Mac.
	 */
	private String getExecuteCommand (File executingPath) throws Exception {
		if (SystemUtils.IS_OS_WINDOWS) {
			return getCommandForWindows(executingPath);
		}
		if (SystemUtils.IS_OS_MAC) {
			throw new Exception ("Executable command in this Mac Operating system is not supported.");
		}
		throw new Exception ("Executable command in unknown Operating system is not supported.");
	}

	/**
	 * Returns "" when SystemTrayIconLauncher.exe is not in the directory. The generic executor's
	 * presence is not checked.
	 */
	private String getCommandForWindows(File executingPath) {
		File executable = FileUtils.getFixedPath(executingPath.getAbsolutePath(), SystemTrayIconLauncher.SYSTEMTRAY_EXELAUNCHER);
		if (executable.exists()) {
			return buildLauncherCommand(executable, executingPath);
		}
		return "";
	}

	/**
	 * For a directory D, the result is D's genericexecutor.exe path, then /quiet, then
	 * COMMAND="D's SystemTrayIconLauncher.exe path", then WORKINGDIR="D", all separated by single
	 * spaces.
	 */
	private String buildLauncherCommand (File executable, File executingPath) {
		String command = executable.getAbsolutePath();
		File genericExecutor = FileUtils.getFixedPath(executingPath.getAbsolutePath(), WINDOWS_GENERICEXECUTOR);
		StringBuilder launcherCommand = new StringBuilder();
        launcherCommand.append(genericExecutor.getAbsolutePath()).append(" ");
        launcherCommand.append(WINDOWS_EXECUTOR_MODE_SILENT).append(" ");
        launcherCommand.append("COMMAND=\"").append(command).append("\"").append(" ");
        launcherCommand.append("WORKINGDIR=\"").append(executingPath.getAbsolutePath()).append("\"");
		return launcherCommand.toString();
	}

	public static void logErrorProcess(String process, Throwable t) {
		log(process, t, ERROR_LOG);
	}

	/**
	 * Passes a fresh Throwable with no message, so these entries end with an empty message part.
	 */
	public static void logProcess(String process) {
		log(process, new Throwable(), LAUNCHER_LOG);
	}

	/**
	 * Opens the file in append mode on each call and closes it in finally. Write failures are
	 * printed to stderr and never reach the caller.
	 */
	private static void log(String process, Throwable t, String log) {
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new FileWriter(FileUtils.getFixedPath(log), true));
			writeToPrintWriter(writer, process, t);
		}
		catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				writer.close();
			}
			writer = null;
		}
	}

	private static void writeToPrintWriter(PrintWriter writer, String process, Throwable t) throws IOException {
		String date = getDate();
		String exceptionMsg = getExceptionMessage(t);
		// No line break is written, so consecutive entries in one log run together on a single
		// line.
		writer.write(date + " " + process + " "+ exceptionMsg);
		writer.flush();
	}

	private static String getDate() {
		return (new Date()).toLocaleString();
	}

	/**
	 * Returns "" for a null message, so log entries never contain the text "null".
	 */
	private static String getExceptionMessage(Throwable t) {
		if (t.getMessage() != null) return t.getMessage();
		return "";
	}

	public static void main(String[] args) {
    	try {
			new UserExecutor().startUserExecutorSystemTray();
			logProcess("UserExecutor.system.exit 0");
			System.exit(0);
		} catch (Throwable t) {
			logErrorProcess("UserExecutor.system.exit -1", t);
			System.exit(-1);
		}

	}
}
