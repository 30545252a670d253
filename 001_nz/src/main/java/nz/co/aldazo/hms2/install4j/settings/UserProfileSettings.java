/*
 * Produces a per-user profile properties file for an installation. Each constructor copies shared
 * installer settings from a ProfileSettings, takes the mailbox and credentials from a profile file
 * or from its arguments, derives the EDI account from the mailbox and fixes the output file path
 * inside the destination directory. write() merges the loaded properties over a properties file
 * found in the destination directory and adds fixed and per-country entries. It creates the
 * directory tree under the base directory, then runs the configure* chain, which registers
 * per-task entries through addMailboxSettings. Finally it stores the result under two names and
 * deletes old files belonging to the user. On Windows the registration helpers also fill the
 * shared format property sets taken from ProfileSettings, so a constructor must run before
 * write().
 */
package nz.co.aldazo.hms2.install4j.settings;

import com.install4j.api.Util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.exception.InvalidConfigurationException;
import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;
import nz.co.aldazo.hms2.install4j.handlers.MoveMacHLINKFolder;
import nz.co.aldazo.hms2.processor.MdmApplicationTypeConverter;
import nz.co.aldazo.hms2.processor.SMDCDA2HL7MDMConverter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

public class UserProfileSettings {
    /**
     * Directory that receives the generated profile files; the existing properties file merged by
     * write() and the folder cleaned by deleteOldCSRData() are also looked up here.
     */
    private String destinationDirectory;

    /**
     * Username, mailbox and password end up as fixed entries in the written profile; password may
     * be null, and write() then leaves its entry out.
     */
    private String username;
    private String password;
    private String mailbox;
    private String ediAccount;

    /**
     * Root of every directory path that write() and the configure methods build; it starts as the
     * ProfileSettings value and a constructor may replace it.
     */
    private String baseDirectory;
    /**
     * Previous base directory from ProfileSettings, normalized when non-blank; it is passed to
     * UserBaseDirectoryResolver by the three-argument path constructor.
     */
    private String previousBaseDirectory;

    /**
     * Properties loaded from the source profile file; empty when the credentials constructor is
     * used, which affects every later read of this set.
     */
    private Properties properties;

    private String country;
    private boolean osWin;

    /**
     * Both fields are filled from getFormatProperties() in loadSettings; the Windows branches of
     * the registration helpers store root and directory entries into them, and the changes go into
     * whatever objects that getter returned.
     */
    private Properties formatProperties;
    private Properties formatPropertiesMirror;
    private String osName;
    /**
     * When true, write() skips its per-country default entry.
     */
    private boolean upgradeFrom65AndAbove;

    /**
     * File name and full path of the main output profile, set by updateProfilePath() at the end of
     * every constructor.
     */
    private String profileFileName;
    private File userProfileFile;
    /**
     * Maps each trimmed property value to the alias cut from its key, filled by write() while
     * merging; addMailboxSettings and configureSmdc check it to leave settings that the existing
     * profile already defines. It is never cleared, so repeated write() calls add to it.
     */
    private HashMap<String, String> aliasByValue = new HashMap<String, String>();

    /**
     * Normalized base directory read from the source file; only the three-argument path
     * constructor sets it, so it stays null otherwise.
     */
    private String resolvedBaseDirectory;

    /**
     * Table of string literals referenced by index throughout the class; slots 0 to 381 are filled
     * once in the static initializer.
     */
    private static final String[] STRINGS;

    static {
        // The second unpack call continues at the slot count returned by the first, so the two
        // blocks fill consecutive entries of one array.
        String[] table = new String[382];
        int count = unpack("", 18, table, 0);
        unpack("", 9, table, count);
        STRINGS = table;
    }

    // Reads a block of encoded strings; each string after the first is preceded by its length
    private static int unpack(String packed, int firstLength, String[] table, int count) {
        // position walks through the packed text while count is the next free slot in table; the
        // method returns the slot after the last string written, ready for the next block.
        int position = 0;
        int length = firstLength;
        while (true) {
            table[count++] = decode(packed.substring(position, position + length));
            position += length;
            // Stopping only when position reaches the end means the final string has to end
            // exactly at the end of the packed text.
            if (position >= packed.length()) {
                return count;
            }
            // The length prefix is a single char whose numeric value is the length, so one string
            // can be up to 65535 characters long.
            length = packed.charAt(position);
            position++;
        }
    }

    /**
     * Each character is XORed with one of seven masks chosen by its index modulo 7, so the pattern
     * repeats every seven characters; for example index 9 gives 9 % 7 = 2 and mask 63. Applying
     * the same masks again restores the input, and interning makes equal entries share one
     * instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 50;
                    break;
                case 1:
                    mask = 48;
                    break;
                case 2:
                    mask = 63;
                    break;
                case 3:
                    mask = 51;
                    break;
                case 4:
                    mask = 44;
                    break;
                case 5:
                    mask = 52;
                    break;
                default:
                    mask = 80;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Builds settings from an existing profile file: the file must exist and must define a
     * non-blank mailbox, otherwise IOException or InvalidConfigurationException is thrown before
     * any further field is set.
     */
    public UserProfileSettings(ProfileSettings boardSettings, String profilePath) throws IOException, InvalidConfigurationException {
        loadSettings(boardSettings);

        // Make sure we have the absolute path
        File propertiesFile = FileUtils.getFixedPath(profilePath).getAbsoluteFile();

        try {
            if (!propertiesFile.exists()) {
                InstallUtil.logUpdate(STRINGS[323] + profilePath + STRINGS[88]);
                throw new IOException(STRINGS[282] + propertiesFile.getAbsolutePath() + "");
            }
        } catch (IOException e) {
            throw e;
        }

        try {
            InstallUtil.logUpdate(STRINGS[148] + propertiesFile.getAbsolutePath() + "");
            // Loads into the empty properties set created by loadSettings, so later lookups see
            // only this file's entries.
            PropertiesUtils.loadProfile(properties, propertiesFile);

            // We are interested in the EDIAccount
            mailbox = properties.getProperty(STRINGS[79]);

            if (StringUtils.isBlank(mailbox)) {
                throw new InvalidConfigurationException(STRINGS[74] + propertiesFile.getAbsolutePath() + "");
            }
        } catch (IOException e) {
            throw e;
        }

        // ediAccount is derived from the mailbox in the file, before any install user replacement
        // below, and it determines the output file name.
        ediAccount = DotNetNaming.fromDotNetName(mailbox);

        // When the file belongs to the install user, the username, mailbox and password from
        // ProfileSettings replace the values from the file, including the mailbox just read.
        if (ediAccount.equals(boardSettings.getInstallUserEDIAccount())) {
            username = boardSettings.getInstallUsername();
            mailbox = boardSettings.getInstallUserMailbox();
            password = boardSettings.getInstallUserPassword();
        } else {
            username = properties.getProperty(STRINGS[0]);
            // The username falls back to the mailbox only when the key is absent; a key present
            // with an empty value keeps the empty string.
            if (username == null) {
                username = mailbox;
            }
            password = properties.getProperty(STRINGS[11]);
        }

        // The base directory is overridden only by a non-blank value in the file; otherwise the
        // ProfileSettings value from loadSettings stays in place.
        String basedirValue = properties.getProperty(STRINGS[319]);
        if (StringUtils.isNotBlank(basedirValue)) {
            baseDirectory = FileUtils.getFixedPath(basedirValue).getAbsolutePath();

            // Strip trailing separators
            while (baseDirectory.endsWith(File.separator)) {
                baseDirectory = baseDirectory.substring(0, baseDirectory.length() - 1);
            }
        }

        updateProfilePath();
    }

