package nz.co.aldazo.hms2.install4j.handlers;

import com.install4j.api.Util;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.exception.HelperException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.XPath;

/**
 * Common helpers of the installer actions: logging to the installer log, user messages
 * that respect unattended mode, upgrade detection and file clean up.
 */
public class InstallUtil {

    /** Environments an installer can be built for. */
    public enum InstallationMode {
        DEV, UAT_AU, UAT_NZ, PROD, QA
    }

    /** Environment of this installer build. */
    private static final InstallationMode INSTALLATION_MODE = InstallationMode.PROD;

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private InstallUtil() {
    }

    public static InstallationMode getInstallationMode() {
        return INSTALLATION_MODE;
    }

    /**
     * Writes an information line to the installer log.
     *
     * @param message line to log
     */
    public static void logUpdate(String message) {
        Util.logInfo(InstallUtil.class, message);
    }

    /**
     * Writes an error line to the installer log.
     *
     * @param message line to log
     */
    public static void logUpdateError(String message) {
        Util.logError(InstallUtil.class, message);
    }

    /**
     * Writes an error line and the stack trace of its cause to the installer log.
     *
     * @param message line to log
     * @param t cause
     */
    public static void logUpdateError(String message, Throwable t) {
        logUpdateError(message);
        // With a null cause only the message is logged.
        if (t != null) {
            Util.log(t);
        }
    }

    /**
     * Writes the given lines as one error entry to the installer log.
     *
     * @param messages lines to log
     */
    public static void loggingUpdateError(String... messages) {
        // Null lines are dropped, and the rest are joined with the system line separator into one
        // log entry.
        logUpdateError(join(messages));
    }

    /**
     * @return the log in which the update errors of the administrator are kept
     */
    public static Log getAdminUpdateErrorLog() {
        return Log.getDefaultUpdateErrorLog();
    }

    public static boolean isUnattended(Context context) {
        // A null context counts as attended, so messages are shown.
        return context != null && context.isUnattended();
    }

    /**
     * @param context installer or uninstaller context
     * @return true when the installer updates an existing installation
     */
    public static boolean isInstallationUpgrade(Context context) {
        // Only an InstallerContext can be an upgrade; any other context, such as the
        // uninstaller's, gives false.
        return context instanceof InstallerContext && ((InstallerContext) context).isUpdateInstallation();
    }

    /**
     * @param context installer context
     * @return true when an existing installation is updated without user interaction
     */
    public static boolean isSilentModeUpgrade(Context context) {
        return isUnattended(context) && isInstallationUpgrade(context);
    }

    /**
     * Shows an error through the progress interface, or only logs it when unattended.
     *
     * @param progress progress interface of the running action
     * @param unattended whether the installer runs unattended
     * @param messages lines of the message
     */
    public static void displayErrorMessage(ProgressInterface progress, boolean unattended, String[] messages) {
        String message = join(messages);
        // The error is always logged, whether or not it is also shown.
        logUpdateError(message);
        if (!unattended) {
            // Without a progress interface the message falls back to a plain error dialog.
            if (progress != null) {
                progress.showFailure(message);
            } else {
                Util.showErrorMessage(message);
            }
        }
    }

    /**
     * Shows an error with its cause through the progress interface, or only logs it when unattended.
     *
     * @param progress progress interface of the running action
     * @param unattended whether the installer runs unattended
     * @param messages lines of the message
     * @param t cause, written to the installer log
     */
    public static void displayErrorMessage(ProgressInterface progress, boolean unattended, String[] messages, Throwable t) {
        if (t != null) {
            // The cause is logged first, so its stack trace comes before the message in the log.
            Util.log(t);
        }
        displayErrorMessage(progress, unattended, messages);
    }

    /**
     * Shows an error dialog, or only logs it when unattended.
     *
     * @param unattended whether the installer runs unattended
     * @param messages lines of the message
     */
    public static void displayErrorMessage(boolean unattended, String... messages) {
        displayError(unattended, messages);
    }

    /**
     * Shows an error dialog, or only logs it when unattended.
     *
     * @param unattended whether the installer runs unattended
     * @param messages lines of the message
     */
    public static void displayError(boolean unattended, String[] messages) {
        String message = join(messages);
        logUpdateError(message);
        if (!unattended) {
            Util.showErrorMessage(message);
        }
    }

