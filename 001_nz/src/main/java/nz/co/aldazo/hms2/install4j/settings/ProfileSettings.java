package nz.co.aldazo.hms2.install4j.settings;

import com.install4j.api.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import nz.co.aldazo.hms2.ApplicationDefaults;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.XMLProfile;
import nz.co.aldazo.hms2.exception.InvalidConfigurationException;
import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Collects the settings chosen in the installer and writes them into the system profile,
 * the user profiles, the hmail settings file and the XML profile of the installation.
 */
public class ProfileSettings {

    public static int flowGuard;

    /** Version from which the user profiles hold the settings of the current layout. */
    private static final String LAYOUT_VERSION_65 = "6.5";

    static final String HOST_NAME_SETTING = "system.hostname";
    static final String DOMAIN_NAME_SETTING = "system.domain";
    static final String BASE_DIRECTORY_SETTING = "system.basedir";
    static final String ENVIRONMENT_SETTING = "system.environment";
    static final String PROFILE_PATH_SETTING = "system.profile.path";
    static final String INSTALLATION_DIRECTORY_SETTING = "system.installation.directory";
    static final String INSTALLATION_TYPE_SETTING = "system.installation.type";
    static final String INSTALLATION_USER_SETTING = "system.installation.user";
    static final String USER_HOME_DIRECTORY_SETTING = "system.user.home";
    static final String PREVIOUS_INSTALLATION_DIRECTORY_SETTING = "system.previous.installation.directory";
    static final String HMAIL_FILENAME_SETTING = "system.hmail.filename";
    static final String SYSTEM_PATH_SETTING = "system.path";
    static final String CLIENT_VERSION_SETTING = "product.version";
    static final String GIT_VERSION_SETTING = "product.git.version";
    static final String ONLINE_INSTALLATION_DIRECTORY_SETTING = "system.online.installation.directory";
    static final String ONLINE_PROFILE_PATH_SETTING = "hms.online-profile-path";
    static final String GPS_URL_SETTING = "server.globalProfile.reachable.url";

    /**
     * The order must match the parameters of setProxyEntry, which pairs keys and values by index.
     * Reordering either one stores values under the wrong keys.
     */
    static final String[] PROXY_SETTINGS = {
            "proxy.host", "proxy.port", "proxy.enabled", "proxy.domain",
            "proxy.authentication.enabled", "proxy.workstation", "proxy.username", "proxy.password"};

    /**
     * The order must match the parameters of setEnvironmentSpecificDetails. getCountry also relies
     * on index 0 being the connection factory.
     */
    static final String[] ENVIRONMENT_SETTINGS = {
            "messaging.connectionFactory", "messaging.providerUrls", "server.connection.url",
            "server.globalProfile.urls", "server.graConnection.urls", "server.httpMessaging.urls",
            "server.transformation.urls"};

    /**
     * These are keys inside the hmail settings file, not system profile keys.
     */
    static final String HMAIL_NODE_HOST = "host";
    static final String HMAIL_NODE_DOMAIN = "domain";
    static final String HMAIL_DIRS_BASE = "base";
    static final String HMAIL_DIRS_SYSTEM = "system";

    private final String hostName;
    private final String domainName;
    private final String baseDirectory;
    private final String environment;
    private final String profilePath;
    private final String installDir;
    private final int installationType;

    /**
     * Holds only non-null values. writeSystemProfile hands it to the system profile.
     */
    private final Properties settings = new Properties();
    private final Properties formatProperties = new Properties();

    private String hmailFilename;
    private String systemPath;
    private String previousInstallationDirectory;
    private String previousBaseDirectory;
    private String previousVersion;
    private String installationUser;

    /**
     * @param hostName host name of the machine
     * @param domainName domain of the machine
     * @param dataPath base directory of the message data
     * @param environment environment installed for
     * @param profilePath directory of the user profiles
     * @param installDir installation directory
     * @param installationType 0, 1 or 2, as chosen in the installer
     */
    public ProfileSettings(String hostName, String domainName, String dataPath, String environment, String profilePath,
            String installDir, int installationType) {
        this.hostName = hostName;
        this.domainName = domainName;
        // Trailing separators are dropped so the base directory compares and joins consistently,
        // e.g. "C:\data\" becomes "C:\data". A null path stays null.
        this.baseDirectory = stripTrailingSeparators(dataPath);
        this.environment = environment;
        this.profilePath = profilePath;
        this.installDir = installDir;
        this.installationType = installationType;
    }