    /**
     * Like the profile-path constructor, but the caller's chosen base directory competes with the
     * one in the file and with the previous base directory.
     */
    public UserProfileSettings(ProfileSettings profileSettings, String propertiesPath, String chosenBaseDirectory) throws IOException, InvalidConfigurationException {
        loadSettings(profileSettings);

        // Make sure we have the absolute path
        File propertiesFile = FileUtils.getFixedPath(propertiesPath).getAbsoluteFile();

        try {
            if (!propertiesFile.exists()) {
                InstallUtil.logUpdate(STRINGS[153] + propertiesPath + STRINGS[145]);
                throw new IOException(STRINGS[139] + propertiesFile.getAbsolutePath() + "");
            }
        } catch (IOException e) {
            throw e;
        }

        try {
            InstallUtil.logUpdate(STRINGS[148] + propertiesFile.getAbsolutePath() + "");
            PropertiesUtils.loadProfile(properties, propertiesFile);

            // We are interested in the EDIAccount
            mailbox = properties.getProperty(STRINGS[79]);

            if (StringUtils.isBlank(mailbox)) {
                throw new InvalidConfigurationException(STRINGS[62] + propertiesFile.getAbsolutePath() + "");
            }
        } catch (IOException e) {
            throw e;
        }

        ediAccount = DotNetNaming.fromDotNetName(mailbox);

        if (ediAccount.equals(profileSettings.getInstallUserEDIAccount())) {
            username = profileSettings.getInstallUsername();
            mailbox = profileSettings.getInstallUserMailbox();
            password = profileSettings.getInstallUserPassword();
        } else {
            username = properties.getProperty(STRINGS[0]);
            if (username == null) {
                username = mailbox;
            }
            password = properties.getProperty(STRINGS[11]);
        }

        // The chosen directory replaces the ProfileSettings value; when the file has no base
        // directory it is used as given, without normalization.
        baseDirectory = chosenBaseDirectory;

        String basedirValue = properties.getProperty(STRINGS[319]);
        if (StringUtils.isNotBlank(basedirValue)) {
            resolvedBaseDirectory = normalizePath(basedirValue);

            // chosenBaseDirectory must be non-null on this path because normalizePath calls trim
            // on it.
            String normalizedChosenBaseDirectory = normalizePath(chosenBaseDirectory);

            // The resolver gets all three candidates in normalized form, so trailing separators
            // cannot make equal paths compare as different.
            UserBaseDirectoryResolver baseDirectoryResolver = new UserBaseDirectoryResolver(osWin);
            baseDirectory = baseDirectoryResolver.resolve(normalizedChosenBaseDirectory, resolvedBaseDirectory, previousBaseDirectory);
        }

        updateProfilePath();
    }


    /**
     * Builds settings without reading a file: properties stays empty, so write() merges nothing
     * from it and the work-directory numeric lookups fall back to their defaults. Mailbox and
     * username must be non-null, because write() stores them in a Properties object, which rejects
     * null values.
     */
    public UserProfileSettings(ProfileSettings profileSettings, String mailbox, String username, String password) {
        loadSettings(profileSettings);

        this.mailbox = mailbox;
        this.username = username;
        this.password = password;

        this.ediAccount = DotNetNaming.fromDotNetName(mailbox);

        updateProfilePath();
    }

    /**
     * Copies the installer-wide values every constructor needs and creates the fresh properties
     * set; it runs first so that later steps can rely on these fields.
     */
    private void loadSettings(ProfileSettings profileSettings) {
        try {
            destinationDirectory = profileSettings.getDestinationDirectory();
            country = profileSettings.getCountry();
            osWin    = profileSettings.isOsWin();

            formatProperties = profileSettings.getFormatProperties();
            formatPropertiesMirror = profileSettings.getFormatProperties();
            baseDirectory = profileSettings.getBaseDirectory();
            osName = profileSettings.getOsName();
            upgradeFrom65AndAbove = profileSettings.isUpgradeFrom65AndAbove();

            properties = new Properties();

            previousBaseDirectory = profileSettings.getPreviousBaseDirectory();
            // Normalizing here lets the resolver compare the previous directory with the other
            // candidates in the same form.
            if (StringUtils.isNotBlank(previousBaseDirectory)) {
                previousBaseDirectory = normalizePath(previousBaseDirectory);
            }
        } catch (InvalidConfigurationException e) {
            throw e;
        }
    }

    /**
     * Trims, resolves to an absolute path through FileUtils.getFixedPath and strips every trailing
     * separator; for example "/srv/hl//" loses both separators and becomes "/srv/hl". The local
     * variable hides the field, so the field is not changed.
     */
    private String normalizePath(String path) {
        path = path.trim();
        String baseDirectory = FileUtils.getFixedPath(path).getAbsolutePath();

        // Strip trailing separators
        while (baseDirectory.endsWith(File.separator)) {
            baseDirectory = baseDirectory.substring(0, baseDirectory.length() - 1);
        }

        return baseDirectory;
    }

    private void updateProfilePath() {
        // Runs last in each constructor because it needs both ediAccount and destinationDirectory
        // to be set.
        profileFileName = ediAccount + STRINGS[47];
        userProfileFile = FileUtils.getFixedPath(destinationDirectory, profileFileName);
    }

    /**
     * Returns the path of the main output file; deleteOldCSRData and the second stored copy use
     * other names.
     */
    public String getUserProfilePath() {
        return userProfileFile.getAbsolutePath();
    }
    public String getMailbox() {
        return mailbox;
    }
    public String getEdiAccount() {
        return ediAccount;
    }

