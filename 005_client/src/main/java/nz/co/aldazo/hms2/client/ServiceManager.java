package nz.co.aldazo.hms2.client;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.client.exceptions.ServiceException;
import nz.co.aldazo.hms2.exception.CommandException;
import nz.co.aldazo.hms2.jni.NativeLoader;
import nz.co.aldazo.hms2.jni.WindowsServiceManager;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.Validate;

public final class ServiceManager {

    public static final int NUM_ATTEMPTS = 10;

    public static final String WINDOWS_EXECUTOR = "executor.exe";

    public static final String WINDOWS_EXECUTOR_MODE_SILENT = "-quiet";

    public static final String SYSTEM_TRAY_APPLICATION = "ZalnoRenSystemTray";

    public static String JSWRAPPER_AUTO_START = "AUTO_START";

    public static String DLL_NOT_LOADED = "' - 'ServiceManager.dll' is not loaded";

    public static File JAVA_EXE = null;

    static {
        boolean isWindows = false;

        String osName = System.getProperty("os.name");

        if (osName != null && osName.toLowerCase().contains("win")) {
            isWindows = true;
        }

        String javaHome = System.getProperty("java.home");

        // This always builds the Windows-style path. JAVA_EXE stays null when the file is absent,
        // so installHMSExecutingSystemTray depends on this lookup having succeeded.
        File javaExeFile = FileUtils.getFixedPath(javaHome + "\\bin\\java.exe");

        if (javaExeFile.exists()) {
            JAVA_EXE = javaExeFile;
        } else {
            if (isWindows) {
                Log.getDefaultErrorLog().log(
                        "Unable to locate java.exe to install the ZalnoRen Client as a Service."
                        + System.getProperty("line.separator") + "Expected location: " + javaExeFile.getAbsolutePath());
            }
        }

        // Any Throwable, including UnsatisfiedLinkError, is caught so that class loading never
        // fails. Every JNI-backed method checks libraryLoaded instead and throws
        // IllegalStateException when the load did not succeed.
        try {
            // This must run before loadLibrary so that ServiceManager.dll can be found in the
            // working directory. If the reflective access throws, the catch below is reached
            // before loadLibrary is tried, and libraryLoaded stays false.
            addWorkingDirectoryToJavaLibraryPath();

            NativeLoader.loadLibrary("ServiceManager");
            // This is only reached when loadLibrary returns normally. Because the field
            // declaration below has no initializer, this assignment is not overwritten after the
            // static block runs.
            libraryLoaded = true;
        } catch (Throwable e) {
            e.printStackTrace();
            if (isWindows) {
                Log.getDefaultErrorLog().log("Unable to load ServiceManager.dll.", e);
            }
        }
    }

    public static final String APPLICATION_NAME = "ZalnoRenService.exe";

    public static final String HMS_SERVICE_CONFIGURATION_FILE_NAME = "HMSService.conf";

    public static final String QUANTUM_SERVICE_CONFIGURATION_FILE_NAME = "QuantumService.conf";

    public static final String HMS_CURRENT_DIRECTORY = ".";

    public static final String HMS_LOG_FILE = "HMSService.txt";

    private static final String ACTION_INSTALL = "install";

    private static final String ACTION_UNINSTALL = "uninstall";

    private static final File CURRENT_DIRECTORY = FileUtils.getFixedPath("");

    private static final int SUCCESSFUL_EXECUTION = 0;

    // Set by the static initializer; must not be re-initialized here
    private static boolean libraryLoaded;

    private ServiceManager() {
    }

    /**
     * Installs the HMS service without a service account and starts the system tray.
     */
    public static void installHMSExecutingSystemTray() throws Exception {
        installHMSExecutingSystemTray(null, null);
    }

    public static void installHMSExecutingSystemTray(String account, String password) throws Exception {
        installService(APPLICATION_NAME, HMS_SERVICE_CONFIGURATION_FILE_NAME, JAVA_EXE.getAbsolutePath(),
                "ZalnoRen Messaging System", "ZalnoRen Messaging System NT Service", HMS_CURRENT_DIRECTORY,
                HMS_LOG_FILE, account, password, JSWRAPPER_AUTO_START);
        // The tray is launched only after the install command returns success, and then it is
        // registered to run at logon.
        startExecutorSystemTray();
        WindowsServiceManager.addSystemTrayToRunKey(FileUtils.getFixedPath(CURRENT_DIRECTORY, SYSTEM_TRAY_APPLICATION)
                .getAbsolutePath());
    }

