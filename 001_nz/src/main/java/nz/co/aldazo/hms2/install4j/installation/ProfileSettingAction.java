/*
 * An install4j install action that collects installer and build variables into a ProfileSettings
 * object, writes the profile files from it, then rewrites a config file in the installation
 * directory with an environment value. Control runs from install into applyProfileSettings, which
 * builds the settings in createProfileSettings and fills them in applySettings. It then writes the
 * system profile, the Hmail settings and the XML profile, in that order, and ends with
 * updateConfigFile. Any exception that escapes this chain stops the remaining steps and is
 * reported to the user, and install returns false. The class keeps no per-run state; every value
 * is read again from the InstallerContext.
 */
package nz.co.aldazo.hms2.install4j.installation;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;

import java.io.File;
import java.io.IOException;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;
import nz.co.aldazo.hms2.install4j.handlers.MacUserDetailsHelper;
import nz.co.aldazo.hms2.install4j.handlers.SystemProfileHandler;
import nz.co.aldazo.hms2.install4j.settings.ProfileSettings;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileSettingAction extends AbstractInstallAction {
    private static final Logger logger = LoggerFactory.getLogger(ProfileSettingAction.class);

    private static final String CONNECTION_SERVER_URL_PLACEHOLDER;
    private static final String PREVIOUS_SYSTEM_PROFILE;
    /**
     * Lookup table used by index for installer variable names, log text and the values that
     * environment and installation-type inputs are matched against. An index always refers to the
     * same entry, so moving an entry changes behaviour wherever that index is used.
     */
    private static final String[] STRINGS;

    static {
        // Unpacks the encoded string table: length-prefixed segments, each XOR-decoded with a 7-value key
        String[] decoded = new String[88];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        int segmentLength = 8;
        int position = -1;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 41;
                        break;
                    case 1:
                        key = 122;
                        break;
                    case 2:
                        key = 107;
                        break;
                    case 3:
                        key = 52;
                        break;
                    case 4:
                        key = 13;
                        break;
                    case 5:
                        key = 36;
                        break;
                    default:
                        key = 75;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += segmentLength) < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            packed = "";
            packedLength = "".length();
            segmentLength = 10;
            position = -1;
        }
        STRINGS = decoded;
        CONNECTION_SERVER_URL_PLACEHOLDER = STRINGS[56];
        PREVIOUS_SYSTEM_PROFILE = STRINGS[54];
    }

    @Override
    public boolean install(InstallerContext context) {
        InstallUtil.logUpdate(STRINGS[68] + getClass().getName());
        ProgressInterface progressInterface = context.getProgressInterface();
        try {
            applyProfileSettings(context);
        } catch (Exception e) {
            logger.error(STRINGS[39], e);
            reportInstallError(context, progressInterface, e);
            InstallUtil.logUpdate(STRINGS[86] + getClass().getName());
            return false;
        }
        InstallUtil.logUpdate(STRINGS[5] + getClass().getName());
        return true;
    }

    private void applyProfileSettings(InstallerContext context) throws Exception {
        logger.info(STRINGS[71]);
        // The settings object must be built and fully populated before any write call, because
        // each write works from its current fields.
        ProfileSettings profileSettings = createProfileSettings(context);
        logger.info(STRINGS[22]);
        applySettings(context, profileSettings);
        try {
            InstallUtil.moveLogFilesIfNecessary(profileSettings.getBaseDirectory());
        } catch (Exception e) {
            // continue even if the log files cannot be moved
        }
        logger.info(STRINGS[63]);
        // The three writes run in sequence with no catch of their own, so a failure in one skips
        // the later writes and the config update, and propagates to install.
        profileSettings.writeSystemProfile();
        logger.info(STRINGS[7]);
        profileSettings.writeHmailSettings();
        logger.info(STRINGS[55]);
        profileSettings.writeXMLProfile();
        logger.info(STRINGS[64]);
        // The environment is resolved again from the context here rather than reused from
        // createProfileSettings, and it gives the same normalized result.
        updateConfigFile(getEnvironmentName(context));
        logger.info(STRINGS[58]);
    }

    /**
     * Reads the installation directory back through SystemProfile rather than from the context. It
     * loads the config file as a string, substitutes the environment value and writes the whole
     * file back.
     */
    private void updateConfigFile(String environment) throws IOException {
        String envValue = resolveEnvironmentValue(environment);
        String installDir = SystemProfile.getProfileSetting(STRINGS[9]);
        String configFilePath = FilenameUtils.concat(installDir, STRINGS[48]);
        File configFile = new File(configFilePath);
        String configAsString = FileUtils.readString(configFile);
        String environmentRegex = STRINGS[41];
        // String.replace treats its argument as literal text, not a regular expression, and
        // replaces every occurrence. When resolveEnvironmentValue finds no match it returns an
        // empty string, so the placeholder is simply removed.
        configAsString = configAsString.replace(environmentRegex, envValue);
        // getBytes uses the platform default charset, so the file is re-encoded in that charset.
        FileUtils.write(configAsString.getBytes(), configFile);
        logInfo(STRINGS[38] + configFilePath + STRINGS[19] + envValue);
    }

    /**
     * The installation mode from InstallUtil takes precedence. UAT_AU, UAT_NZ and DEV each give a
     * fixed value whatever the environment name. Only for other modes is the name compared
     * case-insensitively, and if nothing matches the result is "". In that default branch
     * environment must be non-null, or equalsIgnoreCase throws.
     */
    private String resolveEnvironmentValue(String environment) {
        String val = "";
        InstallUtil.InstallationMode installMode = InstallUtil.getInstallationMode();
        switch (installMode) {
            case UAT_AU:
                val = STRINGS[73];
                break;
            case UAT_NZ:
                val = STRINGS[43];
                break;
            case DEV:
                val = STRINGS[82];
                break;
            default:
                if (environment.equalsIgnoreCase(STRINGS[10])) {
                    val = STRINGS[69];
                } else if (environment.equalsIgnoreCase(STRINGS[65])) {
                    val = STRINGS[1];
                } else if (environment.equalsIgnoreCase(STRINGS[77])) {
                    val = STRINGS[59];
                }
        }
        return val;
    }

    /**
     * Each helper copies its own group of installer variables into profileSettings. A helper that
     * finds a blank or missing value leaves that setting untouched instead of failing the whole
     * step.
     */
    private void applySettings(InstallerContext context, ProfileSettings profileSettings) {
        InstallUtil.logUpdate(STRINGS[26]);

        applyProxyEntry(context, profileSettings);
        applyHmailFilename(context, profileSettings);
        applySystemPath(context, profileSettings);
        applyClientVersion(context, profileSettings);
        applyGitVersion(context, profileSettings);
        applyOnlineInstallationDirectory(context, profileSettings);
        applyOnlineProfilePath(context, profileSettings);
        applyPreviousInstallationDirectory(context, profileSettings);
        applyGpsUrl(context, profileSettings);

        setUserDetails(context, profileSettings);
        applyEnvironmentDetails(context, profileSettings);
    }

    private void setUserDetails(InstallerContext context, ProfileSettings profileSettings) {
        // This first value is used only in the log line below; it is overwritten before anything
        // is stored.
        String installationUser = (String) context.getVariable(STRINGS[74]);
        InstallUtil.logUpdate(STRINGS[21]+installationUser);

        // On a silent-mode upgrade the method returns before setting the home directory or user,
        // so profileSettings keeps whatever those fields already held.
        if (InstallUtil.isSilentModeUpgrade(context)) {
            InstallUtil.logUpdate(STRINGS[24]);
            return;
        }

        String usersHomeDirectory = null;
        // On macOS the user and home directory come from MacUserDetailsHelper, built on a
        // SystemProfileHandler for the uid variable. Only an IOException falls back to context
        // variables, and any other exception propagates.
        if(Util.isMacOS()) {
            try {
                String uid = (String) context.getVariable(STRINGS[27]);
                SystemProfileHandler systemProfileHandler = new SystemProfileHandler(uid, STRINGS[60]);
                MacUserDetailsHelper helper = new MacUserDetailsHelper(systemProfileHandler);
                installationUser = helper.getInstallationUser();
                usersHomeDirectory = helper.getUsersHomeDirectory(installationUser);
            } catch (IOException e) {
                InstallUtil.logUpdate(STRINGS[2]);
                usersHomeDirectory = (String) context.getVariable(STRINGS[49]);
                // The fallback user comes from a different installer variable than the one used on
                // other platforms below.
                installationUser = (String) context.getVariable(STRINGS[28]);
            }
        } else {
            usersHomeDirectory = (String) context.getVariable(STRINGS[49]);
            installationUser = (String) context.getVariable(STRINGS[17]);
        }

        InstallUtil.logUpdate(STRINGS[57]+usersHomeDirectory);
        InstallUtil.logUpdate(STRINGS[42]+installationUser);

        profileSettings.setUserHomeDirectory(usersHomeDirectory);
        profileSettings.setInstallationUser(installationUser);
    }

    private void applyGpsUrl(InstallerContext context, ProfileSettings profileSettings) {
        String gpsUrl = (String) context.getVariable(STRINGS[46]);
        // Stored even when the variable is absent, unlike the blank-checked setters.
        profileSettings.setReachableGpsUrl(gpsUrl);
    }

    private void applyPreviousInstallationDirectory(InstallerContext context, ProfileSettings profileSettings) {
        File previousInstallationDirectory = (File) context.getVariable(STRINGS[85]);
        // The directory is recorded only if the variable is set and the directory still exists on
        // disk, and it is stored as an absolute path.
        if (previousInstallationDirectory != null && previousInstallationDirectory.exists()) {
            profileSettings.setPreviousInstallationDirectory(previousInstallationDirectory.getAbsolutePath());
        }
    }

    private void applyOnlineProfilePath(InstallerContext context, ProfileSettings profileSettings) {
        String onlineProfilePath = (String) context.getVariable(STRINGS[8]);
        // Null, empty and whitespace-only paths are skipped, leaving the setting at its existing
        // value.
        if (isNotBlank(onlineProfilePath)) {
            profileSettings.setOnlineProfilePath(onlineProfilePath);
        }
    }

    private void applyOnlineInstallationDirectory(InstallerContext context, ProfileSettings profileSettings) {
        String installationDir = (String) context.getVariable(STRINGS[78]);
        InstallUtil.logUpdate(STRINGS[23]+installationDir+"");
        // The raw value is logged before the blank check, so a missing variable shows up in the
        // log as "null".
        if (isNotBlank(installationDir)) {
            profileSettings.setOnlineInstallationDirectory(installationDir);
        }
    }

    private void applyClientVersion(InstallerContext context, ProfileSettings profileSettings) {
        // Compiler variables are fixed when the installer is built, so this records the build's
        // client version, not anything found on the target machine.
        String clientVersion = context.getCompilerVariable(STRINGS[47]);
        profileSettings.setClientVersion(clientVersion);
    }

    private void applyGitVersion(InstallerContext context, ProfileSettings profileSettings) {
        String val = context.getCompilerVariable(STRINGS[45]);
        profileSettings.setGitVersion(val);
    }

    private void applySystemPath(InstallerContext context, ProfileSettings profileSettings) {
        // Passed through with no blank check, so a missing variable sets null.
        profileSettings.setSystemPath((String) context.getVariable(STRINGS[33]));
    }

    private void applyHmailFilename(InstallerContext context, ProfileSettings profileSettings) {
        String hmailFilename = (String) context.getVariable(STRINGS[36]);
        if (isNotBlank(hmailFilename)) {
            profileSettings.setHmailFilename(hmailFilename);
        }
    }

    private void applyProxyEntry(InstallerContext context, ProfileSettings profileSettings) {
        // The arguments are positional and must stay in the order setProxyEntry expects. Only
        // host, domain and username are lower-cased; the other five are passed exactly as entered.
        profileSettings.setProxyEntry(
                getProxyHost(context),
                (String) context.getVariable(STRINGS[3]),
                (String) context.getVariable(STRINGS[32]),
                getProxyDomain(context),
                (String) context.getVariable(STRINGS[11]),
                (String) context.getVariable(STRINGS[44]),
                getProxyUsername(context),
                (String) context.getVariable(STRINGS[51])
        );
    }

    private void applyEnvironmentDetails(InstallerContext context, ProfileSettings profileSettings) {
        InstallUtil.logUpdate(STRINGS[81]);
        // All seven values are positional and passed unchecked, so missing variables arrive as
        // null.
        profileSettings.setEnvironmentSpecificDetails(
                (String) context.getVariable(STRINGS[76]),
                (String) context.getVariable(STRINGS[66]),
                (String) context.getVariable(STRINGS[34]),
                (String) context.getVariable(STRINGS[79]),
                (String) context.getVariable(STRINGS[16]),
                (String) context.getVariable(STRINGS[40]),
                (String) context.getVariable(STRINGS[15])
        );
    }

    private String getProxyUsername(InstallerContext context) {
        return toLowerCaseOrNull((String) context.getVariable(STRINGS[80]));
    }

    private String getProxyHost(InstallerContext context) {
        return toLowerCaseOrNull((String) context.getVariable(STRINGS[83]));
    }

    private String getProxyDomain(InstallerContext context) {
        return toLowerCaseOrNull((String) context.getVariable(STRINGS[13]));
    }

    /**
     * Gathers seven values and logs each as it is read. Note that the constructor takes
     * profilePath before installDir, which is the reverse of the order they are read here.
     */
    private ProfileSettings createProfileSettings(InstallerContext context) {
        logger.info(STRINGS[84]);
        String hostName = getHostName(context);
        logger.info(STRINGS[12] + hostName);
        String domainName = getDomainName(context);
        logger.info(STRINGS[30] + domainName);
        String dataPath = getDataPath(context);
        logger.info(STRINGS[62] + dataPath);
        String environmentName = getEnvironmentName(context);
        logger.info(STRINGS[25] + environmentName);
        String installDir = getInstallationDirectoryPath(context);
        logger.info(STRINGS[37] + installDir);
        String profilePath = getProfileDirectory(context);
        logger.info(STRINGS[72] + profilePath);
        int type = getInstallationType(context);
        logger.info(STRINGS[4] + type);
        return new ProfileSettings(hostName, domainName, dataPath, environmentName, profilePath, installDir, type);
    }

    private String getProfileDirectory(InstallerContext context) {
        return (String) context.getVariable(STRINGS[6]);
    }

    private String getInstallationDirectoryPath(InstallerContext context) {
        // Unlike the other values, this comes from the context's installation directory rather
        // than a named variable, and it is made absolute.
        return context.getInstallationDirectory().getAbsolutePath();
    }

    private String getHostName(InstallerContext context) {
        return (String) context.getVariable(STRINGS[0]);
    }

    private String getDomainName(InstallerContext context) {
        return (String) context.getVariable(STRINGS[75]);
    }

    private String getDataPath(InstallerContext context) {
        return (String) context.getVariable(STRINGS[67]);
    }

    /**
     * Maps several accepted spellings onto one canonical name per environment, checking local,
     * then dev, then UAT. For example, a value equal to STRINGS[61] in any case becomes
     * STRINGS[65]. Unmatched names are returned unchanged. A null variable throws inside
     * isLocalEnvironment.
     */
    private String getEnvironmentName(InstallerContext context) {
        String environment = (String) context.getVariable(STRINGS[53]);
        if(isLocalEnvironment(environment)) {
            environment = STRINGS[18];
        } else if(isDevEnvironment(environment)) {
            environment = STRINGS[65];
        } else if(isUatEnvironment(environment)) {
            environment = STRINGS[35];
        }
        return environment;
    }

    private int getInstallationType(InstallerContext context) {
        String installationType = (String) context.getVariable(STRINGS[87]);

        // Defaults to 2, so a null or unrecognised value yields 2. STRINGS[52] yields 0 and
        // STRINGS[70] yields 1, both compared case-insensitively.
        int type = 2;
        if(installationType != null && installationType.equalsIgnoreCase(STRINGS[52])) {
            type = 0;
        } else if(installationType != null && installationType.equalsIgnoreCase(STRINGS[70])) {
            type = 1;
        }

        return type;
    }


    /**
     * Like the two checks below, this accepts two spellings, compared case-insensitively, and
     * needs a non-null argument.
     */
    private boolean isUatEnvironment(String environment) {
        return environment.equalsIgnoreCase(STRINGS[14]) || environment.equalsIgnoreCase(STRINGS[77]);
    }

    private boolean isDevEnvironment(String environment) {
        return environment.equalsIgnoreCase(STRINGS[61]) || environment.equalsIgnoreCase(STRINGS[20]);
    }

    private boolean isLocalEnvironment(String environment) {
        return environment.equalsIgnoreCase(STRINGS[50]) || environment.equalsIgnoreCase(STRINGS[10]);
    }

    private String toLowerCaseOrNull(String value) {
        // Lets the proxy getters lower-case optional values without a separate null check.
        if (value == null) {
            return null;
        }
        return value.toLowerCase();
    }

    private boolean isNotBlank(String string) {
        // Whitespace-only text counts as blank because it is trimmed before the emptiness test.
        return string != null && !string.trim().isEmpty();
    }

    /**
     * Builds a three-part message: a fixed heading, the exception message and its full stack
     * trace. Upgrades use displayErrorMessage, which also gets the progress interface and the
     * exception; fresh installs use displayError. Both receive the unattended flag.
     */
    private void reportInstallError(InstallerContext context, ProgressInterface progressInterface, Exception e) {
        e.printStackTrace();
        try {
            String stackTrace = ExceptionUtils.getStackTrace(e);
            String[] message = new String[]{STRINGS[29], e.getMessage(), stackTrace};
            if (InstallUtil.isInstallationUpgrade(context)) {
                InstallUtil.displayErrorMessage(progressInterface, InstallUtil.isUnattended(context), message, e);
            } else {
                InstallUtil.displayError(InstallUtil.isUnattended(context), message);
            }
        } catch (Exception nested) {
            String nestedStackTrace = ExceptionUtils.getStackTrace(nested);
            String error = nested.getMessage() + "\n" + nestedStackTrace;
            InstallUtil.logUpdateError(STRINGS[31] + error);
            nested.printStackTrace();
        }
    }

    private void logInfo(String message) {
        // Sends the message to install4j's own log with this action as the source, separate from
        // the SLF4J logger used elsewhere in this class.
        Util.logInfo(this, message);
    }
}
