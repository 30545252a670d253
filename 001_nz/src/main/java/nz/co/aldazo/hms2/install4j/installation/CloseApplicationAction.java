/*
 * Stops running copies of the application before install4j installs or uninstalls, by choosing an
 * operating-system-specific killer and calling killRunningApplications on it. The install path
 * chooses more narrowly than the uninstall path, and both fall back to a NullApplicationKiller
 * when no condition matches. A static initializer decodes the two log prefixes in STRINGS before
 * install can use them.
 */
package nz.co.aldazo.hms2.install4j.installation;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallOrUninstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

import nz.co.aldazo.hms2.install4j.handlers.AbstractApplicationKiller;
import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;
import nz.co.aldazo.hms2.install4j.handlers.MacApplicationKiller;
import nz.co.aldazo.hms2.install4j.handlers.NullApplicationKiller;
import nz.co.aldazo.hms2.install4j.handlers.WindowsApplicationKiller;

public class CloseApplicationAction
        extends AbstractInstallOrUninstallAction
{
    private static final String[] STRINGS;

    // Decodes the packed string table; each segment after the first is prefixed by its length.
    static {
        // Two entries: install logs STRINGS[1] on entry and STRINGS[0] on exit.
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int segmentLength = 10;
        // Same layout as the other actions: the first segment is 10 long, and each later length
        // comes from the character just before its segment.
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
            for (int k = 0; k < chars.length; k++)
                chars[k] = (char) (chars[k] ^ keyAt(k));
            decoded[count++] = new String(chars).intern();
            pos += segmentLength;
            if (pos >= packedLength)
                break;
            segmentLength = packed.charAt(pos);
        }
        STRINGS = decoded;
    }

    /**
     * Seven-value repeating XOR key; index 9 gives 9 % 7 = 2, which returns 122.
     */
    private static int keyAt(int index)
    {
        switch (index % 7) {
            case 0:
                return 60;
            case 1:
                return 59;
            case 2:
                return 122;
            case 3:
                return 51;
            case 4:
                return 122;
            case 5:
                return 83;
            default:
                return 29;
        }
    }

    public boolean install(InstallerContext ctx)
    {
        InstallUtil.logUpdate(STRINGS[1] + this.getClass().getName());

        // The overload taking InstallerContext is chosen here by the static type of ctx.
        createKiller(ctx).killRunningApplications();

        InstallUtil.logUpdate(STRINGS[0] + this.getClass().getName());
        return true;
    }

    private AbstractApplicationKiller createKiller(InstallerContext iCtx)
    {
        // On Windows the application is stopped only during an upgrade; a fresh install gets the
        // null killer.
        if ((Util.isWindows()) && (InstallUtil.isInstallationUpgrade(iCtx))) {
            return new WindowsApplicationKiller(iCtx);
        }
        // On macOS any one of unattended mode, an upgrade or a silent-mode upgrade is enough.
        if ((Util.isMacOS()) && ((iCtx.isUnattended()) || (InstallUtil.isInstallationUpgrade(iCtx)) || (InstallUtil.isSilentModeUpgrade(iCtx)))) {
            return new MacApplicationKiller(iCtx);
        }

        return new NullApplicationKiller(iCtx);
    }

    private AbstractApplicationKiller createKiller(UninstallerContext unCtx)
    {
        // Uninstalling stops the application on Windows and macOS without the upgrade checks used
        // when installing.
        if (Util.isWindows()) {
            return new WindowsApplicationKiller(unCtx);
        }
        if (Util.isMacOS()) {
            return new MacApplicationKiller(unCtx);
        }

        return new NullApplicationKiller(unCtx);
    }

    public boolean uninstall(UninstallerContext ctx)
            throws UserCanceledException
    {
        // Unlike install, no entry or exit log lines are written, and true is returned whatever
        // the killer did.
        createKiller(ctx).killRunningApplications();
        return true;
    }
}