    /**
     * Shows a warning dialog, or only logs it when unattended.
     *
     * @param unattended whether the installer runs unattended
     * @param messages lines of the message
     * @param title first line of the warning
     */
    public static void displayWarning(boolean unattended, String[] messages, String title) {
        String message = join(messages);
        // The log keeps the title on its own line; the dialog adds a blank line between title and
        // text.
        logUpdate(title + LINE_SEPARATOR + message);
        if (!unattended) {
            Util.showWarningMessage(title + LINE_SEPARATOR + LINE_SEPARATOR + message);
        }
    }

    /**
     * Deletes a file or a directory with all its content.
     *
     * @param directory parent directory
     * @param name name of the file or directory to delete
     */
    public static void removeComponent(File directory, String name) {
        // Null arguments are ignored silently, and a missing component is neither removed nor
        // logged.
        if (directory == null || name == null) {
            return;
        }
        File component = new File(directory, name);
        if (component.exists()) {
            if (delete(component)) {
                logUpdate("Removed " + component.getAbsolutePath());
            } else {
                logUpdateError("Unable to remove " + component.getAbsolutePath());
            }
        }
    }

    /**
     * Deletes the content of a directory; the directory itself is kept.
     *
     * @param path directory to clean
     * @param recursive whether sub directories are deleted too
     */
    public static void cleanDirectory(String path, boolean recursive) {
        File directory = new File(path);
        File[] entries = directory.listFiles();
        // listFiles gives null when the path is missing or not a directory, and then nothing is
        // done.
        if (entries == null) {
            return;
        }
        for (File entry : entries) {
            // Non-recursive runs skip sub directories entirely, so only top-level files are
            // deleted.
            if (entry.isDirectory() && !recursive) {
                continue;
            }
            // A failure is logged and the loop goes on with the next entry.
            if (!delete(entry)) {
                logUpdateError("Unable to remove " + entry.getAbsolutePath());
            }
        }
    }

    /**
     * Deletes the content of a directory; the directory itself is kept.
     *
     * @param parent parent of the directory to clean
     * @param name name of the directory to clean
     * @param recursive whether sub directories are deleted too
     */
    public static void cleanDirectory(File parent, String name, boolean recursive) {
        // A null parent resolves the name against the working directory.
        if (name == null) {
            return;
        }
        cleanDirectory(new File(parent, name).getAbsolutePath(), recursive);
    }