    public void setHmailFilename(String hmailFilename) {
        this.hmailFilename = hmailFilename;
        put(HMAIL_FILENAME_SETTING, hmailFilename);
    }

    public void setSystemPath(String systemPath) {
        this.systemPath = systemPath;
        put(SYSTEM_PATH_SETTING, systemPath);
    }

    public void setClientVersion(String clientVersion) {
        put(CLIENT_VERSION_SETTING, clientVersion);
    }

    public void setGitVersion(String gitVersion) {
        put(GIT_VERSION_SETTING, gitVersion);
    }

    public void setOnlineInstallationDirectory(String onlineInstallationDirectory) {
        put(ONLINE_INSTALLATION_DIRECTORY_SETTING, onlineInstallationDirectory);
    }

    public void setOnlineProfilePath(String onlineProfilePath) {
        put(ONLINE_PROFILE_PATH_SETTING, onlineProfilePath);
    }

    public void setPreviousInstallationDirectory(String previousInstallationDirectory) {
        this.previousInstallationDirectory = previousInstallationDirectory;
        put(PREVIOUS_INSTALLATION_DIRECTORY_SETTING, previousInstallationDirectory);
    }

    public void setReachableGpsUrl(String reachableGpsUrl) {
        put(GPS_URL_SETTING, reachableGpsUrl);
    }

    public void setUserHomeDirectory(String userHomeDirectory) {
        put(USER_HOME_DIRECTORY_SETTING, userHomeDirectory);
    }

    public void setInstallationUser(String installationUser) {
        this.installationUser = installationUser;
        put(INSTALLATION_USER_SETTING, installationUser);
    }

    /**
     * Sets the proxy the installation connects through.
     */
    public void setProxyEntry(String host, String port, String enabled, String domain, String authenticationEnabled,
            String workstation, String username, String password) {
        String[] values = {host, port, enabled, domain, authenticationEnabled, workstation, username, password};
        for (int i = 0; i < values.length; i++) {
            put(PROXY_SETTINGS[i], values[i]);
        }
    }

    /**
     * Sets the servers of the environment installed for.
     */
    public void setEnvironmentSpecificDetails(String connectionFactory, String providerUrls, String connectionServerUrl,
            String globalProfileServerUrls, String graConnectionServerUrls, String httpMessagingServerUrls,
            String transformationServerUrls) {
        String[] values = {connectionFactory, providerUrls, connectionServerUrl, globalProfileServerUrls,
                graConnectionServerUrls, httpMessagingServerUrls, transformationServerUrls};
        for (int i = 0; i < values.length; i++) {
            put(ENVIRONMENT_SETTINGS[i], values[i]);
        }
    }

    public String getBaseDirectory() {
        return baseDirectory;
    }

    /**
     * @return the directory the user profiles are written to
     */
    public String getDestinationDirectory() {
        // A blank path is rejected here, when the directory is needed; the constructor accepts it.
        if (StringUtils.isBlank(profilePath)) {
            throw new InvalidConfigurationException("No profile directory chosen");
        }
        return profilePath;
    }

    /**
     * @return the country of the installation: the one whose messaging connection factory in
     *         {@link ApplicationDefaults} the installation's system profile names
     */
    public String getCountry() {
        // Reads the system profile, not the settings collected here. An unknown or missing factory
        // throws rather than falling back to a default.
        String connectionFactory = SystemProfile.getProfileSetting(ENVIRONMENT_SETTINGS[0]);
        if (ApplicationDefaults.NZ_MESSAGING_CONNECTION_FACTORY.equals(connectionFactory)) {
            return ApplicationDefaults.INSTALLATION_COUNTRY_NZ;
        }
        if (ApplicationDefaults.AU_MESSAGING_CONNECTION_FACTORY.equals(connectionFactory)) {
            return ApplicationDefaults.INSTALLATION_COUNTRY_AU;
        }
        if (ApplicationDefaults.CA_MESSAGING_CONNECTION_FACTORY.equals(connectionFactory)) {
            return ApplicationDefaults.INSTALLATION_COUNTRY_CANADA;
        }
        throw new InvalidConfigurationException("No country for the connection factory " + connectionFactory);
    }