    protected void write() throws IOException {
        // The starting point is a properties file with a fixed name in the destination directory;
        // the loaded profile entries and the generated entries are layered over it.
        File existingPropertiesFile = FileUtils.getFixedPath(destinationDirectory, STRINGS[232]);

        InstallUtil.logUpdate(STRINGS[207] + existingPropertiesFile.getAbsolutePath() + "");
        Properties tempUserProperties = new Properties();

        // A failed load is logged and not thrown, so write() carries on with whatever
        // tempUserProperties holds.
        try {
            PropertiesUtils.loadProfile(tempUserProperties, existingPropertiesFile);
        } catch (IOException e) {
            InstallUtil.logUpdate(STRINGS[91]);
        }

        InstallUtil.logUpdate(STRINGS[93] + existingPropertiesFile.getAbsolutePath());

        // Copies every entry of the loaded profile whose key and value are both non-blank,
        // trimmed, so values from the file override the base file.
        for (Map.Entry<Object, Object> pairs : properties.entrySet()) {
            String key = (String)pairs.getKey();
            String currentValue = (String)pairs.getValue();

            // We do not set a property unless it has a sensible value
            if (StringUtils.isBlank(key)) {
                continue;
            }
            if (StringUtils.isBlank(currentValue)) {
                continue;
            }

            key = key.trim();
            currentValue = currentValue.trim();

            if (key.startsWith(STRINGS[89]) && key.endsWith(STRINGS[38])) {
                // The fixed offsets 12 and 13 cut the alias from between the prefix and suffix
                // checked above, so they must match those strings' lengths; a 30-character key
                // yields characters 12 to 16. For duplicate values the entry seen last wins, and
                // Properties gives no defined iteration order.
                String alias = key.substring(12, key.length() - 13);
                aliasByValue.put(currentValue, alias);
            }

            // Keys with this prefix still feed aliasByValue but are not copied into the output.
            if (!key.startsWith(STRINGS[366])) {
                tempUserProperties.setProperty(key, currentValue);
            }
        }

        // These fixed entries are set after the merge, so they replace any copied value for the
        // same keys.
        tempUserProperties.setProperty(STRINGS[292], STRINGS[179]);
        tempUserProperties.setProperty(STRINGS[262], STRINGS[65]);
        tempUserProperties.setProperty(STRINGS[226], this.username);
        if (this.password != null) {
            tempUserProperties.setProperty(STRINGS[312], this.password);
        }
        tempUserProperties.setProperty(STRINGS[191], this.mailbox);
        tempUserProperties.setProperty(STRINGS[64], Boolean.FALSE.toString());
        tempUserProperties.setProperty(STRINGS[86], Boolean.FALSE.toString());
        tempUserProperties.setProperty(STRINGS[288], STRINGS[9]);

        // Two of the three country branches set the same key with different values, while the
        // first uses a different key; none applies to upgrades flagged in upgradeFrom65AndAbove.
        if (!upgradeFrom65AndAbove) {
            if (STRINGS[196].equals(country)) {
                tempUserProperties.setProperty(STRINGS[141], STRINGS[346]);
            }
            else if (STRINGS[380].equals(country)) {
                tempUserProperties.setProperty(STRINGS[364], STRINGS[310]);
            }
            else {
                tempUserProperties.setProperty(STRINGS[364], STRINGS[248]);
            }
        }

        tempUserProperties.getProperty(STRINGS[304]);

        InstallUtil.logUpdate(STRINGS[280] + tempUserProperties.getProperty(STRINGS[319]));
        InstallUtil.logUpdate(STRINGS[20] + baseDirectory);

        // The final base directory replaces any base directory value merged from the files; the
        // two logs above record the old and new values.
        tempUserProperties.setProperty(STRINGS[319], baseDirectory);

        File baseDirFile = FileUtils.getFixedPath(baseDirectory);

        if (!(baseDirFile.exists()) && baseDirFile.isDirectory()) {
            if (!(baseDirFile.mkdirs())) {
                throw new IOException(STRINGS[359] + baseDirFile.getAbsolutePath());
            }
        }

        // From here on each path is recorded in the output and its directory is created when
        // missing; a failing mkdirs throws IOException, which stops write() before anything is
        // stored and leaves directories created so far in place.
        String filename = baseDirectory + File.separator + STRINGS[259];
        tempUserProperties.setProperty(STRINGS[94], filename);

        File dataDir = FileUtils.getFixedPath(baseDirFile, STRINGS[53]);
        if (!(dataDir.exists())) {
            if (!(dataDir.mkdirs())) {
                throw new IOException(STRINGS[281] + dataDir.getAbsolutePath());
            }
        }
        filename = baseDirectory + File.separator + STRINGS[53] + File.separator + STRINGS[316];
        tempUserProperties.setProperty(STRINGS[172], filename);

        File dataSubDir = FileUtils.getFixedPath(dataDir, STRINGS[344]);
        if (!(dataSubDir.exists())) {
            if (!(dataSubDir.mkdirs())) {
                throw new IOException(STRINGS[298] + dataSubDir.getAbsolutePath());
            }
        }
        filename = baseDirectory + File.separator + STRINGS[320];
        tempUserProperties.setProperty(STRINGS[250], filename);

        File logDir = FileUtils.getFixedPath(baseDirFile, STRINGS[185]);
        if (!(logDir.exists())) {
            if (!(logDir.mkdirs())) {
                throw new IOException(STRINGS[143] + logDir.getAbsolutePath());
            }
        }
        filename = baseDirectory + File.separator + STRINGS[185] + File.separator + STRINGS[344];
        tempUserProperties.setProperty(STRINGS[132], filename);

        File logSubDir = FileUtils.getFixedPath(logDir, STRINGS[344]);
        if (!(logSubDir.exists())) {
            if(!(logSubDir.mkdirs())) {
                throw new IOException(STRINGS[268] + logSubDir.getAbsolutePath());
            }
        }

        filename = baseDirectory + File.separator + STRINGS[341];
        tempUserProperties.setProperty(STRINGS[192], filename);
        File tempDir = FileUtils.getFixedPath(baseDirFile, STRINGS[272]);
        if (!(tempDir.exists())) {
            if (!(tempDir.mkdirs())) {
                throw new IOException(STRINGS[202] + tempDir.getAbsolutePath());
            }
        }

        filename = baseDirectory + File.separator + STRINGS[272] + File.separator + STRINGS[344];
        tempUserProperties.setProperty(STRINGS[291], filename);
        File tempSubDir = FileUtils.getFixedPath(tempDir, STRINGS[344]);
        if (!(tempSubDir.exists())) {
            if (!(tempSubDir.mkdirs())) {
                throw new IOException(STRINGS[256] + tempSubDir.getAbsolutePath());
            }
        }

        filename = baseDirectory + File.separator + STRINGS[272] + File.separator + STRINGS[246];
        tempUserProperties.setProperty(STRINGS[322], filename);

        File tempOtherDir = FileUtils.getFixedPath(tempDir, STRINGS[2]);
        if (!(tempOtherDir.exists())) {
            if (!(tempOtherDir.mkdirs())) {
                throw new IOException(STRINGS[29] + tempOtherDir.getAbsolutePath());
            }
        }

        try {

            InstallUtil.logUpdate(STRINGS[278] + existingPropertiesFile.getAbsolutePath());
            InstallUtil.logUpdate(STRINGS[182] + baseDirectory);
            InstallUtil.logUpdate(STRINGS[166] + tempUserProperties.getProperty(STRINGS[319]));

            // Registration runs only after the base directories exist, and the helpers create
            // their own task directories below them.
            configureProperties(tempUserProperties);

            // Each default is added only when the checked key is still absent after the merge and
            // the configure chain.
            if (tempUserProperties.getProperty(STRINGS[236]) == null) {
                tempUserProperties.setProperty(STRINGS[154], STRINGS[309]);
            }

            if (tempUserProperties.getProperty(STRINGS[313]) == null) {
                tempUserProperties.setProperty(STRINGS[257], STRINGS[209]);
            }

            InstallUtil.logUpdate(STRINGS[155] + baseDirectory);
            InstallUtil.logUpdate(STRINGS[343] + tempUserProperties.getProperty(STRINGS[319]));
            InstallUtil.logUpdate(STRINGS[233] + tempUserProperties.getProperty(STRINGS[319]));

            // Passwords are left out of the logged copy
            Properties loggedProperties = (Properties) tempUserProperties.clone();
            loggedProperties.remove(STRINGS[312]);
            loggedProperties.remove(STRINGS[11]);
            InstallUtil.logUpdate(STRINGS[255] + loggedProperties.toString());

            InstallUtil.logUpdate(STRINGS[325] + userProfileFile.getAbsolutePath() + "");
            // The same properties are stored twice in the destination directory, under the main
            // profile name and under a second name made from it, with different flag arguments to
            // storeProfile.
            PropertiesUtils.storeProfile(tempUserProperties, userProfileFile, true, false, false);

            InstallUtil.logUpdate(STRINGS[12] + FileUtils.getFixedPath(destinationDirectory, profileFileName + STRINGS[334]).getAbsolutePath() + "");
            PropertiesUtils.storeProfile(tempUserProperties, FileUtils.getFixedPath(destinationDirectory, profileFileName + STRINGS[110]), false, false, false);

            // Old files are removed only after both stores succeed; an IOException from either
            // store skips this step.
            deleteOldCSRData();

        } catch (IOException e) {
            throw e;
        }

    }

    /**
     * Order matters because addMailboxSettings overwrites entries for an alias already registered:
     * environment pairs come first, then for two countries the additional and legacy sets, then
     * the standard mailbox for every country, and for one country the directory and work directory
     * sets last.
     */
    private void configureProperties(Properties tempUserProperties) throws IOException {
        configureEnvironment(tempUserProperties);

        if (STRINGS[287].equals(country) || STRINGS[156].equals(country)) {
            configureAdditional(tempUserProperties);
            configureLegacy(tempUserProperties);
            configureLegacyDirectories(tempUserProperties);
        }

        configureStandard(tempUserProperties);

        if (STRINGS[156].equals(country)) {
            configureDirectories(tempUserProperties);
            configureWorkDirectories(tempUserProperties);
        }
    }
    /**
     * Country 287 gets an extra mailbox before the default one; country 97 gets its own mailbox
     * and returns early, skipping both the default mailbox and the fallback entry at the end.
     */
    private void configureStandard(Properties tempUserProperties) throws IOException {
        InstallUtil.logUpdate(STRINGS[137]);

        if (STRINGS[287].equals(country)) {
            addStandardMailbox(tempUserProperties, STRINGS[222], true, STRINGS[26], STRINGS[26], STRINGS[81], new String[] {STRINGS[381]}, STRINGS[1]);
        }

        if (STRINGS[97].equals(country)) {
            addStandardMailbox(tempUserProperties, STRINGS[69], true, STRINGS[34], STRINGS[330], STRINGS[56], new String[] {STRINGS[225]}, STRINGS[1]);
            return;
        }

        addStandardMailbox(tempUserProperties, STRINGS[205], true, STRINGS[297], STRINGS[356], STRINGS[275], new String[] {STRINGS[295]}, STRINGS[1]);

        // The fallback entry is written only when this key is blank in the merged set.
        String dcElectronicOrderingServer = tempUserProperties.getProperty(STRINGS[175]);

        if (StringUtils.isNotBlank(dcElectronicOrderingServer)) {
            return;
        }

        tempUserProperties.setProperty(STRINGS[308], STRINGS[7]);
    }

