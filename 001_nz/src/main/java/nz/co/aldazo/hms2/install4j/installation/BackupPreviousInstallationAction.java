/*
 * Install action that backs up the previous installation and drives the installer progress bar
 * from 0 to 100 as it goes. install reads the target root from an installer variable, calls
 * copyProfileToPrevious, and creates a backup directory under that root. It then loads a profile
 * properties file and uses its entries to copy a keystore's directory and profile files into
 * timestamped folders, the second through backupProfiles. Failures up to that point show an error,
 * call rollback and return false. An existing file under the root is then copied to a second path.
 */
package nz.co.aldazo.hms2.install4j.installation;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.exception.UnableToCreateException;
import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;
import nz.co.aldazo.hms2.install4j.handlers.OnlineProfileSettingsFileHandler;

public class BackupPreviousInstallationAction extends AbstractInstallAction {

    // encoded text used by this action, decoded once when the class loads
    private static final String[] STRINGS;

    static {
        String[] decoded = new String[27];
        int count = decodeChunks("", 20, decoded, 0);
        decodeChunks("", 22, decoded, count);
        STRINGS = decoded;
    }

    // splits the encoded text into length-prefixed chunks and decodes each one into the target array
    private static int decodeChunks(String encoded, int firstLength, String[] target, int count) {
        int position = 0;
        int chunkLength = firstLength;

        while (true) {
            target[count++] = decode(encoded.substring(position, position + chunkLength));
            position += chunkLength;

            if (position >= encoded.length()) {
                return count;
            }

            chunkLength = encoded.charAt(position);
            position++;
        }
    }

    /**
     * Each char is XORed with keyAt of its position and the result is interned. The do-while needs
     * at least one char.
     */
    private static String decode(String chunk) {
        char[] chars = chunk.toCharArray();
        int index = 0;

        do {
            chars[index] = (char) (chars[index] ^ keyAt(index));
            index++;
        } while (index < chars.length);

        return new String(chars).intern();
    }

    /**
     * The key cycles with period 7, so index 8 uses the same key as index 1 (79).
     */
    private static int keyAt(int index) {
        switch (index % 7) {
            case 0:
                return 56;
            case 1:
                return 79;
            case 2:
                return 57;
            case 3:
                return 81;
            case 4:
                return 119;
            case 5:
                return 31;
            default:
                return 115;
        }
    }


    @Override
    public boolean install(InstallerContext context) {
        InstallUtil.logUpdate(STRINGS[7] + this.getClass().getName());

        ProgressInterface progressInterface = context.getProgressInterface();  // progress bar for the installation

        progressInterface.setPercentCompleted(0);
        progressInterface.setStatusMessage(STRINGS[23]);

        String targetRoot = (String) context.getVariable(STRINGS[0]);

        // A null or whitespace-only root stops the action before any file is touched.
        if (targetRoot == null || "".equals(targetRoot.trim())) {
            try {
                // Exceptions raised while showing the error are printed and swallowed, so rollback
                // still runs.
                InstallUtil.displayErrorMessage(progressInterface, InstallUtil.isUnattended(context),
                                                new String[]{STRINGS[17], STRINGS[2]});
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }

            this.rollback(context);
            return false;
        }

        try {
            // The resolved root is passed to backupProfiles below as the directory whose profile
            // files are copied.
            File targetRootDirectory = FileUtils.getFixedPath(targetRoot);

            if (targetRoot != null) {
                new OnlineProfileSettingsFileHandler("", targetRoot).copyProfileToPrevious();
            }

            // The backup directory is created before the profile file check, so it already exists
            // even when the else branch below fails the action.
            File backupDirectory = createBackupDirectory(targetRoot);

            advanceProgress(context, progressInterface, 10);

            File profileFile = FileUtils.getFixedPath(targetRoot, STRINGS[10]);

            // Only a regular file passes this check. A missing path or a directory goes to the
            // else branch, which reports an error, rolls back and returns false.
            if (profileFile.exists() && profileFile.isFile()) {
                InstallUtil.logUpdate(STRINGS[5] + profileFile.getAbsolutePath() + STRINGS[8]);

                Properties profileProperties = new Properties();
                PropertiesUtils.loadProfile(profileProperties, profileFile);   // load the profile file

                advanceProgress(context, progressInterface, 20);

                File tomcatBackupDirectory = FileUtils.getFixedPath(backupDirectory.getCanonicalPath() + File.separator +
                                                                    STRINGS[3] + File.separator +
                                                                    getCurrentDateTimeLabel(STRINGS[20]));

                advanceProgress(context, progressInterface, 30);

                // The keystore path comes from a profile property. The keystore's whole parent
                // directory is copied, with a null extension filter so that files of every type
                // are listed, top level only.
                File keystoreFile = FileUtils.getFixedPath(profileProperties.getProperty(STRINGS[24]));

                // If the keystore or its parent directory is missing, this copy is skipped and the
                // backup continues.
                if (keystoreFile.exists() && keystoreFile.isFile()) {
                    File conf = keystoreFile.getParentFile();

                    if (conf.exists() && conf.isDirectory()) {
                        advanceProgress(context, progressInterface, 40);
                        copyDirectory(conf, tomcatBackupDirectory, null);
                    }
                }

                advanceProgress(context, progressInterface, 50);
                backupProfiles(profileProperties, targetRootDirectory, backupDirectory);

                advanceProgress(context, progressInterface, 70);
            } else {
                boolean isUnattended = InstallUtil.isUnattended(context);
                InstallUtil.displayErrorMessage(progressInterface, isUnattended,
                                                new String[]{STRINGS[26], STRINGS[25]});
                this.rollback(context);
                return false;
            }
        } catch (Throwable exception) {
            try {
                InstallUtil.displayErrorMessage(progressInterface, InstallUtil.isUnattended(context),
                                                new String[]{STRINGS[13], exception.getMessage()});
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }

            this.rollback(context);
            return false;
        }


        advanceProgress(context, progressInterface, 80);

        File prevInstall = FileUtils.getFixedPath(targetRoot, STRINGS[15]);

        // This copy runs only after the main backup has succeeded. A failure here shows an error
        // and returns false without calling rollback, unlike the earlier failures.
        if (prevInstall.exists()) {
            try {
                FileUtils.copy(prevInstall, FileUtils.getFixedPath(targetRoot, STRINGS[4]));

                advanceProgress(context, progressInterface, 90);
            } catch (Exception ex) {
                try {
                    InstallUtil.displayErrorMessage(progressInterface, InstallUtil.isUnattended(context),
                                                    new String[]{STRINGS[16], ex.getMessage()});
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }

                return false;
            }
        }

        progressInterface.setStatusMessage(STRINGS[12]);
        advanceProgress(context, progressInterface, 100);

        InstallUtil.logUpdate(STRINGS[11] + this.getClass().getName());
        return true;
    }


