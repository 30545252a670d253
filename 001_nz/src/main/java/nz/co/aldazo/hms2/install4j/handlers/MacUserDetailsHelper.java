package nz.co.aldazo.hms2.install4j.handlers;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

/**
 * Finds the user for whom the application is installed on a Mac, and the user's home directory.
 */
public class MacUserDetailsHelper {

    private final SystemProfileHandler systemProfileHandler;

    public MacUserDetailsHelper(SystemProfileHandler systemProfileHandler) {
        this.systemProfileHandler = systemProfileHandler;
    }

    /**
     * @return the installing user
     * @throws IOException if no user can be found
     */
    public String getInstallationUser() throws IOException {
        String user = systemProfileHandler.getUserName();
        if (StringUtils.isBlank(user)) {
            // The process owner is asked only when the profile holds no user name.
            user = systemProfileHandler.getProcessOwner();
        }
        // MacProcessHelper.fallbackValue is rejected in the same way as a blank name.
        if (StringUtils.isBlank(user) || MacProcessHelper.fallbackValue.equals(user)) {
            throw new IOException("Unable to find the installation user");
        }
        // The name is trimmed only after the checks, so a name of only spaces was already rejected
        // as blank.
        return user.trim();
    }

    /**
     * @param user user name
     * @return the home directory of the user
     * @throws IOException if the home directory cannot be found
     */
    public String getUsersHomeDirectory(String user) throws IOException {
        String homeDirectory = MacProcessHelper.getUsersHomeDirectory(user);
        if (StringUtils.isBlank(homeDirectory) || MacProcessHelper.fallbackValue.equals(homeDirectory)) {
            throw new IOException("Unable to find the home directory of " + user);
        }
        return homeDirectory;
    }
}