    /**
     * Registers the legacy task variants; the country 287 block is added only for that country,
     * and several entries differ on Mac.
     */
    private void configureLegacy(Properties tempUserProperties) throws IOException {
        if (STRINGS[287].equals(country)) {
            addMailboxSettingsVariant(tempUserProperties, STRINGS[204], true, STRINGS[99], STRINGS[204], STRINGS[197], new String[] {STRINGS[135], STRINGS[25], STRINGS[213], STRINGS[217]}, STRINGS[1]);
            addMailboxSettingsVariant(tempUserProperties, STRINGS[345], true, STRINGS[368], STRINGS[368], STRINGS[54], new String[] {STRINGS[357], STRINGS[237]}, "");
            addMailboxSettingsVariant(tempUserProperties, STRINGS[273], true, STRINGS[265], STRINGS[265], STRINGS[45], new String[] {STRINGS[357]}, STRINGS[329]);
            addMailboxSettingsVariant(tempUserProperties, STRINGS[35], true, STRINGS[377], STRINGS[35], STRINGS[171], new String[] {STRINGS[108], STRINGS[133], STRINGS[121], STRINGS[90]}, STRINGS[1]);
            addMailboxSettingsVariant(tempUserProperties, STRINGS[8], true, STRINGS[125], STRINGS[13], STRINGS[235], new String[] {STRINGS[357]}, STRINGS[95]);
            addMailboxSettingsVariant(tempUserProperties, STRINGS[369], true, STRINGS[76], STRINGS[76], STRINGS[220], new String[] {STRINGS[71]}, STRINGS[1]);

            // SystemUtils.IS_OS_MAC reads the JVM's os.name property, unlike osWin, which comes
            // from ProfileSettings.
            if (SystemUtils.IS_OS_MAC) {
                addMailboxSettingsVariant(tempUserProperties, STRINGS[82], true, STRINGS[299], STRINGS[299], STRINGS[31], new String[] {STRINGS[77]}, STRINGS[1]);
            } else {
                addMailboxSettingsVariant(tempUserProperties, STRINGS[299], true, STRINGS[299], STRINGS[299], STRINGS[235], new String[] {STRINGS[357]}, STRINGS[303]);
            }

            addMailboxSettingsVariant(tempUserProperties, STRINGS[180], true, STRINGS[365], STRINGS[365], STRINGS[235], new String[] {STRINGS[357]}, STRINGS[181]);
            addMailboxSettingsVariant(tempUserProperties, STRINGS[302], true, STRINGS[105], STRINGS[105], STRINGS[235], new String[] {STRINGS[357]}, STRINGS[214]);
            addMailboxSettingsVariant(tempUserProperties, STRINGS[28], true, STRINGS[247], STRINGS[247], STRINGS[235], new String[] {STRINGS[357]}, STRINGS[270]);
            addMailboxSettingsVariant(tempUserProperties, STRINGS[165], true, STRINGS[165], STRINGS[165], STRINGS[3], new String[] {STRINGS[357]}, STRINGS[351]);
            addMailboxSettingsVariant(tempUserProperties, STRINGS[321], true, STRINGS[379], STRINGS[379], STRINGS[235], new String[] {STRINGS[357]}, STRINGS[361]);
        }

        addMailboxSettingsVariant(tempUserProperties, STRINGS[96], true, STRINGS[305], STRINGS[305], STRINGS[119], new String[] {STRINGS[357], STRINGS[188]}, "");

        if (SystemUtils.IS_OS_MAC) {
            addMailboxSettingsVariant(tempUserProperties, STRINGS[339], true, STRINGS[198], STRINGS[339], STRINGS[52], new String[] {STRINGS[177]}, STRINGS[1]);
        } else {
            addMailboxSettingsVariant(tempUserProperties, STRINGS[339], true, STRINGS[198], STRINGS[339], STRINGS[171], new String[] {STRINGS[276], STRINGS[140], STRINGS[51], STRINGS[68]}, STRINGS[1]);
        }

        addMailboxSettingsVariant(tempUserProperties, STRINGS[32], true, STRINGS[120], STRINGS[120], STRINGS[31], new String[] {STRINGS[206]}, STRINGS[1]);
        // The two directory values are written directly, without the aliasByValue check that
        // addMailboxSettings applies.
        setAliasProperties(tempUserProperties, STRINGS[120], STRINGS[98], STRINGS[17]);

        // On Mac the method ends here, so the final registration below happens only on other
        // systems.
        if (SystemUtils.IS_OS_MAC) {
            return;
        }

        if (STRINGS[287].equals(country)) {
            addMailboxSettingsVariant(tempUserProperties, STRINGS[144], true, STRINGS[144], STRINGS[242], STRINGS[171], new String[] {STRINGS[199], STRINGS[348], STRINGS[184], STRINGS[78]}, STRINGS[1]);
        } else {
            addMailboxSettingsVariant(tempUserProperties, STRINGS[144], true, STRINGS[144], STRINGS[242], STRINGS[171], new String[] {STRINGS[264], STRINGS[348], STRINGS[229], STRINGS[252]}, STRINGS[1]);
        }
    }

    /**
     * Country 287 gets eight named tasks and two fixed entries; other countries get named tasks, a
     * converter class entry, the SMDC settings, fixed entries and file size limits. Both branches
     * then add an entry that depends on the OS name and one common named task.
     */
    private void configureAdditional(Properties tempUserProperties) throws IOException {
        if (STRINGS[287].equals(country)) {
            addNamedSettings(tempUserProperties, STRINGS[370], STRINGS[35], STRINGS[142], null);
            addNamedSettings(tempUserProperties, STRINGS[57], STRINGS[14], STRINGS[284], new String[]{STRINGS[124]});
            addNamedSettings(tempUserProperties, STRINGS[160], STRINGS[186], STRINGS[52], new String[]{STRINGS[63]});
            addNamedSettings(tempUserProperties, STRINGS[4], STRINGS[6], STRINGS[52], new String[]{STRINGS[169]});
            addNamedSettings(tempUserProperties, STRINGS[352], STRINGS[378], STRINGS[52], new String[]{STRINGS[353]});
            addNamedSettings(tempUserProperties, STRINGS[60], STRINGS[251], STRINGS[52], new String[]{STRINGS[150]});
            addNamedSettings(tempUserProperties, STRINGS[324], STRINGS[5], STRINGS[52], new String[]{STRINGS[218]});
            addNamedSettings(tempUserProperties, STRINGS[24], STRINGS[15], STRINGS[52], new String[]{STRINGS[326]});

            tempUserProperties.setProperty(STRINGS[127], STRINGS[293]);
            tempUserProperties.setProperty(STRINGS[72], STRINGS[266]);
        } else {
            addNamedSettings(tempUserProperties, STRINGS[253], STRINGS[129], STRINGS[52], new String[]{STRINGS[274]});
            addNamedSettings(tempUserProperties, STRINGS[210], STRINGS[332], STRINGS[52], new String[]{STRINGS[212]});
            addNamedSettings(tempUserProperties, STRINGS[337], STRINGS[243], STRINGS[52], new String[]{STRINGS[176]});

            // When no key matches, findAliasFor returns an empty alias and the converter entry is
            // written under the bare prefix plus suffix.
            String aliasName = findAliasFor(tempUserProperties, STRINGS[59]);
            tempUserProperties.setProperty(STRINGS[286] + aliasName + STRINGS[44], MdmApplicationTypeConverter.class.getName());

            addNamedSettings(tempUserProperties, STRINGS[216], STRINGS[40], STRINGS[52], new String[]{STRINGS[267]});
            addNamedSettings(tempUserProperties, STRINGS[245], STRINGS[360], STRINGS[52], new String[]{STRINGS[161]});

            configureSmdc(tempUserProperties);

            tempUserProperties.setProperty(STRINGS[43], STRINGS[157]);
            tempUserProperties.setProperty(STRINGS[16], STRINGS[358]);

            addFileSizeLimits(tempUserProperties);
        }

        // osName comes from ProfileSettings and must be non-null here because it is lower-cased.
        if (this.osName.toLowerCase().indexOf(STRINGS[211]) != -1) {
            addNamedSettings(tempUserProperties, STRINGS[73], STRINGS[144], STRINGS[52], new String[]{STRINGS[48]});
        }
        else {
            addNamedSettings(tempUserProperties, STRINGS[144], STRINGS[144], STRINGS[52], null);
        }

        addNamedSettings(tempUserProperties, STRINGS[151], STRINGS[84], STRINGS[52], null);

    }

