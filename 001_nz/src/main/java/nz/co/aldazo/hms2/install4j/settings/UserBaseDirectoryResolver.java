package nz.co.aldazo.hms2.install4j.settings;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * Chooses the base directory of a user profile on an upgrade. A user whose base directory
 * lies in the previous installation's base directory follows the base directory chosen for
 * the new installation; a user with a base directory of its own keeps it.
 */
class UserBaseDirectoryResolver {

    private final boolean osWin;

    /**
     * @param osWin whether paths compare without case, as on Windows
     */
    UserBaseDirectoryResolver(boolean osWin) {
        this.osWin = osWin;
    }

    /**
     * @param chosenBaseDirectory base directory chosen for the installation
     * @param resolvedBaseDirectory base directory of the user profile
     * @param previousBaseDirectory base directory of the previous installation, may be blank
     * @return the base directory of the user profile
     */
    String resolve(String chosenBaseDirectory, String resolvedBaseDirectory, String previousBaseDirectory) {
        // A profile with no base directory of its own takes the chosen one.
        if (StringUtils.isBlank(resolvedBaseDirectory)) {
            return chosenBaseDirectory;
        }
        // Without a previous base directory no path can be recognised as lying inside it, so the
        // profile keeps its own.
        if (StringUtils.isBlank(previousBaseDirectory)) {
            return resolvedBaseDirectory;
        }
        // On Windows the comparison ignores case, but the result keeps the original case of the
        // user's path.
        String resolved = osWin ? resolvedBaseDirectory.toLowerCase() : resolvedBaseDirectory;
        String previous = osWin ? previousBaseDirectory.toLowerCase() : previousBaseDirectory;
        if (resolved.equals(previous)) {
            return chosenBaseDirectory;
        }
        if (resolved.startsWith(previous + File.separator)) {
            return chosenBaseDirectory + resolvedBaseDirectory.substring(previousBaseDirectory.length());
        }
        return resolvedBaseDirectory;
    }
}
