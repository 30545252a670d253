/*
 * Builds the settings for a new user profile out of an existing one and works out where profile
 * files and base directories live. copyExistingSettingsForNewUserAndUpdate drives the flow: it
 * looks up the source profile, takes its name from its file name, computes the target base
 * directory, copies all settings while rewriting path-valued ones, then sets fixed keys and adds a
 * block of keys prefixed with the upper-cased previous name. A static table, filled once at class
 * load, supplies every key, suffix and file ending; setProperty overwrites, so values from the
 * later steps win over copied ones.
 */
package nz.co.aldazo.hms2.tool;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Properties;

import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.ProfileConstants;
import nz.co.aldazo.hms2.Resources;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;

public class UserProfileListenerHelper {
    /**
     * Lookup table read by position only; every key, suffix and ending used below comes from a
     * fixed slot, so changing the order of its entries changes what each method reads and writes.
     */
    private static final String[] STRINGS;

    // builds the string table from its encoded form
    static {
        String[] decoded = new String[57];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        // The first chunk is 8 chars long and the first pass uses key 67.
        int chunkLength = '\b';
        int position = -1;
        int key = 67;
        boolean secondPart = false;
        // Each pass takes one chunk, transforms it and stores it; the char right after a chunk
        // gives the length of the next one, and when the first source runs out the loop restarts
        // once on a second source with a new key and first length.
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // Each char is XORed with the key combined with one of seven masks chosen by its
                // index modulo 7, so index 8 uses the same mask as index 1.
                switch (index % 7) {
                    case 0:
                        mask = 106;
                        break;
                    case 1:
                        mask = 62;
                        break;
                    case 2:
                        mask = 78;
                        break;
                    case 3:
                        mask = 21;
                        break;
                    case 4:
                        mask = 84;
                        break;
                    case 5:
                        mask = 25;
                        break;
                    default:
                        mask = 70;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Entries are stored in load order, so slot n holds the n-th chunk across both passes.
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            // position now points at the length char of the next chunk; the position++ at the top
            // of the loop steps past it.
            if (position < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = '*';
            position = -1;
            key = 94;
            secondPart = true;
        }
        STRINGS = decoded;
    }

    /**
     * Key endings that mark a setting as path-valued; copyProfileSettings rewrites only keys that
     * also start with STRINGS[49] and end with one of these.
     */
    private final String[] settingSuffixes = new String[]{STRINGS[20], STRINGS[15], STRINGS[13], STRINGS[2], STRINGS[37], STRINGS[45], STRINGS[46], STRINGS[5]};

    /**
     * name picks the source profile, previousName replaces that profile's own name in its base
     * directory and in name-bearing paths, and currentName is stored under STRINGS[17]; if the
     * lookup returns null, getFile throws NullPointerException.
     */
    public Properties copyExistingSettingsForNewUserAndUpdate(String name, String previousName, String currentName) {
        UserProfile existingProfile = SystemProfile.getUserProfileByName(name);
        String existingName = getProfileNameFromFile(existingProfile.getFile());
        // Example on a '/' platform: base setting "/data/alice/", existing name "alice",
        // previousName "bob" gives "/data/bob".
        String oldDirectory = getBaseDirectory(existingProfile.getProfileSetting(STRINGS[16]), existingName, previousName);
        Properties newProfileSettings = copyProfileSettings(existingProfile, oldDirectory, existingName, previousName);
        updatePropertySettings(newProfileSettings, previousName, currentName, oldDirectory);
        updateSettingsWithEdiMessageType(newProfileSettings, previousName, oldDirectory);
        return newProfileSettings;
    }

    public void updateSettingsWithEdiMessageType(Properties newProfileSettings, String previousName, String oldDirectory) {
        String profileNameMatch;
        String prop;

        // All keys here start with STRINGS[14] plus the upper-cased name, and the directories
        // under oldDirectory use that upper-cased form too; only the last key stores it
        // lower-cased.
        profileNameMatch = previousName.toUpperCase();
        prop = STRINGS[14] + profileNameMatch;

        newProfileSettings.setProperty(prop + STRINGS[18], STRINGS[22]);
        newProfileSettings.setProperty(prop + STRINGS[53], STRINGS[50]);
        // Example with separator "/": oldDirectory "/d" and previousName "bob" give "/d/" +
        // STRINGS[8] + "/BOB"; the next key adds one more segment below it.
        newProfileSettings.setProperty(prop + STRINGS[33], oldDirectory + File.separator + STRINGS[8] + File.separator + profileNameMatch);
        newProfileSettings.setProperty(prop + STRINGS[41], oldDirectory + File.separator + STRINGS[8] + File.separator + profileNameMatch + File.separator + STRINGS[21]);

        newProfileSettings.setProperty(prop + STRINGS[54], oldDirectory + File.separator + STRINGS[39] + File.separator + profileNameMatch);
        newProfileSettings.setProperty(prop + STRINGS[4], oldDirectory + File.separator + STRINGS[39] + File.separator + profileNameMatch + File.separator + STRINGS[23]);

        newProfileSettings.setProperty(prop + STRINGS[35], STRINGS[50]);
        newProfileSettings.setProperty(prop + STRINGS[44], profileNameMatch);
        newProfileSettings.setProperty(prop + STRINGS[36], STRINGS[50]);
        newProfileSettings.setProperty(prop + STRINGS[30], STRINGS[19]);
        newProfileSettings.setProperty(prop + STRINGS[56], STRINGS[50]);
        newProfileSettings.setProperty(prop + STRINGS[47], profileNameMatch.toLowerCase());
    }

    public UserProfile getNewUserProfile(String currentName, String profileHome) {
        // The file name is currentName plus STRINGS[24]; unlike getProfileFile, no check is made
        // against existing profile files.
        File newUserFile = FileUtils.getFixedPath(getProfileDirectory(), currentName + STRINGS[24]);
        return new UserProfile(profileHome, newUserFile);
    }

    /**
     * A null on either side counts as different, so two nulls return false.
     */
    public boolean currentNameAndPreviousNameAreTheSame(String currentName, String previousName) {
        return currentName != null && previousName != null && currentName.equals(previousName);
    }

    public File getProfileDirectory() {

        String path = getProfileDirectoryPath();
        // Without any located path, falls back to the absolute form of getFixedPath(""); otherwise
        // the parent directory of the located path is used.
        if (path == null) {
            return FileUtils.getFixedPath("").getAbsoluteFile();
        }
        return FileUtils.getFixedPath(path).getParentFile().getAbsoluteFile();
    }

    /**
     * Returns the first candidate not used by any registered profile: name plus STRINGS[25] first,
     * then name1, name2 and so on with STRINGS[42]; if the plain name and name1 are taken, name2
     * is returned. Matching uses File.equals, which compares path strings.
     */
    public File getProfileFile(String name, File directory) {
        File possible = FileUtils.getFixedPath(directory, name + STRINGS[25]);
        int index = 1;
        UserProfile[] userProfiles = SystemProfile.getUserProfiles();

        boolean exists = false;
        for (int i = 0; i < userProfiles.length; i++) {
            if (userProfiles[i].getFile().equals(possible)) {
                exists = true;
                break;
            }
        }
        // Each new candidate is checked against the whole profile list again, and the loop ends
        // only when no profile file equals it.
        while (exists) {
            possible = FileUtils.getFixedPath(directory, name + "" + (index++) + STRINGS[42]);
            exists = false;
            for (int i = 0; i < userProfiles.length; i++) {
                if (userProfiles[i].getFile().equals(possible)) {
                    exists = true;
                    break;
                }
            }
        }
        return possible;
    }

    public String getProfileFileName(File possible) {
        String name = possible.getName();
        // Cuts at the first STRINGS[25]; a name without it makes indexOf return -1 and substring
        // throw StringIndexOutOfBoundsException.
        return name.substring(0, name.indexOf(STRINGS[25]));
    }

    /**
     * Every path value is stored with forward slashes whatever the platform, each derived one
     * being the base plus a fixed suffix from the table; previousProfileName goes through
     * DotNetNaming for two keys while profileName is stored as is.
     */
    public void updatePropertySettings(Properties newProfileSettings, String previousProfileName, String profileName, String newBaseDirectory) {
        newProfileSettings.setProperty(STRINGS[38], STRINGS[6]);
        newProfileSettings.setProperty(STRINGS[52], DotNetNaming.toDotNetName(previousProfileName));
        newProfileSettings.setProperty(STRINGS[17], profileName);
        newProfileSettings.setProperty(STRINGS[7], DotNetNaming.toDotNetName(previousProfileName));
        newProfileSettings.setProperty(STRINGS[16], newBaseDirectory.replace('\\', '/'));
        newProfileSettings.setProperty(STRINGS[26], newBaseDirectory.replace('\\', '/') + STRINGS[0]);
        newProfileSettings.setProperty(STRINGS[55], newBaseDirectory.replace('\\', '/') + STRINGS[12]);
        newProfileSettings.setProperty(STRINGS[40], newBaseDirectory.replace('\\', '/') + STRINGS[34]);
        newProfileSettings.setProperty(STRINGS[9], newBaseDirectory.replace('\\', '/') + STRINGS[28]);
        newProfileSettings.setProperty(STRINGS[51], newBaseDirectory.replace('\\', '/') + STRINGS[11]);
        newProfileSettings.setProperty(STRINGS[29], newBaseDirectory.replace('\\', '/') + STRINGS[32]);
        newProfileSettings.setProperty(STRINGS[43], newBaseDirectory.replace('\\', '/') + STRINGS[27]);
    }

    public String getBaseDirectoryForUser(String currentProfileName, String previousName) {
        String profileHome = null;
        String name = null;
        // For a known profile, its file name up to STRINGS[25] is the segment to replace and its
        // own base setting is the start; otherwise the system setting STRINGS[31] is used and name
        // stays null, so replaceSegment appends previousName instead.
        UserProfile currentProfile = SystemProfile.getUserProfileByName(currentProfileName);
        if (currentProfile != null) {
            name = currentProfile.getFile().getName();
            name = name.substring(0, name.indexOf(STRINGS[25]));
            profileHome = currentProfile.getProfileSetting(STRINGS[16]);
        } else {
            profileHome = SystemProfile.getProfileSetting(STRINGS[31]);
        }
        return getBaseDirectory(profileHome, name, previousName);
    }

    /**
     * Callers pass the segment to find as previousName and its replacement as currentName.
     */
    public String getBaseDirectory(String directory, String previousName, String currentName) {
        String normalized = normalizePath(directory);
        return replaceSegment(normalized, previousName, currentName);
    }
    // ---- private helpers ----

    private Properties copyProfileSettings(UserProfile existingProfile, String oldDirectory, String existingName, String previousName) {
        // rewriteSettingPath writes into this same settings object, which is then returned as the
        // new profile's settings.
        Properties settings = existingProfile.getProfileSettings(ProfileConstants.ALL_SETTINGS);
        Enumeration<?> keys = settings.propertyNames();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            // The break stops at the first matching suffix, so each key is rewritten at most once.
            for (int i = 0; i < settingSuffixes.length; i++) {
                if (key.startsWith(STRINGS[49]) && key.endsWith(settingSuffixes[i])) {
                    rewriteSettingPath(settings, key, existingProfile, oldDirectory, existingName, previousName);
                    break;
                }
            }
        }
        return settings;
    }