    /**
     * Package-private so the file size entries can be produced on their own; the work is left
     * entirely to RSDAUFileSizeLimitSettings.
     */
    void addFileSizeLimits(Properties tempUserProperties) {
        new RSDAUFileSizeLimitSettings()
                .add(tempUserProperties);
    }

    /**
     * Scans the properties for keys with the task prefix and this suffix and returns the part
     * between them for the first key whose value equals mainTask; for a key built as prefix,
     * "ABC", suffix, the result is "ABC". It returns an empty string when nothing matches, and
     * with several matches the winner depends on key iteration order.
     */
    private String findAliasFor(Properties properties, String mainTask) {
        String alias = "";
        for(Object keyObj : properties.keySet()) {
            String key = (String)keyObj;
            if (key.startsWith(STRINGS[286]) && key.endsWith(STRINGS[164])) {
                String currentValue = properties.getProperty(key);

                if (currentValue.equals(mainTask)) {
                    alias = key.substring(STRINGS[286].length(), key.length() - STRINGS[164].length());
                    break;
                }
            }
        }

        return alias;
    }

    private void configureSmdc(Properties tempUserProperties) throws IOException {
        tempUserProperties.setProperty(STRINGS[238], SMDCDA2HL7MDMConverter.class.getName());

        String aliasValue = STRINGS[162];
        String aliasKey = STRINGS[362];

        tempUserProperties.setProperty(STRINGS[75], STRINGS[59]);
        // When the existing profile already had this alias value or key, the flag takes the
        // earlier state read from the source file's properties, not from the merged set; otherwise
        // it defaults to the first flag value.
        if (aliasByValue.containsValue(aliasValue) || aliasByValue.containsKey(aliasKey)) {
            if (STRINGS[357].equals(this.properties.getProperty(STRINGS[30]))) {
                tempUserProperties.setProperty(STRINGS[269], STRINGS[357]);
            }
            else {
                tempUserProperties.setProperty(STRINGS[269], STRINGS[219]);
            }
        }
        else {
            tempUserProperties.setProperty(STRINGS[269], STRINGS[357]);
        }

        // This registration is skipped by addMailboxSettings if aliasByValue already holds the
        // alias, which this method's check above also looks for.
        addNamedSettings(tempUserProperties, STRINGS[362], STRINGS[362], STRINGS[52], new String[]{STRINGS[112]});
    }

    /**
     * Registers three fixed directory pairs and one for the account derived from the current
     * mailbox, which may be the install user's mailbox chosen in the constructor and not the one
     * ediAccount came from.
     */
    private void configureEnvironment(Properties tempUserProperties) throws IOException {
        addDirectoryPair(tempUserProperties, STRINGS[42], STRINGS[349]);
        addDirectoryPair(tempUserProperties, STRINGS[371], STRINGS[174]);
        addDirectoryPair(tempUserProperties, STRINGS[350], STRINGS[174]);

        String aliasName = DotNetNaming.fromDotNetName(mailbox);

        // The alias is the account in upper case and the working name in lower case; an account
        // "abc1" would give "ABC1" and "abc1".
        addDirectoryPair(tempUserProperties, aliasName.toUpperCase(), aliasName.toLowerCase());
    }

    /**
     * Registers one task under the key prefix plus alias: flags, four working directories (each
     * created when missing), program path, label and joined label list. An IOException from mkdirs
     * stops the registration with only part of the keys written.
     */
    private void addMailboxSettings(Properties tempUserProperties, String alias, boolean includeSubdirectory, boolean includeMailbox, String subdirectory, String mailboxChildDirectory, String noSubdirectory, String noMailboxChildDir, boolean registerProgRemPath, String remProgramPath, boolean registerProgLauLabel, String progLauLabel, String[] progRemLabels, String stype) throws IOException {
        // An alias already among the existing profile's aliases, or a program path that was a
        // value there, leaves the task as the profile defined it, and no keys or directories are
        // written.
        if (aliasByValue.containsValue(alias) || aliasByValue.containsKey(remProgramPath)) {
            // Already defined by the existing profile
            canUseBaseDirectory(resolvedBaseDirectory);
            return;
        }

        // True and false write different keys, so an entry from the other branch written by an
        // earlier call is not removed.
        if (includeSubdirectory) {
            tempUserProperties.setProperty(STRINGS[286] + alias + STRINGS[21], STRINGS[357]);
        }
        else {
            tempUserProperties.setProperty(STRINGS[286] + alias + STRINGS[100], STRINGS[219]);
        }

        if (includeMailbox) {
            tempUserProperties.setProperty(STRINGS[286] + alias + STRINGS[80], STRINGS[357]);
        }
        else {
            tempUserProperties.setProperty(STRINGS[286] + alias + STRINGS[331], STRINGS[219]);
        }

        InstallUtil.logUpdate(STRINGS[178] + alias + STRINGS[92] + subdirectory);
        tempUserProperties.setProperty(STRINGS[286] + alias + STRINGS[294], subdirectory);
        File workingDirectory = FileUtils.getFixedPath(subdirectory);
        if (!(workingDirectory.exists())) {
            if (!(workingDirectory.mkdirs())) {
                throw new IOException(STRINGS[61] + workingDirectory.getAbsolutePath());
            }
        }

        InstallUtil.logUpdate(STRINGS[122] + alias + STRINGS[104] + mailboxChildDirectory);
        tempUserProperties.setProperty(STRINGS[286] + alias + STRINGS[36], mailboxChildDirectory);
        File mailboxChildWorkingDirectory = FileUtils.getFixedPath(mailboxChildDirectory);
        if (!(mailboxChildWorkingDirectory.exists())) {
            if (!(mailboxChildWorkingDirectory.mkdirs())) {
                throw new IOException(STRINGS[23] + mailboxChildWorkingDirectory.getAbsolutePath());
            }
        }

        InstallUtil.logUpdate(STRINGS[122] + alias + STRINGS[230] + noSubdirectory);
        tempUserProperties.setProperty(STRINGS[286] + alias + STRINGS[130], noSubdirectory);
        File noSubdirWorkingDirectory = FileUtils.getFixedPath(noSubdirectory);
        if (!(noSubdirWorkingDirectory.exists())) {
            if (!(noSubdirWorkingDirectory.mkdirs())) {
                throw new IOException(STRINGS[373] + noSubdirWorkingDirectory.getAbsolutePath());
            }
        }

        InstallUtil.logUpdate(STRINGS[122] + alias + STRINGS[354] + noMailboxChildDir);
        tempUserProperties.setProperty(STRINGS[286] + alias + STRINGS[258], noMailboxChildDir);
        File noMailboxChildWorkingDirectory = FileUtils.getFixedPath(noMailboxChildDir);
        if (!(noMailboxChildWorkingDirectory.exists())) {
            if(!(noMailboxChildWorkingDirectory.mkdirs())) {
                throw new IOException(STRINGS[234] + noMailboxChildWorkingDirectory.getAbsolutePath());
            }
        }

        if (registerProgRemPath) {
            tempUserProperties.setProperty(STRINGS[286] + alias + STRINGS[46], STRINGS[357]);
        }
        else {
            tempUserProperties.setProperty(STRINGS[286] + alias + STRINGS[223], STRINGS[219]);
        }

        tempUserProperties.setProperty(STRINGS[286] + alias + STRINGS[314], remProgramPath);

        if (registerProgLauLabel) {
            tempUserProperties.setProperty(STRINGS[286] + alias + STRINGS[317], STRINGS[357]);
        }
        else {
            tempUserProperties.setProperty(STRINGS[286] + alias + STRINGS[241], STRINGS[219]);
        }

        tempUserProperties.setProperty(STRINGS[286] + alias + STRINGS[327], progLauLabel);

        // The labels are joined with nothing between them, so {"X", "Y"} becomes "XY"; a null
        // array gives an empty string, which is still stored.
        String registeredValues = "";
        if (progRemLabels != null) {
            for (String value : progRemLabels) {
                if (registeredValues.equals("")) {
                    registeredValues = value;
                }
                else {
                    registeredValues = registeredValues + "" + value;
                }
            }
        }

        tempUserProperties.setProperty(STRINGS[286] + alias + STRINGS[113], registeredValues);
        tempUserProperties.setProperty(STRINGS[286] + alias + STRINGS[367], stype);
    }