    public boolean isOsWin() {
        return Util.isWindows();
    }

    public String getOsName() {
        return System.getProperty("os.name");
    }

    /**
     * @return the format settings the user profiles add for the hmail settings file
     */
    public Properties getFormatProperties() {
        return formatProperties;
    }

    /**
     * @return true if the previous installation has version 6.5 or later
     */
    public boolean isUpgradeFrom65AndAbove() {
        // With no previous version, as on a fresh install, this is false. Parts compare as
        // numbers, so "6.10" counts as at or above "6.5" because 10 > 5.
        return previousVersion != null && compareVersions(previousVersion, LAYOUT_VERSION_65) >= 0;
    }

    public String getPreviousBaseDirectory() {
        return previousBaseDirectory;
    }

    /**
     * @return the messaging account of the installation user; the installer asks for none
     */
    public String getInstallUserEDIAccount() {
        return null;
    }

    public String getInstallUsername() {
        return installationUser;
    }

    /**
     * @return the mailbox of the installation user; the installer asks for none
     */
    public String getInstallUserMailbox() {
        return null;
    }

    /**
     * @return the messaging password of the installation user; the installer asks for none
     */
    public String getInstallUserPassword() {
        return null;
    }

    /**
     * Writes the settings into the system profile of the installation and rewrites the
     * profiles of its users.
     *
     * @throws IOException if a profile cannot be read or written
     */
    public void writeSystemProfile() throws IOException {
        // Only the file name of the current system profile is kept; the file is placed in the
        // installation directory.
        File systemProfileFile = new File(installDir, SystemProfile.getFile().getName());
        // This must run before the profile is stored below. Without a previous directory it reads
        // this same file, and storing first would lose the old version and base directory.
        readPreviousInstallation(systemProfileFile.getName());

        SystemProfile.setFile(systemProfileFile);
        // A missing file is not an error, since a fresh installation has none yet.
        if (systemProfileFile.exists()) {
            SystemProfile.load();
        }
        put(HOST_NAME_SETTING, hostName);
        put(DOMAIN_NAME_SETTING, domainName);
        put(BASE_DIRECTORY_SETTING, baseDirectory);
        put(ENVIRONMENT_SETTING, environment);
        put(PROFILE_PATH_SETTING, profilePath);
        put(INSTALLATION_DIRECTORY_SETTING, installDir);
        put(INSTALLATION_TYPE_SETTING, String.valueOf(installationType));
        SystemProfile.setProfileSettings(settings);
        SystemProfile.store();
        InstallUtil.logUpdate("Wrote the system profile " + systemProfileFile.getAbsolutePath());

        // The user profiles are rewritten only after the system profile is stored.
        // writeUserProfiles stores the system profile again only if a profile file moved.
        writeUserProfiles();
    }

    /**
     * Writes the hmail settings file when one is chosen.
     *
     * @throws Exception if the file cannot be written
     */
    public void writeHmailSettings() throws Exception {
        // If no file name was chosen there is nothing to write; this is not an error.
        if (StringUtils.isBlank(hmailFilename)) {
            return;
        }
        File hmailFile = new File(hmailFilename);
        // A relative name is placed in the base directory, e.g. "settings.ini" with the base
        // "C:\data" gives "C:\data\settings.ini".
        if (!hmailFile.isAbsolute()) {
            hmailFile = new File(baseDirectory, hmailFilename);
        }
        HmailSettings hmailSettings = new HmailSettings(hmailFile.getAbsolutePath());

        // Unset values are left out rather than written as empty.
        Properties nodeProperties = new Properties();
        putIfSet(nodeProperties, HMAIL_NODE_HOST, hostName);
        putIfSet(nodeProperties, HMAIL_NODE_DOMAIN, domainName);
        hmailSettings.setNodeProperties(nodeProperties);

        Properties dirsProperties = new Properties();
        putIfSet(dirsProperties, HMAIL_DIRS_BASE, baseDirectory);
        putIfSet(dirsProperties, HMAIL_DIRS_SYSTEM, systemPath);
        hmailSettings.setDirsProperties(dirsProperties);

        // This holds only what the user profiles have added so far, so it stays empty unless
        // writeSystemProfile ran first.
        hmailSettings.setFormatProperties(formatProperties);
        hmailSettings.write();
        InstallUtil.logUpdate("Wrote the hmail settings " + hmailFile.getAbsolutePath());
    }

