package nz.co.aldazo.hms2.install4j.handlers;

import com.install4j.api.context.InstallerContext;

import java.io.File;
import java.io.Serializable;

import nz.co.aldazo.hms2.SystemProfile;

/**
 * Locates the files of an installation.
 */
public class FileHandler implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Gets the system profile file of the installation: the profile file name in the
     * installation directory.
     *
     * @param context installer context
     * @return the system profile file
     */
    public File getSystemProfileFile(InstallerContext context) {
        // Only the file name of the profile is kept; its directory is replaced by the installation
        // directory.
        return new File(context.getInstallationDirectory(), SystemProfile.getFile().getName());
    }
}
