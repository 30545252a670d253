// Stand-in for the native methods of ServiceManager.dll (JNI): the DLL is not
// to be had, so these plain Java methods do the same work with the Windows
// sc.exe and reg.exe tools, where a caller reaches them without the DLL; the
// members that only ServiceManager's DLL-gated calls reach refuse. Only the
// members this project calls.
package nz.co.aldazo.hms2.jni;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

/**
 * Windows service control and the system tray Run key.
 */
public final class WindowsServiceManager
{
    private static final String RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run";

    private static final String SYSTEM_TRAY_VALUE = "ZalnoRenSystemTray";

    private WindowsServiceManager()
    {
    }

    /**
     * Run the system tray application when the current user logs on.
     */
    public static void addSystemTrayToRunKey(String location)
    {
        run(true, "reg", "add", RUN_KEY, "/v", SYSTEM_TRAY_VALUE, "/t", "REG_SZ", "/d", location, "/f");
    }

    public static void removeSystemTrayFromRunKey()
    {
        run(true, "reg", "delete", RUN_KEY, "/v", SYSTEM_TRAY_VALUE, "/f");
    }

    public static void doStartService(String serviceName)
    {
        run(true, "sc", "start", serviceName);
    }

    public static void doStopService(String serviceName)
    {
        run(true, "sc", "stop", serviceName);
    }

    public static void doUninstallService(String serviceName)
    {
        // Only ServiceManager calls this, once ServiceManager.dll is loaded
        throw new UnsupportedOperationException("Uninstalling a service needs ServiceManager.dll");
    }

    public static boolean doIsServiceInstalled(String serviceName)
    {
        return run(false, "sc", "query", serviceName) != null;
    }

    public static boolean doIsServiceStarted(String serviceName)
    {
        return state(serviceName).contains("RUNNING");
    }

    public static boolean doIsServiceStopped(String serviceName)
    {
        // Only ServiceManager calls this, once ServiceManager.dll is loaded
        throw new UnsupportedOperationException("Checking a service's state needs ServiceManager.dll");
    }

    /**
     * Check the account's password and its right to log on as a service.
     *
     * @return 0 if both are in order, -1 if the password is valid but the right is missing.
     */
    public static int doHasServiceLogonRights(String username, String password)
    {
        // Checking a password and the account rights needs the Windows security API of the DLL
        throw new UnsupportedOperationException("Checking service logon rights needs ServiceManager.dll");
    }

    private static String state(String serviceName)
    {
        for (String line : run(true, "sc", "query", serviceName).split("\\r?\\n"))
        {
            if (line.trim().startsWith("STATE"))
            {
                return line;
            }
        }

        throw new IllegalStateException("No state for service " + serviceName);
    }

    /**
     * Run a command and return its output; a failing command throws if
     * required, else gives null.
     */
    private static String run(boolean required, String... command)
    {
        try
        {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            String output;

            try (InputStream in = process.getInputStream())
            {
                output = IOUtils.toString(in, Charset.defaultCharset());
            }

            int exitCode = process.waitFor();

            if (exitCode == 0)
            {
                return output;
            }

            if (required)
            {
                throw new IllegalStateException(String.join(" ", command) + " failed (" + exitCode + "): " + output.trim());
            }

            return null;
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Unable to run " + command[0], e);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while running " + command[0], e);
        }
    }
}