    /**
     * Executes the system tray application as a normal process
     * 
     * @param fileLoc the file path + filename of the file to be executed.
     * @throws IOException 
     */
    public static void installSystemTrayApplication(String fileLoc) throws IOException {
        if (Environment.isWindowsNTPlus()) {
            Runtime.getRuntime().exec(fileLoc);
            // The path is quoted for the Run key so that spaces survive. The exec call above
            // passes it unquoted.
            WindowsServiceManager.addSystemTrayToRunKey("\"" + fileLoc + "\"");
        } else if (SystemUtils.IS_OS_MAC) {
            String[] cmdarray = { "open", fileLoc };
            Runtime.getRuntime().exec(cmdarray);
        }
    }

    /**
     * Adds full path to the system tray app to the windows "current user" run key.
     * 
     * @param location
     * @throws Exception
     */
    public static void addHMSSystemTrayToRunKey(String location) throws Exception {
        if (Environment.isWindowsNTPlus()) {
            WindowsServiceManager.addSystemTrayToRunKey(location);
        }
    }

    public static void installService(String executable, String configFile, String javaCommand, String serviceName,
            String description, String workingDirectory, String logFile, String account, String password)
            throws Exception {
        installService(executable, configFile, javaCommand, serviceName, description, workingDirectory, logFile,
                account, password, null);
    }

    public static void installService(String executable, String configFile, String javaCommand, String serviceName,
            String description, String workingDirectory, String logFile, String account, String password,
            String serviceStartType) throws Exception {
        Validate.notEmpty(executable);
        Validate.notEmpty(configFile);
        Validate.notEmpty(javaCommand);
        Validate.notEmpty(serviceName);
        Validate.notEmpty(description);
        // The working directory must already exist. The other arguments only need to be non-empty.
        Validate.isTrue(FileUtils.getFixedPath(workingDirectory).isDirectory());
        Validate.notEmpty(logFile);

        StringBuilder installCmd = new StringBuilder(executable);
        installCmd.append(" --install ").append(configFile);
        installCmd.append(" \"wrapper.java.command=").append(javaCommand).append("\"");
        installCmd.append(" \"wrapper.working.dir=").append(workingDirectory).append("\"");
        installCmd.append(" \"wrapper.logfile=").append(logFile).append("\"");
        installCmd.append(" \"wrapper.ntservice.name=").append(serviceName).append("\"");
        // The display name is deliberately the same as the service name. The lookups elsewhere use
        // the service name.
        installCmd.append(" \"wrapper.ntservice.displayname=").append(serviceName).append("\"");
        installCmd.append(" \"wrapper.ntservice.description=").append(description).append("\"");

        // When this is null, the wrapper's configured start type applies.
        // installHMSExecutingSystemTray passes AUTO_START.
        if (serviceStartType != null) {
            installCmd.append(" \"wrapper.ntservice.starttype=").append(serviceStartType).append("\"");
        }

        // Account and password are added only for a non-blank account and are not quoted. A value
        // containing spaces would split into separate arguments. A null password is appended as
        // the text "null".
        if (StringUtils.isNotBlank(account)) {
            installCmd.append(" wrapper.ntservice.account=").append(account);
            installCmd.append(" wrapper.ntservice.password=").append(password);
        }

        execute(description, installCmd.toString(), ACTION_INSTALL);
    }

    public static void uninstallServiceWithWrapper(String executable, String configFile, String serviceName,
            String displayName) throws Exception {
        Validate.notEmpty(executable);
        Validate.notEmpty(configFile);
        Validate.notEmpty(serviceName);

        StringBuilder uninstallCmd = new StringBuilder(executable);
        uninstallCmd.append(" --remove ").append(configFile);
        // Unlike install, the quotes here surround only the value, not the whole key=value
        // argument.
        uninstallCmd.append(" wrapper.ntservice.name=\"").append(serviceName).append("\"");

        execute(displayName, uninstallCmd.toString(), ACTION_UNINSTALL);
    }