    /**
     * Deletes the files of a directory whose names match one of the include patterns and
     * none of the exclude patterns (wildcards <code>*</code> and <code>?</code>).
     *
     * @param directory directory to clean
     * @param includePatterns names to delete
     * @param excludePatterns names to keep
     */
    public static void removeFilePattern(String directory, String[] includePatterns, String[] excludePatterns) {
        File[] entries = new File(directory).listFiles();
        if (entries == null) {
            return;
        }
        for (File entry : entries) {
            // Only plain files are considered, so matching directories are kept. Exclude wins over
            // include: with include *.log and exclude keep?.log, a.log is deleted but keep1.log is
            // not.
            if (entry.isFile() && matches(entry.getName(), includePatterns) && !matches(entry.getName(), excludePatterns)) {
                if (!entry.delete()) {
                    logUpdateError("Unable to remove " + entry.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Removes the escape characters that a properties file puts before URL characters,
     * e.g. <code>https\://host</code>.
     *
     * @param urls URLs as read
     * @return the URLs without escape characters
     */
    public static String[] removeUnecessaryEscapeCharactersFromUrls(String[] urls) {
        // Null in gives null out, and null entries stay null.
        if (urls == null) {
            return null;
        }
        String[] cleaned = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            cleaned[i] = urls[i] == null ? null : urls[i].replace("\\", "");
        }
        return cleaned;
    }

    /**
     * Moves the installer log into the base directory of the installation, when that
     * directory exists and the log is not there yet.
     *
     * @param baseDirectory base directory of the installation
     * @throws IOException if the base directory is unknown
     */
    public static void moveLogFilesIfNecessary(String baseDirectory) throws IOException {
        if (StringUtils.isBlank(baseDirectory)) {
            throw new IOException("No base directory to move the installer log to");
        }
        File directory = new File(baseDirectory);
        File logFile = Util.getLogFile();
        // Nothing moves when the directory is missing, there is no log file, or the log is already
        // there.
        if (directory.isDirectory() && logFile != null && !directory.equals(logFile.getParentFile())) {
            Util.moveLogFile(new File(directory, logFile.getName()));
        }
    }

    /**
     * @param fileName file name, possibly null
     * @return true if the name is set and the file exists
     */
    public static boolean validFile(String fileName) {
        // Blank names count as invalid, so they never resolve to the working directory.
        return StringUtils.isNotBlank(fileName) && new File(fileName).exists();
    }

    /**
     * Builds the XPath of the installation directory in an install registry document.
     *
     * @param document registry document
     * @param oldLocation whether the directory is read from the installer element of older versions
     * @return XPath selecting the installation directory
     */
    public static XPath getInstallPathDocumentPath(Document document, boolean oldLocation) {
        String root = document.getRootElement().getName();
        if (oldLocation) {
            // Old documents keep the directory on the installer element; newer ones keep it on the
            // first installation entry only.
            return DocumentHelper.createXPath("/" + root + "/installer/@installDir");
        }
        return DocumentHelper.createXPath("/" + root + "/installations/installation[1]/@installDir");
    }

    /**
     * Builds the XPath of the uninstaller class in an install registry document.
     *
     * @param document registry document
     * @return XPath selecting the uninstaller
     */
    public static XPath getUninstallerDocumentPath(Document document) {
        return DocumentHelper.createXPath("/" + document.getRootElement().getName() + "/installer/@uninstaller");
    }

    /**
     * Reads the HLK version from an install registry document.
     *
     * @param document registry document
     * @param oldVersion whether the document was written by an older version
     * @return the version
     * @throws HelperException if the document holds no version
     */
    public static String getHlkVersion(Document document, boolean oldVersion) throws HelperException {
        // valueOf gives an empty string when nothing matches, hence the blank check.
        String version = getVersionPath(document, oldVersion).valueOf(document);
        if (StringUtils.isBlank(version)) {
            throw new HelperException("No version in the registry document");
        }
        return version;
    }

    /**
     * @param document registry document
     * @return true if the document was written by an older version, which keeps the version
     *         on the installation entry instead of the installer element
     */
    public static boolean isUsingOldHlkVersion(Document document) {
        // A document is old only when the new place is blank and the old place holds a value. A
        // document with neither counts as new, so getHlkVersion then throws.
        return StringUtils.isBlank(getVersionPath(document, false).valueOf(document))
                && StringUtils.isNotBlank(getVersionPath(document, true).valueOf(document));
    }

    private static XPath getVersionPath(Document document, boolean oldVersion) {
        String root = document.getRootElement().getName();
        // This is the reverse of the install directory paths: old documents keep the version on
        // the installation entry, new ones on the installer element.
        if (oldVersion) {
            return DocumentHelper.createXPath("/" + root + "/installations/installation[1]/@version");
        }
        return DocumentHelper.createXPath("/" + root + "/installer/@version");
    }

    private static boolean matches(String name, String[] patterns) {
        // A null pattern list matches nothing. A null include list therefore deletes nothing, and
        // a null exclude list keeps nothing back.
        if (patterns == null) {
            return false;
        }
        for (String pattern : patterns) {
            if (pattern != null && FilenameUtils.wildcardMatch(name, pattern)) {
                return true;
            }
        }
        return false;
    }

    private static boolean delete(File file) {
        // Symbolic links are not descended into, so deleting a link removes only the link and not
        // its target's content.
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Child failures are not reported here; they show up as the parent's delete
                // failing.
                delete(child);
            }
        }
        return file.delete();
    }

    private static String join(String[] messages) {
        // Null gives an empty string, so a null array still produces an empty log entry.
        if (messages == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String message : messages) {
            if (message == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(LINE_SEPARATOR);
            }
            builder.append(message);
        }
        return builder.toString();
    }
}