    /**
     * When the path holds the profile's own name, its first occurrence becomes previousName;
     * otherwise a path under the home setting STRINGS[1], compared with forward slashes, gets that
     * prefix swapped for oldDirectory.
     */
    private void rewriteSettingPath(Properties target, String key, UserProfile existingProfile, String oldDirectory, String existingName, String previousName) {
        String setting = existingProfile.getProfileSetting(key);
        toNativeSeparators(setting);
        if (setting.indexOf(existingName) == -1) {
            String currentHome = existingProfile.getProfileSetting(STRINGS[1]);
            if (currentHome.endsWith(File.separator) || currentHome.endsWith("")) {
                currentHome = currentHome.substring(0, currentHome.length() - 1);
            }
            String nativeSetting = setting.replace('\\', '/');
            String nativeHome = currentHome.replace('\\', '/');

            if (nativeSetting.startsWith(nativeHome)) {
                // Example: home "/h/", setting "/h/in" and oldDirectory "/n" give "/n/in".
                target.setProperty(key, oldDirectory.replace('\\', '/') + nativeSetting.substring(nativeHome.length(), nativeSetting.length()));
            } else {
                int ind = currentHome.indexOf(existingName);
                if (ind != -1) {
                    // ind becomes the home's length with the name taken out; the setting is split
                    // at that position and a separator put between the halves.
                    ind = (currentHome.substring(0, ind) + currentHome.substring(ind + existingName.length())).length();
                    String leftHomesetting = setting.substring(0, ind);
                    String rightHomesetting = setting.substring(ind);
                    target.setProperty(key, leftHomesetting + File.separator + rightHomesetting);
                } else {
                    target.setProperty(key, nativeSetting);
                }

            }
        } else {
            int ind = setting.indexOf(existingName);
            target.setProperty(key, setting.substring(0, ind) + previousName + setting.substring(ind + existingName.length()));
        }
    }