    /**
     * Does not report uninstall errors to the caller.
     * 
     * @param serviceName
     */
    @SuppressWarnings("unused")
    public static void uninstallServiceWithDll(String serviceName) {
        Validate.notEmpty(serviceName);
        // Both a missing library and a failed uninstall leave the caller without a result. The
        // missing library throws, while the failure is only debug-logged.
        if (!libraryLoaded) {
            throw new IllegalStateException("The required native library \"ServiceManager.dll\" was not loaded");
        }

        try {
            WindowsServiceManager.doUninstallService(serviceName);
        } catch (Exception e) {
            if (Debug.isDebugMode(ServiceManager.class)) {
                Debug.debug("Error while uninstalling \"" + serviceName + "\" service", e);
            }
        }
    }

    /**
     * Error reporting done in the uninstallHmsServiceLocally.
     * 
     * @throws Exception
     */
    public static void uninstallHMSService() throws Exception {
        // Check if ZalnoRen Service is version 1 or later
        if (SystemTrayCommunicator.isVersionOneServer()) {
            try {
                SystemTrayCommunicator.sendCommand("UNINSTALL_HMS_SERVICE");
            } catch (Exception e1) {
                if (Debug.isDebugMode(ServiceManager.class)) {
                    Debug.debug("Error while sending uninstall ZalnoRen Client command.", e1);
                }
                // Local uninstall
                uninstallHmsServiceLocally();
            }
        } else {
            // The older service has no uninstall command, so removal is done here, and the tray is
            // then told to exit separately.
            uninstallHmsServiceLocally();

            // In case the system tray is still running
            try {
                SystemTrayCommunicator.sendCommand("EXIT_SYSTEM_TRAY");
            } catch (Exception e) {
                if (Debug.isDebugMode(ServiceManager.class)) {
                    Debug.debug("Error while sending exit system tray command.", e);
                }
            }
        }
    }

    /**
     * 
     * @param installDirectory - the fullpath location of the executable
     * @throws Exception - if errors occur during that method
     */
    public static void uninstallHMSServiceWithWrapper(String installDirectory) throws Exception {
        // Check if ZalnoRen Service is version 1 or later
        if (SystemTrayCommunicator.isVersionOneServer()) {
            try {
                SystemTrayCommunicator.sendCommand("UNINSTALL_HMS_SERVICE");
            } catch (Exception e1) {
                if (Debug.isDebugMode(ServiceManager.class)) {
                    Debug.debug("Error while sending uninstall ZalnoRen Client command.", e1);
                }
                // Local uninstall
                uninstallHmsServiceLocallyWithWrapper(installDirectory);
            }
        } else {
            uninstallHmsServiceLocallyWithWrapper(installDirectory);

            // In case the system tray is still running
            try {
                SystemTrayCommunicator.sendCommand("EXIT_SYSTEM_TRAY");
            } catch (Exception e) {
                if (Debug.isDebugMode(ServiceManager.class)) {
                    Debug.debug("Error while sending exit system tray command.", e);
                }
            }
        }
    }

    private static void uninstallHmsServiceLocally() throws Exception {
        // Remove ZalnoRen Client from Run key
        try {
            WindowsServiceManager.removeSystemTrayFromRunKey();
        } catch (Exception e) {
            if (Debug.isDebugMode(ServiceManager.class)) {
                Debug.debug("Error while removing ZalnoRen Client run key", e);
            }
        }

        uninstallServiceWithDll("ZalnoRen Messaging System");
    }

    private static void uninstallHmsServiceLocallyWithWrapper(String installDirectory) throws Exception {
        // Remove ZalnoRen Client from Run key
        try {
            WindowsServiceManager.removeSystemTrayFromRunKey();
        } catch (Exception e) {
            if (Debug.isDebugMode(ServiceManager.class)) {
                Debug.debug("Error while removing ZalnoRen Client run key", e);
            }
        }

        File executableFile = FileUtils.getFixedPath(installDirectory, APPLICATION_NAME);
        File configFile = FileUtils.getFixedPath(installDirectory, HMS_SERVICE_CONFIGURATION_FILE_NAME);

        // The paths are quoted because the install directory may contain spaces, and the whole
        // command is later split on whitespace by Runtime.exec.
        uninstallServiceWithWrapper("\"" + executableFile.getAbsolutePath() + "\"",
                "\"" + configFile.getAbsolutePath() + "\"", "ZalnoRen Messaging System",
                "ZalnoRen Messaging System NT Service");
    }