    /**
     * On Windows the result is true; elsewhere it is false for a null or blank path and for a path
     * that MoveMacHLINKFolder.isRootDirectory reports as a root.
     */
    private boolean canUseBaseDirectory(String baseDirectory) {
        boolean canBe = true;

        if (!Util.isWindows()) {
            if (!StringUtils.isNotBlank(baseDirectory)) {
                canBe = false;
            }
            else if (MoveMacHLINKFolder.isRootDirectory(baseDirectory)) {
                canBe = false;
            }
        }

        return canBe;
    }

    /**
     * Builds the four directories as base, out or in folder, subdirectory and an optional child
     * folder, and registers them with the mailbox flag set.
     */
    private void addStandardMailbox(Properties tempUserProperties, String alias, boolean includeSubdirectory, String remProgramPath, String subDirectory, String progLauLabel, String[] progRemLabels, String stype) throws IOException {
        InstallUtil.logUpdate(STRINGS[19] + alias);
        InstallUtil.logUpdate(STRINGS[55] + baseDirectory);

        String boutDir = STRINGS[244];
        String binDir = STRINGS[363];

        addMailboxSettings(tempUserProperties, alias, includeSubdirectory, true, baseDirectory + File.separator + boutDir + File.separator + subDirectory, baseDirectory + File.separator + boutDir + File.separator + subDirectory + File.separator + STRINGS[376], baseDirectory + File.separator + binDir + File.separator + subDirectory, baseDirectory + File.separator + binDir + File.separator + subDirectory + File.separator + STRINGS[376], true, remProgramPath, true, progLauLabel, progRemLabels, stype);

        // On Windows the directories are read back from the merged set and fall back to the
        // computed out and in paths when missing or empty; the format entries are keyed by the
        // program path and by the upper-cased alias.
        if (osWin) {
            String mainTaskPrefix = STRINGS[286] + alias;

            String maildirBout = tempUserProperties.getProperty(mainTaskPrefix + STRINGS[279]);
            String maildirBin = tempUserProperties.getProperty(mainTaskPrefix + STRINGS[260]);

            String boutRoot = STRINGS[126];
            if (maildirBout == null || "".equals(maildirBout)) {
                maildirBout = baseDirectory + File.separator + boutDir + File.separator + subDirectory;
            }

            if (maildirBin == null || "".equals(maildirBin)) {
                maildirBin = baseDirectory + File.separator + binDir + File.separator + subDirectory;
            }

            formatProperties.setProperty(remProgramPath, boutRoot);
            formatPropertiesMirror.setProperty(STRINGS[193] + alias.toUpperCase() + STRINGS[194], maildirBout);
            formatPropertiesMirror.setProperty(STRINGS[193] + alias.toUpperCase() + STRINGS[239], maildirBin);
        }
    }

    /**
     * A subdirectory matching STRINGS[198] ignoring case is registered without the mailbox flag
     * and with different top folders for its first two paths; any other subdirectory uses the same
     * out and in layout for all four paths. The subdirectory also serves as the program path.
     */
    private void addMailboxSettingsVariant(Properties tempUserProperties, String alias, boolean includeSubdirectory, String subDirectory, String subDirectoryDirect, String baseProgName, String[] mainTasksLinux, String verb) throws IOException {
        if (STRINGS[198].equalsIgnoreCase(subDirectory)) {
            addMailboxSettings(tempUserProperties, alias, includeSubdirectory, false, baseDirectory + File.separator + STRINGS[227] + File.separator + subDirectoryDirect, baseDirectory + File.separator + STRINGS[39] + File.separator + subDirectoryDirect + File.separator + STRINGS[58], baseDirectory + File.separator + STRINGS[114] + File.separator + subDirectoryDirect, baseDirectory + File.separator + STRINGS[102] + File.separator + subDirectoryDirect + File.separator + STRINGS[376], true, subDirectory, true, baseProgName, mainTasksLinux, verb);
        } else {
            addMailboxSettings(tempUserProperties, alias, includeSubdirectory, true, baseDirectory + File.separator + STRINGS[39] + File.separator + subDirectoryDirect, baseDirectory + File.separator + STRINGS[39] + File.separator + subDirectoryDirect + File.separator + STRINGS[376], baseDirectory + File.separator + STRINGS[102] + File.separator + subDirectoryDirect, baseDirectory + File.separator + STRINGS[102] + File.separator + subDirectoryDirect + File.separator + STRINGS[376], true, subDirectory, true, baseProgName, mainTasksLinux, verb);
        }

        if (osWin) {
            String mainTaskPrefix = STRINGS[286] + alias;

            String maildirBout = tempUserProperties.getProperty(mainTaskPrefix + STRINGS[279]);
            String maildirBin = tempUserProperties.getProperty(mainTaskPrefix + STRINGS[260]);

            String boutRoot = STRINGS[33];
            if (maildirBout == null || "".equals(maildirBout)) {
                maildirBout = baseDirectory + File.separator + STRINGS[39] + File.separator + subDirectoryDirect;
            }

            if (maildirBin == null || "".equals(maildirBin)) {
                maildirBin = baseDirectory + File.separator + STRINGS[102] + File.separator + subDirectoryDirect;
            }

            formatProperties.setProperty(subDirectory, boutRoot);
            formatPropertiesMirror.setProperty(STRINGS[301] + alias.toUpperCase() + STRINGS[128], maildirBout);
            formatPropertiesMirror.setProperty(STRINGS[301] + alias.toUpperCase() + STRINGS[134], maildirBin);

            String genericAlias = null;

            // Two specific aliases also get their directories under a generic name, so both the
            // alias and the generic name can be found in the mirror set.
            if (alias.equalsIgnoreCase(STRINGS[87])) {
                genericAlias = STRINGS[159];
            } else if (alias.equalsIgnoreCase(STRINGS[144])) {
                genericAlias = STRINGS[306];
            }

            if (genericAlias != null) {
                formatPropertiesMirror.setProperty(STRINGS[301] + genericAlias + STRINGS[194], maildirBout);
                formatPropertiesMirror.setProperty(STRINGS[301] + genericAlias + STRINGS[239], maildirBin);
            }
        }
    }