    private String getProfileNameFromFile(File file) {
        String name = file.getName();
        int index = name.indexOf(STRINGS[25]);
        return name.substring(0, index);
    }

    private String getProfileDirectoryPath() {
        // A non-empty system property STRINGS[10] wins; otherwise the path of resource STRINGS[48]
        // is URL-decoded with charset STRINGS[3], and null is returned when neither is found.
        // Decoding failures surface as a RuntimeException carrying only the message.
        String profileDirectory = System.getProperty(STRINGS[10]);
        if (profileDirectory != null && profileDirectory.length() != 0) {
            return profileDirectory;
        }
        URL resUrl = Resources.getResourceAsURL(STRINGS[48]);
        if (resUrl != null) {
            try {
                profileDirectory = URLDecoder.decode(FileUtils.getPath(resUrl), STRINGS[3]);
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            }
        }
        return profileDirectory;
    }

    private String replaceSegment(String source, String existingNameSegment, String currentNameSegment) {
        // Without a segment to replace, append currentName to source
        if (existingNameSegment == null) {
            return source + File.separator + currentNameSegment;
        }

        // Example: source "/d/alice" with segment "alice" and replacement "bob" gives "/d/bob",
        // while segment "carol" gives "/d/alice/bob".
        int index = source.indexOf(existingNameSegment);
        // if the index of existingNameSegment is greater than -1 then it is found within source and needs replacing
        if (index > -1) {
            return source.substring(0, index) + currentNameSegment + source.substring(index + existingNameSegment.length());
        } else {
            // otherwise, existingNameSegment does not match with any part of source, so just append source with currentName
            return source + File.separator + currentNameSegment;
        }
    }

    private String normalizePath(String path) {
        // Separators are converted before trimming, so a trailing slash of either kind is removed.
        return stripTrailingSeparator(toNativeSeparators(path));
    }

    private String toNativeSeparators(String path) {
        char nativeSeparator = File.separatorChar;
        // On '/' platforms backslashes become slashes; elsewhere slashes become the native
        // separator.
        if (nativeSeparator == '/') {
            path = path.replace('\\', nativeSeparator);
            return path;
        }
        path = path.replace('/', nativeSeparator);
        return path;
    }

    private String stripTrailingSeparator(String path) {
        // Removes one trailing separator only, so "/a//" becomes "/a/".
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - File.separator.length());
        }
        return path;
    }
}
