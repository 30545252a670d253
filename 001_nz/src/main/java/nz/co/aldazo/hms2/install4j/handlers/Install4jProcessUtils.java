package nz.co.aldazo.hms2.install4j.handlers;

import com.install4j.api.ProcessInfo;
import com.install4j.api.macos.MacProcesses;
import com.install4j.api.windows.WinProcesses;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds and stops running applications through the process API of install4j.
 */
public class Install4jProcessUtils {

    /** Milliseconds a Mac application is given to close its windows before it is killed. */
    private static final int MAC_TERMINATION_TIMEOUT_MS = 10000;

    /**
     * @param application executable name or path
     * @return true if a Windows process runs the executable
     */
    public boolean isWinApplicationRunning(String application) {
        return findProcessIds(WinProcesses.getRunningProcesses(), application).length > 0;
    }

    /**
     * Terminates the Windows processes that run the executable.
     *
     * @param application executable name or path
     */
    public void stopWinApplication(String application) {
        int[] processIds = findProcessIds(WinProcesses.getRunningProcesses(), application);
        if (processIds.length > 0) {
            InstallUtil.logUpdate("Terminating " + application);
            // A failure is only logged. Callers such as forceStop learn the outcome by checking
            // again.
            if (!WinProcesses.terminateProcesses(processIds)) {
                InstallUtil.logUpdateError("Unable to terminate " + application);
            }
        }
    }

    /**
     * @param application application name or path
     * @return true if a Mac process runs the application
     */
    public boolean isMacApplicationRunning(String application) {
        return findProcessIds(MacProcesses.getRunningProcesses(), application).length > 0;
    }

    /**
     * Closes the Mac processes that run the application, killing them if they do not close in time.
     *
     * @param application application name or path
     */
    public void stopMacApplication(String application) {
        int[] processIds = findProcessIds(MacProcesses.getRunningProcesses(), application);
        if (processIds.length > 0) {
            InstallUtil.logUpdate("Terminating " + application);
            // The processes are given up to MAC_TERMINATION_TIMEOUT_MS, 10 seconds, to close.
            if (!MacProcesses.terminateProcesses(processIds, true, MAC_TERMINATION_TIMEOUT_MS)) {
                InstallUtil.logUpdateError("Unable to terminate " + application);
            }
        }
    }

    /**
     * A process matches when its module is the application path, or has the application's file name.
     */
    private int[] findProcessIds(ProcessInfo[] processes, String application) {
        List<Integer> ids = new ArrayList<>();
        // A null process list or application gives an empty array, so nothing is reported running.
        if (processes != null && application != null) {
            String applicationName = new File(application).getName();
            for (ProcessInfo process : processes) {
                String module = process.getModuleName();
                // Case is ignored, and a file name match counts wherever the process lives, e.g.
                // application C:\a\App.exe matches module D:\b\app.exe.
                if (module != null && (module.equalsIgnoreCase(application)
                        || new File(module).getName().equalsIgnoreCase(applicationName))) {
                    ids.add(process.getProcessId());
                }
            }
        }
        // Copied to a primitive array because the install4j terminate calls take int[].
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }
}