    public static void uninstallQuantumWithWrapper(String installDirectory) throws Exception {
        File executableFile = FileUtils.getFixedPath(installDirectory, APPLICATION_NAME);
        File configFile = FileUtils.getFixedPath(installDirectory, QUANTUM_SERVICE_CONFIGURATION_FILE_NAME);

        uninstallServiceWithWrapper("\"" + executableFile.getAbsolutePath() + "\"",
                "\"" + configFile.getAbsolutePath() + "\"", "ZalnoRen Quantum",
                "ZalnoRen Quantum NT Service");
    }

    /**
     * Error reporting done in the startService.
     * 
     * @throws Exception
     */
    public static void startHMSService() throws Exception {
        startService("ZalnoRen Messaging System");
    }

    /**
     * Wrapper for the startService method in ServiceManager.dll Console.log messages are debug, and Exceptions will be
     * thrown upon exit (Note: exceptions thrown also if the DLL is not loaded)
     * 
     * @param serviceName
     * @throws Exception
     */
    public static void startService(String serviceName) throws Exception {
        if (!libraryLoaded) {
            Debug.debug("'Can't start '" + serviceName + DLL_NOT_LOADED);
            throw new IllegalStateException("The required native library \"ServiceManager.dll\" was not loaded");
        }

        Validate.notEmpty(serviceName);
        try {
            WindowsServiceManager.doStartService(serviceName);
            String processResult = "Failed to start";
            // A start that never reaches the running state is only logged as "Failed to start". No
            // exception is thrown, so callers cannot tell it apart from success.
            if (waitUntilServiceHasStarted(serviceName)) {
                processResult = "Successfully started";
            }
            Debug.debug(processResult + " '" + serviceName + "'");
        } catch (Exception e) {
            Debug.debug("Error while starting \"" + serviceName + "\" service", e);
            throw e;
        }
    }

    /**
     * Stops Quantum if it is running, then starts it.
     * 
     * @param timeout the timeout in millis to wait for the service to stop
     * @throws Exception
     */
    public static void restartQuantum(long timeout) throws Exception {
        // The stop is skipped when the service is not running or the status check fails.
        // startService then runs either way and throws if the start itself fails.
        if (isServiceStarted("ZalnoRen Quantum")) {
            stopServiceAndConfirm("ZalnoRen Quantum", timeout);
        }
        startService("ZalnoRen Quantum");
    }

    /**
     * Error reporting done in the stopService.
     * 
     * @throws Exception
     */
    public static void stopHMSService() throws Exception {
        stopService("ZalnoRen Messaging System");
    }

    /**
     * Wrapper for the stopService method in ServiceManager.dll Console.log messages are debug, and Exceptions will be
     * thrown upon exit (Note: exceptions thrown also if the DLL is not loaded)
     * 
     * @param serviceName
     * @throws Exception
     */
    public static void stopService(String serviceName) throws Exception {
        if (!libraryLoaded) {
            Debug.debug("'Can't stop '" + serviceName + DLL_NOT_LOADED);
            throw new IllegalStateException("The required native library \"ServiceManager.dll\" was not loaded");
        }

        Validate.notEmpty(serviceName);
        try {
            WindowsServiceManager.doStopService(serviceName);
            String processResult = "Successfully stopped '" + serviceName + "'";
            Debug.debug(processResult);
        } catch (Exception e) {
            Debug.debug("Error while stopping \"" + serviceName + "\" service", e);
            throw e;
        }
    }