    private File createBackupDirectory(String targetRoot) throws UnableToCreateException {
        File parent = FileUtils.getFixedPath(targetRoot + File.separator + STRINGS[21]);
        FileUtils.createDirectory(parent);

        return parent;
    }


    /**
     * Top-level files in resourcesDir that match fileTypesToBackup are copied into a timestamped
     * subfolder. The same is done for the directory holding the file named by a profile property.
     * A missing property throws IOException, while a property that names a nonexistent file only
     * skips the second copy.
     */
    public void backupProfiles(Properties profileProperties, File resourcesDir,
                               File backupDir) throws IOException {
        // building the profile backup directory path
        StringBuilder profileBackupDirectory = new StringBuilder(backupDir.getCanonicalPath());

        profileBackupDirectory
            .append(File.separator)
            .append(STRINGS[18])
            .append(File.separator)
            .append(this.getCurrentDateTimeLabel(STRINGS[22]));

        String[] fileTypesToBackup = {STRINGS[9]};
        File backupProfileDirectory = FileUtils.getFixedPath(profileBackupDirectory.toString() + File.separator
                                                             + STRINGS[14]);

        copyDirectory(resourcesDir, backupProfileDirectory, fileTypesToBackup);

        String flagDirectory = profileProperties.getProperty(STRINGS[19]);

        if (flagDirectory != null) {
            File flagFile = FileUtils.getFixedPath(flagDirectory);

            if (flagFile.exists() && flagFile.isFile()) {
                File flagSourceDirectory = flagFile.getParentFile();
                File backupFlagDirectory = FileUtils.getFixedPath(profileBackupDirectory.toString() + File.separator
                                                                  + STRINGS[6]);
                copyDirectory(flagSourceDirectory, backupFlagDirectory, fileTypesToBackup);
            }
        } else {
            throw new IOException(STRINGS[1]);
        }
    }


    public void copyDirectory(File source, File backupSource, String[] validExtensions) throws IOException {
        // The recursive flag is false, so only direct children of source are listed. A null
        // validExtensions matches every file.
        Collection<File> files = org.apache.commons.io.FileUtils.listFiles(source, validExtensions, false);

        for (File child : files) {
            if (child.isFile()) {
                org.apache.commons.io.FileUtils.copyFileToDirectory(child, backupSource);
            }
        }
    }


    /**
     * Formats the current time with the given pattern. An invalid pattern makes the
     * SimpleDateFormat constructor throw IllegalArgumentException.
     */
    public String getCurrentDateTimeLabel(String dateFormat) {
        return new SimpleDateFormat(dateFormat).format(new Date());
    }


    private void advanceProgress(InstallerContext context, ProgressInterface progressInterface, final int percent) {
        // In unattended mode the method only pauses 50 ms and leaves the percentage unchanged.
        if (InstallUtil.isUnattended(context)) {
            try {
                Thread.sleep(50);
            } catch (Throwable ignore) {
                // DO NOTHING!
            }

            return;
        }

        // The bar moves one percent every 50 ms until it reaches the target, so going from 30 to
        // 40 takes about 500 ms. A target at or below the current value returns at once.
        while (progressInterface.getPercentCompleted() < percent) {
            final int newPercent = progressInterface.getPercentCompleted() + 1;

            try {
                Thread.sleep(50);
                progressInterface.setPercentCompleted(newPercent);
            } catch (Throwable ignore) {
                // DO NOTHING!
            }
        }
    }
}