    /**
     * The stype argument fills the launcher label slot of addMailboxSettings, while the registered
     * type is fixed. Only the STRINGS[14] subdirectory or a non-null label array gets a full
     * registration; otherwise only the working and mail folders and their child folders are
     * created, with no properties.
     */
    private void addNamedSettings(Properties tempUserProperties, String mailbox, String workingSubdirectory, String stype, String[] progLauncherLabels) throws IOException {
        if (workingSubdirectory.equalsIgnoreCase(STRINGS[14]) || progLauncherLabels != null) {
            addMailboxSettings(tempUserProperties, mailbox, true, true, baseDirectory + File.separator + STRINGS[115] + File.separator + mailbox, baseDirectory + File.separator + STRINGS[170] + File.separator + mailbox + File.separator + STRINGS[376], baseDirectory + File.separator + STRINGS[117] + File.separator + mailbox, baseDirectory + File.separator + STRINGS[118] + File.separator + mailbox + File.separator + STRINGS[376], true, workingSubdirectory, true, stype, progLauncherLabels, STRINGS[221]);
        }
        else {
            File workingDir = FileUtils.getFixedPath(baseDirectory + File.separator + STRINGS[170] + File.separator + mailbox);
            if (!(workingDir.exists())) {
                if (!(workingDir.mkdirs())) {
                    throw new IOException(STRINGS[289] + workingDir.getAbsolutePath());
                }
            }

            File workingDatDir = FileUtils.getFixedPath(baseDirectory + File.separator + STRINGS[170] + File.separator + mailbox + File.separator + STRINGS[376]);
            if (!(workingDatDir.exists())) {
                if (!(workingDatDir.mkdirs())) {
                    throw new IOException(STRINGS[355] + workingDatDir.getAbsolutePath());
                }
            }

            File mailDir = FileUtils.getFixedPath(baseDirectory + File.separator + STRINGS[118] + File.separator + mailbox);
            if (!(mailDir.exists())) {
                if (!(mailDir.mkdirs())) {
                    throw new IOException(STRINGS[70] + mailDir.getAbsolutePath());
                }
            }

            File mailDatDir = FileUtils.getFixedPath(baseDirectory + File.separator + STRINGS[118] + File.separator + mailbox + File.separator + STRINGS[376]);
            if (!(mailDatDir.exists())) {
                if (!(mailDatDir.mkdirs())) {
                    throw new IOException(STRINGS[333] + mailDatDir.getAbsolutePath());
                }
            }
        }

        // Non-Windows systems stop here, so the format property sets are changed only on Windows.
        if (!osWin) {
            return;
        }

        // The STRINGS[183] subdirectory gets fixed format keys and returns early, whether or not
        // it was registered above.
        if (workingSubdirectory.equalsIgnoreCase(STRINGS[183])) {
            String mainTaskPrefix = STRINGS[286] + mailbox;

            String maildirBout = tempUserProperties.getProperty(mainTaskPrefix + STRINGS[279]);
            String maildirBin = tempUserProperties.getProperty(mainTaskPrefix + STRINGS[260]);

            String boutRoot = STRINGS[318];
            if (maildirBout == null || "".equals(maildirBout)) {
                maildirBout = baseDirectory + File.separator + STRINGS[170] + File.separator + mailbox;
            }

            if (maildirBin == null || "".equals(maildirBin)) {
                maildirBin = baseDirectory + File.separator + STRINGS[118] + File.separator + mailbox;
            }

            formatProperties.setProperty(STRINGS[208], boutRoot);
            formatPropertiesMirror.setProperty(STRINGS[195], maildirBout);
            formatPropertiesMirror.setProperty(STRINGS[173], maildirBin);
            return;
        }

        // Unregistered tasks without labels get no format entries.
        if (progLauncherLabels == null) {
            return;
        }

        String mainTaskPrefix = STRINGS[286] + mailbox;

        String maildirBout = tempUserProperties.getProperty(mainTaskPrefix + STRINGS[279]);
        String maildirBin = tempUserProperties.getProperty(mainTaskPrefix + STRINGS[260]);

        String boutRoot = STRINGS[342];
        if (maildirBout == null || "".equals(maildirBout)) {
            maildirBout = baseDirectory + File.separator + STRINGS[170] + File.separator + mailbox;
        }

        if (maildirBin == null || "".equals(maildirBin)) {
            maildirBin = baseDirectory + File.separator + STRINGS[118] + File.separator + mailbox;
        }

        formatProperties.setProperty(workingSubdirectory, boutRoot);
        formatPropertiesMirror.setProperty(STRINGS[342] + workingSubdirectory + STRINGS[194], maildirBout);
        formatPropertiesMirror.setProperty(STRINGS[342] + workingSubdirectory + STRINGS[239], maildirBin);
    }

    /**
     * Registers a task whose alias is also its program path, with directories under two fixed top
     * folders, and passes the working name as the type.
     */
    private void addDirectoryPair(Properties tempUserProperties, String mailbox, String working) throws IOException {
        addMailboxSettings(tempUserProperties, mailbox, true, true, baseDirectory + File.separator + STRINGS[85] + File.separator + mailbox, baseDirectory + File.separator + STRINGS[85] + File.separator + mailbox + File.separator + STRINGS[376], baseDirectory + File.separator + STRINGS[290] + File.separator + mailbox, baseDirectory + File.separator + STRINGS[290] + File.separator + mailbox + File.separator + STRINGS[376], true, mailbox, true, STRINGS[235], new String[]{STRINGS[357]}, working);

        if (osWin) {
            String mainTaskPrefix = STRINGS[286] + mailbox;

            String maildirBout = tempUserProperties.getProperty(mainTaskPrefix + STRINGS[279]);
            String maildirBin = tempUserProperties.getProperty(mainTaskPrefix + STRINGS[260]);

            String boutRoot = STRINGS[41];

            if (maildirBout == null || "".equals(maildirBout)) {
                maildirBout = baseDirectory + File.separator + STRINGS[85] + File.separator + mailbox;
            }

            if (maildirBin == null || "".equals(maildirBin)) {
                maildirBin = baseDirectory + File.separator + STRINGS[290] + File.separator + mailbox;
            }

            formatProperties.setProperty(mailbox, boutRoot);
            formatPropertiesMirror.setProperty(STRINGS[131] + mailbox + STRINGS[194], maildirBout);
            formatPropertiesMirror.setProperty(STRINGS[131] + mailbox + STRINGS[239], maildirBin);
        }
    }

    /**
     * Registers the single task that configureProperties adds only for country 156; on Windows its
     * directories go into the mirror set, falling back to computed paths when the merged set lacks
     * them.
     */
    private void configureDirectories(Properties tempUserProperties) throws IOException {
        addMailboxSettings(tempUserProperties, STRINGS[311], true, true, baseDirectory + File.separator + STRINGS[190], baseDirectory + File.separator + STRINGS[111] + File.separator + STRINGS[376], baseDirectory + File.separator + STRINGS[296], baseDirectory + File.separator + STRINGS[163] + File.separator + STRINGS[376], true, STRINGS[103], true, STRINGS[119], new String[]{STRINGS[357], STRINGS[188]}, "");

        if (osWin) {
            String pdmDefaultDir = tempUserProperties.getProperty(STRINGS[201]);
            String pdmMailDir = tempUserProperties.getProperty(STRINGS[231]);
            String pinHost = STRINGS[103];

            if (pdmDefaultDir == null || "".equals(pdmDefaultDir)) {
                pdmDefaultDir = baseDirectory + File.separator + STRINGS[111];
            }

            if (pdmMailDir == null || "".equals(pdmMailDir)) {
                pdmMailDir = baseDirectory + File.separator + STRINGS[163];
            }

            formatProperties.setProperty(STRINGS[103], pinHost);
            formatPropertiesMirror.setProperty(STRINGS[50], pdmDefaultDir);
            formatPropertiesMirror.setProperty(STRINGS[271], pdmMailDir);
        }
    }