    /**
     * Stop and wait for the service to stop.
     * 
     * @param serviceName The name of the service to stop
     * @param timeout The time in milliseconds to wait for the service to stop
     * @throws Exception
     */
    public static void stopServiceAndConfirm(String serviceName, long timeout) throws Exception {
        if (!libraryLoaded) {
            Debug.debug("'Can't stop '" + serviceName + DLL_NOT_LOADED);
            throw new IllegalStateException("The required native library \"ServiceManager.dll\" was not loaded");
        }

        Validate.notEmpty(serviceName);
        try {
            // This waits for the stopped state, and a timeout surfaces as a ServiceException
            // through the rethrow below.
            WindowsServiceManager.doStopService(serviceName);
            waitForServiceToStop(serviceName, timeout);
            String processResult = "Successfully stopped '" + serviceName + "'";
            Debug.debug(processResult);
        } catch (Exception e) {
            Debug.debug("Error while stopping \"" + serviceName + "\" service", e);
            throw e;
        }
    }

    /**
     * The timeout is counted in 500 ms intervals, and integer division drops any remainder. For
     * example, 5000 ms gives 10 intervals (about 5 s), and 1200 ms gives 2 intervals. Below 500 ms
     * the result is 0, yet the do-while still sleeps once and checks once.
     */
    private static void waitForServiceToStop(String serviceName, long timeout) throws ServiceException {
        long msPerInterval = 500;
        long totalNumIntervals = timeout / msPerInterval;
        long timeElapsed = 0;

        boolean stopped = false;
        do {
            try {
                Thread.sleep(msPerInterval);
            } catch (InterruptedException e) {
                Debug.debug("Got InterruptedException during Thread.sleep in ServiceManager");
            }

            stopped = isServiceStopped(serviceName);
            // This counts intervals, not milliseconds, so it is compared against
            // totalNumIntervals.
            timeElapsed++;
        } while (!stopped && timeElapsed < totalNumIntervals);

        if (!stopped) {
            String s = "Service '%s' failed to stop after %d seconds";
            // The message reports whole seconds, truncated from the requested timeout. It does not
            // report the actual time waited.
            throw new ServiceException(String.format(s, serviceName, timeout / 1000));
        }
    }

    public static boolean isHMSServiceInstalled() {
        return isServiceInstalled("ZalnoRen Messaging System");
    }

    /**
     * Returns false if the check itself fails.
     * 
     * @param serviceName The name of the service to check if installed
     * @return true if the specified service is installed, false if not
     */
    public static boolean isServiceInstalled(String serviceName) {
        Validate.notEmpty(serviceName);
        // A missing library throws, but a failing native check returns false. Callers therefore
        // cannot tell "not installed" from "check failed".
        if (!libraryLoaded) {
            throw new IllegalStateException("The required native library \"ServiceManager.dll\" was not loaded");
        }

        try {
            return WindowsServiceManager.doIsServiceInstalled(serviceName);
        } catch (Exception e) {
            e.printStackTrace();
            if (Debug.isDebugMode(ServiceManager.class)) {
                Debug.debug("Error while detecting if " + serviceName + " service installed", e);
            }
        }
        return false;
    }

    /**
     * Checks the user's credentials and service logon right.
     * 
     * @param username
     * @param password
     * @return true if the user has the service logon right, false if not
     * @throws Exception if the credentials are wrong or the check fails
     */
    public static boolean hasServiceLogonRights(String username, String password) throws Exception {
        // This check comes before any argument use, so null credentials still get the
        // IllegalStateException first when the library is missing.
        if (!libraryLoaded) {
            throw new IllegalStateException("The required native library \"ServiceManager.dll\" was not loaded");
        }
        int iretval;

        try {
            iretval = WindowsServiceManager.doHasServiceLogonRights(username, password);
        } catch (Throwable t) {
            if (Debug.isDebugMode(ServiceManager.class)) {
                Debug.debug("Error occurred during validation of user: " + username, t);
            }
            // The native failure's message is prefixed to the hint with no separator.
            throw new Exception(t.getMessage() + "Please also make sure that the user has service logon right.");
        }

        // The native return codes are: 0 means the password is valid and the right is held, -1
        // means the password is valid but the right is missing, and any other value is treated as
        // wrong credentials.
        if (iretval == 0) {
            // they have both password and service logon right
            return true;
        }

        if (iretval == -1) {
            return false;
        }

        // password is wrong
        throw new Exception("Username or password is not correct");
    }