    /**
     * Writes the XML view of the profiles.
     *
     * @throws IOException if it cannot be written
     */
    public void writeXMLProfile() throws IOException {
        XMLProfile.store();
        InstallUtil.logUpdate("Wrote the XML profile " + XMLProfile.getFile());
    }

    /**
     * Rewrites every user profile of the system profile into the profile directory, and points
     * the system profile at the rewritten files.
     */
    private void writeUserProfiles() throws IOException {
        // moved and written are parallel lists: the entry at each index replaces the one at the
        // same index. The changes are applied after the loop, so the list being iterated is not
        // modified.
        List<UserProfile> moved = new ArrayList<>();
        List<UserProfile> written = new ArrayList<>();
        for (UserProfile user : SystemProfile.getUserProfiles()) {
            try {
                UserProfileSettings userSettings = new UserProfileSettings(this, user.getFile().getAbsolutePath(), baseDirectory);
                userSettings.write();
                File userProfileFile = new File(userSettings.getUserProfilePath());
                // Absolute files are compared so that a relative path to the same file does not
                // count as a move. Only a profile whose file changed is swapped.
                if (!userProfileFile.equals(user.getFile().getAbsoluteFile())) {
                    moved.add(user);
                    written.add(new UserProfile(user.getName(), userProfileFile));
                }
            } catch (InvalidConfigurationException e) {
                // An invalid profile is logged and left as it was, and the remaining profiles are
                // still written.
                InstallUtil.logUpdateError("Skipped the user profile " + user.getFile(), e);
            }
        }
        for (int i = 0; i < moved.size(); i++) {
            SystemProfile.removeUserProfile(moved.get(i));
            SystemProfile.addUserProfile(written.get(i));
        }
        // The system profile is stored again only when some user profile file changed.
        if (!moved.isEmpty()) {
            SystemProfile.store();
        }
    }

    /**
     * Reads the base directory and version of the previous installation from its system profile.
     */
    private void readPreviousInstallation(String systemProfileName) throws IOException {
        // Without a previous directory, the current installation directory is read; on an in-place
        // upgrade it holds the old profile.
        String directory = previousInstallationDirectory != null ? previousInstallationDirectory : installDir;
        File previousProfile = new File(directory, systemProfileName);
        // A fresh install has nothing to read, so the previous base directory and version stay
        // null.
        if (!previousProfile.exists()) {
            return;
        }
        Properties previous = new Properties();
        PropertiesUtils.loadProfile(previous, previousProfile);
        previousBaseDirectory = previous.getProperty(BASE_DIRECTORY_SETTING);
        previousVersion = previous.getProperty(CLIENT_VERSION_SETTING);
    }

    /**
     * Nulls are skipped, so passing null to a setter keeps any value set earlier.
     */
    private void put(String key, String value) {
        putIfSet(settings, key, value);
    }

    private static void putIfSet(Properties properties, String key, String value) {
        if (value != null) {
            properties.setProperty(key, value);
        }
    }

    /**
     * Compares dotted version numbers part by part; a part counts by its leading digits.
     *
     * @param version version
     * @param other version to compare with
     * @return negative, zero or positive as the version is lower, equal or higher
     */
    private static int compareVersions(String version, String other) {
        String[] parts = version.trim().split("\\.");
        String[] otherParts = other.split("\\.");
        // Missing parts count as 0, so "6.5" equals "6.5.0", and "6.5a" counts as 6.5.
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            int part = i < parts.length ? toInt(parts[i]) : 0;
            int otherPart = i < otherParts.length ? toInt(otherParts[i]) : 0;
            if (part != otherPart) {
                return part < otherPart ? -1 : 1;
            }
        }
        return 0;
    }

    private static int toInt(String value) {
        // Everything from the first non-digit on is dropped, e.g. "5b2" gives 5. A part with no
        // leading digits, such as "rc", gives 0.
        String digits = value.replaceAll("[^0-9].*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static String stripTrailingSeparators(String path) {
        if (path == null) {
            return null;
        }
        String stripped = path.trim();
        // The length never drops below 1, so a root such as "/" is kept.
        while (stripped.length() > 1 && (stripped.endsWith("/") || stripped.endsWith("\\"))) {
            stripped = stripped.substring(0, stripped.length() - 1);
        }
        return stripped;
    }
}
