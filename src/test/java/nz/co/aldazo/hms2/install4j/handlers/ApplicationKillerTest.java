/*
 * Checks which executables the application killers terminate. AbstractApplicationKiller builds a
 * path for each launcher from the installation directory, the launcher's relative name and the
 * extension. It skips the uninstaller and hands each path to terminateRunningApplication. The
 * install4j Context and LauncherSetup are dynamic proxies that answer only a few methods, so any
 * other call fails with UnsupportedOperationException.
 */
package nz.co.aldazo.hms2.install4j.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.install4j.api.context.Context;
import com.install4j.api.context.LauncherSetup;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ApplicationKillerTest {

    private static final File INSTALLATION = new File("/opt/hms");

    @Test
    public void everyLauncherButTheUninstallerIsTerminatedWithItsExtension() {
        // The bare name HMS gets .exe added, the second name already ends in .exe and does not get
        // it twice, and the uninstaller is left out.
        Context context = context(launcher("HMS", false), launcher("ZalnoRen Advanced Options.exe", false),
                launcher("uninstall", true));
        final List<String> terminated = new ArrayList<>();
        // The subclass fixes the extension and records each path instead of stopping a process.
        AbstractApplicationKiller killer = new AbstractApplicationKiller(context) {
            @Override
            protected String getExecutableExtension() {
                return ".exe";
            }

            @Override
            protected void terminateRunningApplication(String executable) {
                terminated.add(executable);
            }
        };

        killer.killRunningApplications();

        // The expected paths are absolute and follow the launchers' order.
        assertEquals(Arrays.asList(new File(INSTALLATION, "HMS.exe").getAbsolutePath(),
                new File(INSTALLATION, "ZalnoRen Advanced Options.exe").getAbsolutePath()), terminated);
    }

    @Test
    public void theNullKillerTerminatesNothing() {
        // No assertion follows this call; it passes if it ends without an exception.
        new NullApplicationKiller(context(launcher("HMS", false))).killRunningApplications();
        assertTrue(new NullApplicationKiller(context()).getApplicationList().isEmpty());
    }

    /**
     * The handler answers getRelativeFileName and isUninstaller; the boolean is autoboxed on
     * return.
     */
    private static LauncherSetup launcher(String fileName, boolean uninstaller) {
        return (LauncherSetup) Proxy.newProxyInstance(ApplicationKillerTest.class.getClassLoader(),
                new Class<?>[]{LauncherSetup.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getRelativeFileName":
                            return fileName;
                        case "isUninstaller":
                            return uninstaller;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /**
     * The varargs launchers become the launcher list, and the installation directory is always
     * INSTALLATION.
     */
    private static Context context(LauncherSetup... launchers) {
        return (Context) Proxy.newProxyInstance(ApplicationKillerTest.class.getClassLoader(),
                new Class<?>[]{Context.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getInstallationDirectory":
                            return INSTALLATION;
                        case "getLaunchers":
                            return Arrays.asList(launchers);
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