    private static void startExecutorSystemTray() throws Exception {
        // The relative "." is made canonical so that the executor gets an absolute path
        // independent of its own working directory.
        String cPath = FileUtils.getFixedPath(HMS_CURRENT_DIRECTORY).getCanonicalPath();

        try {
            String[] cExecuteCmd = getExecuteCmd(FileUtils.getFixedPath(cPath));
            Runtime.getRuntime().exec(cExecuteCmd[0]);
        } catch (Throwable e) {
            throw new CommandException("Error occurred when executing installer.", e);
        }
    }

    /**
     * This method gets executable command for specific Operating system environment. To make sure that installing will
     * only be occurred in supported environment.
     * 
     * @param cWorkingDir Working directory of process
     */
    private static String[] getExecuteCmd(File cWorkingDir) throws CommandException {

        if (SystemUtils.IS_OS_WINDOWS) {
            String cSysTrayCommand = FileUtils.getFixedPath(cWorkingDir.getAbsolutePath(), SYSTEM_TRAY_APPLICATION
                    + ".exe").getAbsolutePath();
            // This returns a single string that Runtime.exec splits on whitespace, so COMMAND and
            // WORKINGDIR are quoted to keep paths with spaces intact. Only index 0 is used.
            return new String[] { WINDOWS_EXECUTOR + " " + WINDOWS_EXECUTOR_MODE_SILENT + " COMMAND=" + "\""
                    + cSysTrayCommand + "\"" + " WORKINGDIR=" + "\"" + cWorkingDir.getAbsolutePath() + "\"" };
        } else if (SystemUtils.IS_OS_MAC) {
            // Only Windows can install the tray through the executor, and every other OS fails
            // with CommandException.
            throw new CommandException("Executable command in this Mac Operating system is not supported.");
        } else {
            throw new CommandException("Executable command in unknown Operating system is not supported.");
        }
    }

    /**
     * Returns false for any exceptions during the check.
     * 
     * @return True - the ZalnoRen Messaging System service is running
     */
    public static boolean isHmsServiceStarted() {
        return isServiceStarted("ZalnoRen Messaging System");
    }

    public static boolean isHmsServiceStopped() {
        return isServiceStopped("ZalnoRen Messaging System");
    }

    /**
     * Check if service has been started using JNI
     * 
     * @return True - the service is running
     */
    public static boolean isServiceStarted(String serviceName) {
        Validate.notEmpty(serviceName);
        if (!libraryLoaded) {
            throw new IllegalStateException("The required native library \"ServiceManager.dll\" was not loaded");
        }

        // Errors become false here, which waitUntilServiceHasStarted treats as "not yet started".
        try {
            return WindowsServiceManager.doIsServiceStarted(serviceName);
        } catch (Exception e) {
            if (Debug.isDebugMode(ServiceManager.class)) {
                Debug.debug("Error while detecting if " + "\"" + serviceName + "\" service started", e);
            }
        }
        return false;
    }

    /**
     * Check if service has been stopped using JNI
     * 
     * @param serviceName The name of the service to check
     * @return true - if service has been stopped, false if not or not installed
     */
    public static boolean isServiceStopped(String serviceName) {
        if (!libraryLoaded) {
            throw new IllegalStateException("The required native library \"ServiceManager.dll\" was not loaded");
        }
        Validate.notEmpty(serviceName);
        try {
            // Errors become false, so waitForServiceToStop keeps polling until its timeout.
            return WindowsServiceManager.doIsServiceStopped(serviceName);
        } catch (Exception e) {
            if (Debug.isDebugMode(ServiceManager.class)) {
                Debug.debug("Error while detecting if " + "\"" + serviceName + "\" service stopped", e);
            }
        }
        return false;
    }

    public static boolean isValidOperatingSystem() {
        return Environment.isWindowsNTPlus();
    }