    /**
     * Registers the work task without a launcher label flag, then derives several support paths.
     * Each takes a trimmed value from the merged set or a default under the base directory, and
     * each path is created when missing.
     */
    private void configureWorkDirectories(Properties tempUserProperties) throws IOException {
        addMailboxSettings(tempUserProperties, STRINGS[372], true, true, baseDirectory + File.separator + STRINGS[170] + File.separator + STRINGS[27], baseDirectory + File.separator + STRINGS[200] + File.separator + STRINGS[168] + File.separator + STRINGS[376], baseDirectory + File.separator + STRINGS[37] + File.separator + STRINGS[168], baseDirectory + File.separator + STRINGS[290] + File.separator + STRINGS[168] + File.separator + STRINGS[376], true, STRINGS[168], false, STRINGS[235], new String[]{STRINGS[219]}, "");

        String centralMdm = tempUserProperties.getProperty(STRINGS[263]);
        if (centralMdm == null || "".equals(centralMdm.trim())) {
            centralMdm = baseDirectory + File.separator + STRINGS[170] + File.separator + STRINGS[27];
        } else {
            centralMdm = centralMdm.trim();
        }

        tempUserProperties.setProperty(STRINGS[66], centralMdm);
        File centralMdmDir = FileUtils.getFixedPath(centralMdm);
        if (!(centralMdmDir.exists())) {
            if (!(centralMdmDir.mkdirs())) {
                throw new IOException(STRINGS[138] + centralMdmDir.getAbsolutePath());
            }
        }

        String pdmSupportNminus2LevelPath = tempUserProperties.getProperty(STRINGS[187]);

        if (pdmSupportNminus2LevelPath == null || "".equals(pdmSupportNminus2LevelPath.trim())) {
            pdmSupportNminus2LevelPath = baseDirectory + File.separator + STRINGS[170] + File.separator + STRINGS[27] + File.separator + STRINGS[376];
        } else {
            pdmSupportNminus2LevelPath = pdmSupportNminus2LevelPath.trim();
        }

        tempUserProperties.setProperty(STRINGS[101], pdmSupportNminus2LevelPath);

        File pdmSupportNminus2LevelPathDir = FileUtils.getFixedPath(pdmSupportNminus2LevelPath);
        if (!(pdmSupportNminus2LevelPathDir.exists())) {
            if (!(pdmSupportNminus2LevelPathDir.mkdirs())) {
                throw new IOException(STRINGS[158] + pdmSupportNminus2LevelPathDir.getAbsolutePath());
            }
        }

        // Any value other than the two flag values, ignoring case, is replaced by the first flag
        // value; an accepted value keeps its original case.
        String supportVersion = tempUserProperties.getProperty(STRINGS[249]);

        // Only the two known flag values are accepted
        if (supportVersion == null || (!supportVersion.equalsIgnoreCase(STRINGS[357]) && !supportVersion.equalsIgnoreCase(STRINGS[219]))) {
            supportVersion = STRINGS[357];
        }

        tempUserProperties.setProperty(STRINGS[136], supportVersion);

        String pdmSupportNminus1LevelPath = tempUserProperties.getProperty(STRINGS[224]);

        if (pdmSupportNminus1LevelPath == null || "".equals(pdmSupportNminus1LevelPath.trim())) {
            pdmSupportNminus1LevelPath = baseDirectory + File.separator + STRINGS[290] + File.separator + STRINGS[168] + File.separator + STRINGS[307];
        }
        else {
            pdmSupportNminus1LevelPath = pdmSupportNminus1LevelPath.trim();
        }

        tempUserProperties.setProperty(STRINGS[146], pdmSupportNminus1LevelPath);

        // This comparison is case-sensitive, so the directory is created only when the flag
        // matches the first value exactly.
        if (STRINGS[357].equals(supportVersion)) {
            File pdmSupportNminus1LevelPathDir = FileUtils.getFixedPath(pdmSupportNminus1LevelPath);
            if (!(pdmSupportNminus1LevelPathDir.exists())) {
                if (!(pdmSupportNminus1LevelPathDir.mkdirs())) {
                    throw new IOException(STRINGS[116] + pdmSupportNminus1LevelPathDir.getAbsolutePath());
                }
            }
        }

        try {
            // The number is read from the source file's properties; "0042" is stored as "42". A
            // missing or non-numeric value makes parseInt throw, and a default is then stored
            // under the source key, not under the key used on success.
            tempUserProperties.setProperty(STRINGS[315], "" + Integer.parseInt(properties.getProperty(STRINGS[215])));
        } catch (Exception e) {
            tempUserProperties.setProperty(STRINGS[215], STRINGS[149]);
        }

        String secondSupportVersion = tempUserProperties.getProperty(STRINGS[123]);

        // The same two-value rule as the first support flag applies.
        if (secondSupportVersion == null || (!secondSupportVersion.equalsIgnoreCase(STRINGS[357]) && !secondSupportVersion.equalsIgnoreCase(STRINGS[219]))) {
            secondSupportVersion = STRINGS[357];
        }

        tempUserProperties.setProperty(STRINGS[254], secondSupportVersion);

        String secondSupportPath = tempUserProperties.getProperty(STRINGS[167]);

        if (secondSupportPath == null || "".equals(secondSupportPath.trim())) {
            secondSupportPath = baseDirectory + File.separator + STRINGS[85] + File.separator + STRINGS[168] + File.separator + STRINGS[240];
        }
        else {
            secondSupportPath = secondSupportPath.trim();
        }

        tempUserProperties.setProperty(STRINGS[277], secondSupportPath);

        if (STRINGS[357].equals(secondSupportVersion)) {
            File secondSupportDir = FileUtils.getFixedPath(secondSupportPath);
            if (!(secondSupportDir.exists())) {
                if (!(secondSupportDir.mkdirs())) {
                    throw new IOException(STRINGS[347] + secondSupportDir.getAbsolutePath());
                }
            }
        }

        try {
            // Same parse-or-default step as above; with the credentials constructor the source set
            // is empty, so the default is used.
            tempUserProperties.setProperty(STRINGS[228], "" + Integer.parseInt(properties.getProperty(STRINGS[22])));
        } catch (Exception e) {
            tempUserProperties.setProperty(STRINGS[22], STRINGS[285]);
        }

        if (osWin) {
            String pdmSupportNminus2LevelDat = tempUserProperties.getProperty(STRINGS[340]);
            String pdmSupportNminus1LevelDat = tempUserProperties.getProperty(STRINGS[106]);
            String pdmMail = STRINGS[168];

            if (pdmSupportNminus2LevelDat == null || "".equals(pdmSupportNminus2LevelDat)) {
                pdmSupportNminus2LevelDat = baseDirectory + File.separator + STRINGS[170] + File.separator + STRINGS[27];
            }
            if (pdmSupportNminus1LevelDat == null || "".equals(pdmSupportNminus1LevelDat)) {
                pdmSupportNminus1LevelDat = baseDirectory + File.separator + STRINGS[290] + File.separator + STRINGS[168];
            }

            formatProperties.setProperty(STRINGS[168], pdmMail);
            formatPropertiesMirror.setProperty(STRINGS[107], pdmSupportNminus2LevelDat);
            formatPropertiesMirror.setProperty(STRINGS[335], pdmSupportNminus1LevelDat);
        }
    }

    /**
     * Registers the legacy directory task with the subdirectory flag off.
     */
    private void configureLegacyDirectories(Properties tempUserProperties) throws IOException {
        // The label list starts with an empty string, which the join in addMailboxSettings drops:
        // the first label leaves the result empty and the second replaces it.
        addMailboxSettings(tempUserProperties, STRINGS[328], false, true, baseDirectory + File.separator + STRINGS[85] + File.separator + STRINGS[49], baseDirectory + File.separator + STRINGS[85] + File.separator + STRINGS[10] + File.separator + STRINGS[376], baseDirectory + File.separator + STRINGS[290] + File.separator + STRINGS[10], baseDirectory + File.separator + STRINGS[290] + File.separator + STRINGS[10] + File.separator + STRINGS[376], true, STRINGS[283], true, STRINGS[338], new String[]{"", STRINGS[189], STRINGS[374], STRINGS[219], STRINGS[300], STRINGS[67], STRINGS[375], STRINGS[219], STRINGS[152]}, STRINGS[1]);

        if (osWin) {
            String maildirBout = tempUserProperties.getProperty(STRINGS[109]);
            String maildirBin = tempUserProperties.getProperty(STRINGS[147]);
            String boutRoot = STRINGS[131];

            if (maildirBout == null || "".equals(maildirBout)) {
                maildirBout = baseDirectory + File.separator + STRINGS[85] + File.separator + STRINGS[10];
            }

            if (maildirBin == null || "".equals(maildirBin)) {
                maildirBin = baseDirectory + File.separator + STRINGS[290] + File.separator + STRINGS[10];
            }

            formatProperties.setProperty(STRINGS[283], boutRoot);
            formatPropertiesMirror.setProperty(STRINGS[83], maildirBout);
            formatPropertiesMirror.setProperty(STRINGS[261], maildirBin);
        }
    }

    private void setAliasProperties(Properties tempUserProperties, String alias, String maildirBout, String maildirBin) {
        tempUserProperties.setProperty(STRINGS[286] + alias + STRINGS[336], maildirBout);
        tempUserProperties.setProperty(STRINGS[286] + alias + STRINGS[203], maildirBin);
    }

    /**
     * Lists a subfolder of the destination directory and deletes every file whose name starts with
     * the username and ends with the decoded suffix. A missing folder yields a null listing and
     * nothing is deleted; failed deletes and all exceptions, including those from a null username,
     * are ignored.
     */
    public void deleteOldCSRData() {
        try {
            File[] files = FileUtils.getFixedPath(destinationDirectory, STRINGS[18]).listFiles(new FilenameFilter() {
                private final String suffix;

                {
                    // The suffix is decoded once per filter with the same seven-step XOR scheme as
                    // decode, but with its own masks.
                    char[] chars = "".toCharArray();
                    for (int index = 0; index < chars.length; index++) {
                        int mask;
                        switch (index % 7) {
                            case 0:
                                mask = 3;
                                break;
                            case 1:
                                mask = 42;
                                break;
                            case 2:
                                mask = 60;
                                break;
                            case 3:
                                mask = 10;
                                break;
                            case 4:
                                mask = 96;
                                break;
                            case 5:
                                mask = 52;
                                break;
                            default:
                                mask = 36;
                                break;
                        }
                        chars[index] = (char) (chars[index] ^ mask);
                    }
                    suffix = new String(chars).intern();
                }

                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(username) && name.endsWith(suffix);
                }
            });

            if (files != null && files.length != 0) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
        catch (Exception e) {
            // do nothing
        }
    }
}