    private static void execute(String serviceName, String cmd, String action) throws Exception {
        String stdOut = null;
        String err = null;
        int result = -1;
        // Keep the service account password out of the debug log
        String loggedCmd = cmd.replaceAll("(wrapper\\.ntservice\\.password=)\\S*", "$1****");
        try {
            if (Debug.isDebugMode(ServiceManager.class)) {
                Debug.debug("Service manager executing command '" + loggedCmd + "'");
            }
            final Process p = Runtime.getRuntime().exec(cmd.toString());
            // Both output streams are drained in full, the error stream on its own thread, and
            // reduced by getErrorMessage, so the wrapper never blocks on a full pipe. The exit
            // code is taken once they have ended.
            FutureTask<String> errReader = new FutureTask<String>(new Callable<String>() {
                public String call() throws IOException {
                    return getErrorMessage(p.getErrorStream());
                }
            });
            new Thread(errReader).start();
            stdOut = getErrorMessage(p.getInputStream());
            err = errReader.get();
            result = p.waitFor();
            if (Debug.isDebugMode(ServiceManager.class)) {
                Debug.debug("Service manager cmd result = " + result + ", stdOut = '" + stdOut + "', error = '" + err
                        + "'");
            }
        } catch (Exception e) {
            if (Debug.isDebugMode(ServiceManager.class)) {
                Debug.debug("Failed to execute [" + loggedCmd + "]", e);
            }
            // The caller only sees the action, the service name and the cause's message. The
            // command text, which may hold credentials, stays out of the thrown message.
            throw new Exception("Failed to " + action + " the " + serviceName + " (" + e.getMessage() + ")");
        }

        // Any non-zero exit code from the wrapper executable is treated as failure, and the
        // trimmed stdout and stderr are included in the message.
        if (result != SUCCESSFUL_EXECUTION) {
            throw new Exception("Failed to " + action + " the " + serviceName + " - result = " + result + ", stdOut = '"
                    + stdOut + ", error = '" + err + "'");
        }
    }

    /**
     * This reads the stream to its end, then shortens the text for messages. Text containing a
     * period is cut just after its first period: "Service installed. Done" becomes "Service
     * installed.". Otherwise line breaks become spaces. Empty input returns "".
     */
    private static String getErrorMessage(InputStream in) throws IOException {
        Reader rd = null;
        CharArrayWriter out = null;
        char[] buff = new char[512];
        int size = 0;

        try {
            rd = new InputStreamReader(in);
            out = new CharArrayWriter();
            while ((size = rd.read(buff, 0, buff.length)) != -1) {
                out.write(buff, 0, size);
            }
        } finally {
            try {
                if (rd != null) {
                    rd.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                if (Debug.isDebugMode(ServiceManager.class)) {
                    Debug.debug("ServiceManager.getErrorMessage(): in.close() or out.close() failed.", e);
                }
            }
        }
        // out is always non-null here, because the only statement that can throw before its
        // creation is the reader constructor.
        String s = out.toString();
        if (s.length() == 0) {
            return s;
        }
        int index = s.indexOf('.');
        if (index != -1) {
            return s.substring(0, index + 1);
        }
        return s.replace('\r', ' ').replace('\n', ' ');
    }

    /**
     * Add the cwd to java.library.path and update sys_paths so that System.loadLibrary will now check the cwd
     * 
     * @throws NoSuchFieldException
     * @throws IllegalAccessException
     */
    private static void addWorkingDirectoryToJavaLibraryPath() throws NoSuchFieldException, IllegalAccessException {
        // The entry is joined with ";", the Windows path separator, and "." resolves against the
        // process working directory at load time, not the install directory.
        System.setProperty("java.library.path", System.getProperty("java.library.path") + ";" + ".");
        // The class loader caches the parsed library path in the private sys_paths field. Clearing
        // it to null makes the next native library load re-read java.library.path, so the appended
        // "." takes effect.
        Field sysPathsField = java.lang.ClassLoader.class.getDeclaredField("sys_paths");
        sysPathsField.setAccessible(true);
        sysPathsField.set(null, null);
    }

    /**
     * Checks the status of the service multiple times
     * 
     * @param serviceName
     * @return Whether the service is running
     */
    private static boolean waitUntilServiceHasStarted(String serviceName) {
        boolean serviceHasStarted = false;
        int i = 0;
        do {
            if (isServiceStarted(serviceName)) {
                serviceHasStarted = true;
            } else {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
        } while (++i < NUM_ATTEMPTS && !serviceHasStarted);
        return serviceHasStarted;
    }
}
