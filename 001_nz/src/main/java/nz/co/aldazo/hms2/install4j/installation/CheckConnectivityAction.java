/*
 * Runs as an install4j install action that checks that every user profile stored in the system
 * profile can reach a server before installation goes on. install reads installer variables, picks
 * the default server URL list from compiler variables through resolveGpsUrls, points SystemProfile
 * at the system path and builds one ConnectivityChecker per user profile. doConnectivityCheck then
 * runs the checkers, reports failures through dialogs and the update log, and on a
 * GlobalProfileException lets the user type replacement URLs and retries itself. A status
 * installer variable records how the check ended, and another receives the last reachable URL set.
 * All messages and variable names are looked up in stringTable, which the static initializer
 * fills.
 */
package nz.co.aldazo.hms2.install4j.installation;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import net.zalnoren.common.lang.StringUtils;
import nz.co.aldazo.hms2.util.ExceptionUtils;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.ServerUrlManager;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.connection.ConnectivityChecker;
import nz.co.aldazo.hms2.exception.ConnectivityException;
import nz.co.aldazo.hms2.exception.GlobalConnectivityProfileException;
import nz.co.aldazo.hms2.exception.GlobalProfileException;
import nz.co.aldazo.hms2.exception.GlobalServerResponseErrorException;
import nz.co.aldazo.hms2.exception.NestedProfileException;
import nz.co.aldazo.hms2.exception.ProfileException;
import nz.co.aldazo.hms2.exception.UserNotFoundException;
import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;

import org.apache.commons.lang.ArrayUtils;

public class CheckConnectivityAction extends AbstractInstallAction {

    boolean networkConnected = false;

    /**
     * Built once by the static initializer and only read afterwards; every message, installer
     * variable name and compared mode value is a fixed index into this array.
     */
    private static final String[] stringTable;

    /**
     * Returns true when the check is skipped or succeeds; a failed precondition, failed profile
     * loading or failed check returns the uninstall flag instead, so the action only fails when
     * that system property is not "true". Any other throwable leaves through rethrow unchanged.
     */
    @Override
    public boolean install(InstallerContext context) {
        // Boolean.parseBoolean gives true only for the text "true" in any case; an unset property
        // gives false.
        boolean uninstall = Boolean.parseBoolean(
                System.getProperty(stringTable[67]));

        // Logs the running class and the uninstall flag before any other work.
        InstallUtil.logUpdate(stringTable[37] + this.getClass().getName() +
                stringTable[32] + uninstall);
        ProgressInterface progressInterface =
                context.getProgressInterface();

        // The action variable selects the skip path below or the override of the first URL further
        // down; a null value is treated as an empty string in both comparisons.
        String action = (String) context.getVariable(stringTable[45]);
        // Variables
        String systemPath;
        String appSetting;
        String globalServerUrl;
        String connectivityMethod;
        String upgradeMode;
        String installationPath;
        try {
            if ((action == null ? "" : action)
                    .equalsIgnoreCase(stringTable[9])) {
                // The skip path sets the status variable to the same value that
                // doConnectivityCheck sets when the user cancels, and returns without building or
                // running any checker.
                context.setVariable(stringTable[106], stringTable[103]);
                InstallUtil.logUpdate(
                        stringTable[78] + this.getClass().getName());
                return true;
            } else {
                // The status is reset before any checks, so every early return below leaves this
                // value in place.
                context.setVariable(stringTable[106], stringTable[26]);
            }
            // Initialise variables
            connectivityMethod = context.getCompilerVariable(stringTable[43]);
            systemPath = (String) context.getVariable(stringTable[7]);
            globalServerUrl = (String) context.getVariable(stringTable[13]);
            upgradeMode = (String) context.getVariable(stringTable[59]);
            // This compiler variable only decides overrideMode further down.
            appSetting = context.getCompilerVariable(stringTable[93]);
            installationPath =
                    (String) context.getVariable(stringTable[51]);

            // A blank server URL stops the action here; the guard also keeps resolveGpsUrls from
            // calling equalsIgnoreCase on a null defaultUrl.
            if (globalServerUrl == null || globalServerUrl.trim().length() == 0) {
                try {
                    // Each error dialog in this method is wrapped so that a failure to display it
                    // only prints a stack trace and the method still returns.
                    InstallUtil.displayErrorMessage(progressInterface,
                            InstallUtil.isUnattended(context),
                            new String[]{stringTable[31]});
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // With the uninstall property unset this returns false; with it set to true the
                // action reports success although nothing was checked.
                return uninstall;
            }
            // upgradeMode must be non-blank because later lines call equalsIgnoreCase on it
            // without a null check.
            if (upgradeMode == null || upgradeMode.trim().length() == 0) {
                try {
                    InstallUtil.displayErrorMessage(progressInterface,
                            InstallUtil.isUnattended(context),
                            new String[]{stringTable[40]});
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return uninstall;
            }

            String[] gpsUrls = resolveGpsUrls(context, globalServerUrl,
                    upgradeMode);
            // Progress starts at 0 and moves in phases: up to 10 while profiles load, 40 after
            // checkers are built, 80 during the checks, 90 when the URL is recorded and 100 at the
            // end.
            progressInterface.setStatusMessage(stringTable[61]);
            progressInterface.setPercentCompleted(0);

            // Point the system profile configuration at the system path.
            System.setProperty(stringTable[10], systemPath);
            // The second property is the installation path joined with a fixed suffix from the
            // table.
            System.setProperty(stringTable[53],
                    StringUtils.concatenate(installationPath,
                            stringTable[68], ""));
            SystemProfile.setFile(FileUtils.getFixedPath(systemPath));

            // Check if override is required
            if ((action == null ? "" : action).equals(stringTable[100])) {
                // This comparison is case-sensitive, unlike the skip check above. Only the first
                // resolved URL is replaced, by the matching profile setting, with the current
                // first URL passed as the default value.
                gpsUrls[0] =
                        SystemProfile.getProfileSetting(stringTable[6],
                                gpsUrls[0]);
            }

            // The joined URL text is used only in the upgrade log line inside the loop.
            StringBuilder sb = new StringBuilder();
            for (String s : gpsUrls) {
                sb.append(s).append(stringTable[19]);
            }

            // override default urls
            boolean overrideMode = false;
            // The commons-lang equalsIgnoreCase accepts a null appSetting and then gives false,
            // leaving overrideMode off.
            if (org.apache.commons.lang.StringUtils.equalsIgnoreCase(stringTable[28], appSetting)) {
                overrideMode = true;
            }

            // Perform tests for each user
            List<ConnectivityChecker> checkers =
                    new ArrayList<ConnectivityChecker>();
            try {
                progressInterface.setStatusMessage(stringTable[84]);
                progressInterface.setPercentCompleted(10);
                // A null or empty profile array builds no checkers and skips the server URL reset;
                // doConnectivityCheck then finds an empty list and reports success.
                UserProfile[] profiles = SystemProfile.getUserProfiles();
                if (profiles != null && profiles.length > 0) {
                    // Integer division spreads 40 percent over the profiles: 3 profiles give steps
                    // of 13, while more than 40 profiles give 0, so the bar does not move for
                    // them.
                    int userStep = 40 / profiles.length;

                    for (UserProfile profile : profiles) {
                        progressInterface.setStatusMessage(
                                stringTable[71] + profile.
                                        getName() +
                                        stringTable[90]);
                        if (!InstallUtil.isUnattended(context)) {
                            // The bar is not animated in unattended installs; each step is capped
                            // at 40 percent.
                            animateProgress(progressInterface,
                                    progressInterface.getPercentCompleted()
                                            + userStep, 40);
                        }
                        ConnectivityChecker configChecker =
                                new ConnectivityChecker(
                                        connectivityMethod, profile);
                        // Every checker gets the same override flag and the same resolved URL
                        // list.
                        configChecker.setOverrideGpsUrl(overrideMode);
                        configChecker.setDefaultGpsUrls(gpsUrls);
                        // The per-user log line is written only for upgrade installations.
                        if (InstallUtil.isInstallationUpgrade(context)) {
                            InstallUtil.logUpdate(
                                    stringTable[91] +
                                            overrideMode +
                                            stringTable[85] + profile.getName() +
                                            stringTable[69] +
                                            sb);
                        }
                        checkers.add(configChecker);
                    }
                    // reset the cached server url sets
                    ServerUrlManager.init();
                    ServerUrlManager.updateServerUrlSets();
                }
            } catch (Throwable t) {
                try {
                    InstallUtil.displayErrorMessage(progressInterface,
                            InstallUtil.isUnattended(context),
                            new String[]{stringTable[36], t.getMessage()});
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return uninstall;
            }

            // For these two upgrade modes on Windows the action pauses through waitWithStatus
            // before checking.
            if (upgradeMode.equalsIgnoreCase(stringTable[2])
                    || upgradeMode.equalsIgnoreCase(stringTable[30])) {
                if (Util.isWindows()) {
                    // waitWithStatus returns true whether or not its sleep completes, so this
                    // error branch depends only on that method.
                    if (!waitWithStatus(progressInterface)) {
                        try {
                            InstallUtil.displayErrorMessage(progressInterface,
                                    InstallUtil.isUnattended(context),
                                    new String[]{stringTable[62]});
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        doNothing();
                    }
                }
            }

            // A false result means doConnectivityCheck has already shown the failure to the user.
            if (!doConnectivityCheck(context, progressInterface, checkers)) {
                if (Util.isWindows()) {
                    // isAllowed returns true, so this block depends only on Windows and the two
                    // upgrade modes; it switches the bar to indeterminate and shows a detail
                    // message.
                    if (isAllowed() && (upgradeMode.equalsIgnoreCase(
                            stringTable[75]) ||
                            upgradeMode.equalsIgnoreCase(
                                    stringTable[30]))) {
                        ProgressInterface prog = context.getProgressInterface();
                        prog.setIndeterminateProgress(true);
                        prog.setDetailMessage(stringTable[73]);

                        doNothing();
                    }
                }
                return uninstall;
            }
            // The same Windows and upgrade-mode condition as the failure path, here with a message
            // for the successful check.
            if (Util.isWindows()) {
                if (isAllowed() && (upgradeMode.equalsIgnoreCase(
                        stringTable[75]) ||
                        upgradeMode.equalsIgnoreCase(stringTable[30]))) {
                    ProgressInterface prog = context.getProgressInterface();
                    prog.setIndeterminateProgress(true);
                    prog.setDetailMessage(stringTable[97]);

                    doNothing();
                }
            }

            // Remember the server url that was last reachable
            if (checkers.size() > 0) {
                // Only the first checker's last reachable URL is recorded.
                ConnectivityChecker firstChecker = checkers.get(0);
                progressInterface.setStatusMessage(stringTable[98]);
                if (!InstallUtil.isUnattended(context)) {
                    // Moves the bar from wherever the checks left it up to 90.
                    animateProgress(progressInterface, 90, 90);
                }
                if (firstChecker.getLastReachableGpsUrl() != null) {
                    String reachableUrl =
                            firstChecker.getLastReachableGpsUrl().toString();
                    // The whole list is stored when the reachable URL belongs to it: if it is one
                    // of three system profile URLs, the variable gets all three joined by the
                    // helper, not just the one. The system profile list is tested first. A URL in
                    // neither list is stored alone, and commons-lang contains gives false for a
                    // null array.
                    if (ArrayUtils.contains(
                            firstChecker.getSystemProfileGpsUrls(), reachableUrl)) {
                        reachableUrl = net.zalnoren.common.lang.ArrayUtils.toString(
                                firstChecker.getSystemProfileGpsUrls(), null, null, "");
                    } else if (ArrayUtils.contains(
                            firstChecker.getDefaultGpsUrls(), reachableUrl)) {
                        reachableUrl = net.zalnoren.common.lang.ArrayUtils.toString(
                                firstChecker.getDefaultGpsUrls(), null, null, "");
                    }
                    // The variable is set only when the first checker reports a reachable URL.
                    context.setVariable(stringTable[104], reachableUrl);
                }
            }

            progressInterface.setStatusMessage(stringTable[1]);
            if (!InstallUtil.isUnattended(context)) {
                animateProgress(progressInterface, 100, 100);
            }

            // successful connection
            context.setVariable(stringTable[106], stringTable[55]);
            InstallUtil.logUpdate(stringTable[24] + this.getClass().getName());
            return true;
        } catch (Throwable t) {
            // rethrow lets checked throwables leave install unwrapped; the throw keyword only
            // satisfies the compiler, as rethrow never returns.
            throw CheckConnectivityAction.<RuntimeException>rethrow(t);
        }
    }

    /**
     * Maps the server name given by the user to the compiler variable that holds its URL. One
     * upgrade type has its own four name pairs; every other type, null included, uses the second
     * set. Names are compared without case, unmatched names fall back to a default variable per
     * branch, and defaultUrl must be non-null. A single-element array goes through InstallUtil's
     * escape cleanup before being returned.
     */
    private String[] resolveGpsUrls(InstallerContext context,
                                    String defaultUrl,
                                    String upgradeType) {
        String[] defaultGpsUrls;
        if (upgradeType != null &&
                upgradeType.equalsIgnoreCase(stringTable[81])) {
            if (defaultUrl.equalsIgnoreCase(stringTable[102]) ||
                    defaultUrl.equalsIgnoreCase(stringTable[56])) {
                defaultGpsUrls =
                        new String[]{
                                context.getCompilerVariable(stringTable[58])};
            } else if (defaultUrl.equalsIgnoreCase(stringTable[15]) ||
                    defaultUrl.equalsIgnoreCase(stringTable[79])) {
                defaultGpsUrls =
                        new String[]{
                                context.getCompilerVariable(stringTable[3])};
            } else if (defaultUrl.equalsIgnoreCase(stringTable[21]) ||
                    defaultUrl.equalsIgnoreCase(
                            stringTable[65])) {
                defaultGpsUrls =
                        new String[]{
                                context.getCompilerVariable(stringTable[35])};
            } else {
                defaultGpsUrls =
                        new String[]{
                                context.getCompilerVariable(stringTable[8])};
            }
        } else if (defaultUrl.equalsIgnoreCase(stringTable[20]) ||
                defaultUrl.equalsIgnoreCase(stringTable[5])) {
            defaultGpsUrls =
                    new String[]{
                            context.getCompilerVariable(stringTable[47])};
        } else if (defaultUrl.equalsIgnoreCase(
                stringTable[70]) ||
                defaultUrl.equalsIgnoreCase(
                        stringTable[83])) {
            defaultGpsUrls =
                    new String[]{
                            context.getCompilerVariable(stringTable[22])};
        } else if (defaultUrl.equalsIgnoreCase(
                stringTable[57]) ||
                defaultUrl.equalsIgnoreCase(
                        stringTable[27])) {
            defaultGpsUrls =
                    new String[]{
                            context.getCompilerVariable(stringTable[38])};
        } else {
            defaultGpsUrls =
                    new String[]{
                            context.getCompilerVariable(stringTable[0])};
        }

        return InstallUtil.removeUnecessaryEscapeCharactersFromUrls(
                defaultGpsUrls);
    }


    /**
     * Shows two status messages in a row and sleeps one second; an interrupted sleep is ignored,
     * and the result is true in every case.
     */
    private boolean waitWithStatus(ProgressInterface progress) {
        try {
            progress.setStatusMessage(stringTable[39]);
            progress.setStatusMessage(stringTable[86]);
            Thread.sleep(1000);
        } catch (Exception e) {
            // do nothing
        }
        return true;
    }


    /**
     * Has an empty body; the calls in install have no effect.
     */
    private void doNothing() {
        // Nothing
    }


    /**
     * Returns true in every case, so the conditions that use it depend only on their other terms.
     */
    private boolean isAllowed() {
        return true;
    }

    /**
     * Runs each checker in list order and turns failures into one report. Returns true and sets
     * the status variable when there are no failures or no checkers, or when the user cancels the
     * URL prompt; returns false after showing any other failure.
     */
    protected boolean doConnectivityCheck(InstallerContext context,
                                          ProgressInterface progressInterface,
                                          List<ConnectivityChecker> configurationCheckers) {
        try {
            List<String> usersNotFound = new ArrayList<String>();
            List<String> connectionFailedUsers = new ArrayList<String>();
            if (configurationCheckers.size() > 0) {
                // Spreads 40 percent over the checkers, capped at 80: four checkers after the 40
                // reached in install move the bar by 10 each.
                int userStep = 40 / configurationCheckers.size();
                for (ConnectivityChecker checker : configurationCheckers) {
                    try {
                        progressInterface.setStatusMessage(
                                stringTable[52] +
                                        checker.getAccount() +
                                        stringTable[50]);
                        InstallUtil.logUpdate(
                                stringTable[82] +
                                        checker.getAccount() +
                                        stringTable[99]);
                        if (!InstallUtil.isUnattended(context)) {
                            animateProgress(progressInterface,
                                    progressInterface.getPercentCompleted()
                                            + userStep, 80);
                        }
                        // Only failed connections and missing users are caught per user, so the
                        // loop goes on for the rest; any other exception ends the loop and is
                        // handled by the outer catch clauses below.
                        checker.checkConnectivity();
                    } catch (GlobalConnectivityProfileException e) {
                        e.printStackTrace();
                        connectionFailedUsers.add(checker.getAccount());
                    } catch (UserNotFoundException e) {
                        e.printStackTrace();
                        usersNotFound.add(checker.getAccount());
                    }
                }
                // When both kinds of failure occur one combined report is shown; otherwise only
                // the kind that occurred is reported.
                if (!usersNotFound.isEmpty() && !connectionFailedUsers.isEmpty()) {
                    showAllFailures(context, progressInterface, usersNotFound,
                            connectionFailedUsers);
                    return false;
                }

                if (!usersNotFound.isEmpty()) {
                    showUserNotFound(context, progressInterface,
                            usersNotFound);
                    return false;
                }

                if (!connectionFailedUsers.isEmpty()) {
                    showConnectionFailures(context, progressInterface,
                            connectionFailedUsers);
                    return false;
                }
            }
        } catch (GlobalServerResponseErrorException e) {
            // The outer catch clauses are tried in order and the first matching type handles the
            // exception; each except the GlobalProfileException one shows an error and returns
            // false.
            showServerResponseError(context, progressInterface, e);
            return false;
        } catch (ProfileException e) {
            showProfileError(context, progressInterface, e);
            return false;
        } catch (ConnectivityException e) {
            showConnectivityError(context, progressInterface, e);
            return false;
        } catch (GlobalProfileException e) {
            // Display error to user and allow user to change input
            StringBuffer sb = new StringBuffer(stringTable[74]);
            // A nested exception contributes the messages of its whole chain; any other
            // contributes only its localized message.
            if (e instanceof NestedProfileException) {
                sb.append(((NestedProfileException) e).getAllMessages())
                        .
                                append("\n");
            } else {
                sb.append(e.getLocalizedMessage()).append("\n");
            }

            // Log the error; a failure to log only prints its stack trace.
            try {
                InstallUtil.logUpdate(
                        stringTable[101] + e.getMessage());
            } catch (Exception logException) {
                logException.printStackTrace();
            }


            // The prompt text ends with a further fixed line asking for input.
            sb.append(stringTable[92]);
            String input = null;
            // Unattended installs take the cancel path without prompting
            int result = 0;
            // Result 2 matches JOptionPane.CANCEL_OPTION, so unattended installs skip the dialogs
            // and take the cancel branch below.
            if (InstallUtil.isUnattended(context)) {
                result = 2;
            }

            // Prompts until non-blank text is entered or the user picks something other than Yes;
            // a cancelled input dialog gives null, which counts as blank.
            while (result == 0 && org.apache.commons.lang.StringUtils.isBlank(input)) {
                input = JOptionPane.showInputDialog(null, sb,
                        stringTable[16],
                        JOptionPane.ERROR_MESSAGE);

                // Stop asking once a value has been entered
                if (!org.apache.commons.lang.StringUtils.isBlank(input))
                    break;

                // The confirm dialog is shown only after a blank or cancelled entry.
                StringBuffer sb2 = new StringBuffer(stringTable[107]);
                sb2.append(stringTable[96]);
                sb2.append(stringTable[34]);
                sb2.append(stringTable[60]);

                // Yes gives 0 and prompts again, No gives 1, Cancel gives 2 and closing the dialog
                // gives CLOSED_OPTION, which is -1.
                result = JOptionPane.showConfirmDialog(null, sb2,
                        stringTable[18],
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.ERROR_MESSAGE);

                // Later prompts use a different message from the first one.
                sb = new StringBuffer(stringTable[64]);
            }
            // Result 0 here means non-blank text was entered, because the loop only ends with 0
            // through the break.
            if (result == 0) {
                for (ConnectivityChecker checker : configurationCheckers) {
                    // The entered text becomes the URL list of every checker, and override mode is
                    // forced on whatever the compiler setting was.
                    checker.setDefaultGpsUrls(org.apache.commons.lang.StringUtils.split(input, ""));
                    checker.setOverrideGpsUrl(true);
                }
                // The check runs again on the same checkers, so a further GlobalProfileException
                // prompts again, one recursion level per attempt.
                if (!doConnectivityCheck(context, progressInterface,
                        configurationCheckers)) {
                    return false;
                } else {
                    // If the nested call ended through cancel, its status is kept and true is
                    // returned at once.
                    if (stringTable[103].equalsIgnoreCase((String)
                            context.getVariable(stringTable[106]))) {
                        return true;
                    } else {
                        context.setVariable(stringTable[106],
                                stringTable[94]);
                    }
                }
            } else if (result == 2 || result == JOptionPane.CLOSED_OPTION) {
                // Cancelling or closing the dialog records the cancel status and lets the
                // installer continue.
                context.setVariable(stringTable[106],
                        stringTable[103]);
                return true;
            } else if (result == 1) {
                // No returns false without showing a further message.
                return false;
            }
        } catch (Throwable t) {

            // Catches any other throwable, including exceptions thrown by the show helpers above;
            // it shows the message, logs the whole message chain and the error, and returns false.
            try {
                InstallUtil.displayErrorMessage(progressInterface,
                        InstallUtil.isUnattended(context),
                        new String[]{
                                stringTable[105] + t.getMessage(),
                                stringTable[87]});
                InstallUtil.logUpdate(stringTable[4] +
                        ExceptionUtils.getAllMessages(t));
                InstallUtil.logUpdateError(stringTable[12], t);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        // successful connection
        context.setVariable(stringTable[106], stringTable[94]);
        // Reached after clean checks, an empty checker list or a successful retry that was not
        // cancelled.
        return true;
    }

    /**
     * Joins the failed accounts in list order and shows one message, worded by whether one or
     * several accounts failed.
     */
    private void showConnectionFailures(InstallerContext context,
                                        ProgressInterface progressInterface,
                                        List<String> connectionFailedUsers) throws Exception {
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < connectionFailedUsers.size(); i++) {
            sb.append(connectionFailedUsers.get(i));
            if (i < connectionFailedUsers.size() - 1) {
                sb.append("");
            }
        }
        // Exactly one account uses the singular message pair; two or more use the plural pair
        // below.
        if (connectionFailedUsers.size() == 1) {
            InstallUtil.displayErrorMessage(progressInterface,
                    InstallUtil.isUnattended(context),
                    new String[]{stringTable[33] + sb +
                            stringTable[46]});
            return;
        }
        InstallUtil.displayErrorMessage(progressInterface,
                InstallUtil.isUnattended(context),
                new String[]{
                        stringTable[14] +
                                sb +
                                stringTable[42]});
    }

    /**
     * Joins the missing accounts in list order and shows one message, worded by whether one or
     * several accounts are missing.
     */
    private void showUserNotFound(InstallerContext context,
                                  ProgressInterface progressInterface,
                                  List<String> usersNotFound) throws Exception {
        StringBuilder sb = new StringBuilder("");

        for (int i = 0; i < usersNotFound.size(); i++) {
            sb.append(usersNotFound.get(i));
            if (i < usersNotFound.size() - 1) {
                sb.append("");
            }
        }
        if (usersNotFound.size() == 1) {
            InstallUtil.displayErrorMessage(progressInterface,
                    InstallUtil.isUnattended(context),
                    new String[]{stringTable[41] + sb +
                            stringTable[66]});
            return;
        }
        InstallUtil.displayErrorMessage(progressInterface,
                InstallUtil.isUnattended(context),
                new String[]{
                        stringTable[29] +
                                sb +
                                stringTable[95]});
    }

    /**
     * Lists missing users first and then failed accounts in a single message; unlike the other two
     * helpers it has no singular wording.
     */
    private void showAllFailures(InstallerContext context,
                                 ProgressInterface progressInterface,
                                 List<String> usersNotFound,
                                 List<String> connectionFailedUsers) throws Exception {
        StringBuilder sb = new StringBuilder("");

        for (int i = 0; i < usersNotFound.size(); i++) {
            sb.append(usersNotFound.get(i));
            if (i <= usersNotFound.size() - 1) {
                sb.append("");
            }
        }
        for (int i = 0; i < connectionFailedUsers.size(); i++) {
            sb.append(connectionFailedUsers.get(i));
            if (i < connectionFailedUsers.size() - 1) {
                sb.append("");
            }
        }
        InstallUtil.displayErrorMessage(progressInterface,
                InstallUtil.isUnattended(context),
                new String[]{
                        stringTable[25] + sb +
                                stringTable[63]});
    }

    /**
     * Builds the message from the server URI and connection type carried by the exception, shows
     * it, then logs every message in the exception's chain.
     */
    private void showConnectivityError(InstallerContext context,
                                       ProgressInterface progressInterface,
                                       ConnectivityException e) {
        StringBuilder errorMsg = new StringBuilder(stringTable[54]);

        errorMsg.append(e.getServerUri());
        errorMsg.append(stringTable[48]);
        errorMsg.append(e.getConnectionType());
        errorMsg.append(stringTable[23]);
        errorMsg.append(stringTable[49]);

        try {
            InstallUtil.displayErrorMessage(progressInterface,
                    InstallUtil.isUnattended(context),
                    new String[]{errorMsg.toString()});
            InstallUtil.logUpdate(
                    stringTable[76] +
                            ExceptionUtils.getAllMessages(e));
        } catch (Exception e2) {
            // Worst case, print the stack trace
            e2.printStackTrace();
        }
    }

    /**
     * Starts the message with the exception's own text, adds fixed help lines, shows it and logs
     * the exception message.
     */
    private void showProfileError(InstallerContext context,
                                  ProgressInterface progressInterface,
                                  ProfileException e) {
        StringBuilder errorMsg = new StringBuilder(e.getMessage());
        errorMsg.append("\n");
        errorMsg.append(stringTable[72]);
        errorMsg.append("\n");
        errorMsg.append(stringTable[77]);
        errorMsg.append(stringTable[88]);
        errorMsg.append(stringTable[87]);

        try {
            InstallUtil.displayErrorMessage(progressInterface,
                    InstallUtil.isUnattended(context),
                    new String[]{errorMsg.toString()});
            InstallUtil.logUpdate(
                    stringTable[11] + e.getMessage());
        } catch (Exception e2) {
            // Worst case, print the stack trace
            e2.printStackTrace();
        }
    }

    /**
     * Built like showProfileError, with its own help lines and log prefix.
     */
    private void showServerResponseError(InstallerContext context,
                                         ProgressInterface progressInterface,
                                         GlobalServerResponseErrorException e) {
        StringBuilder errorMsg = new StringBuilder(e.getMessage());
        errorMsg.append("\n");
        errorMsg.append(stringTable[89]);
        errorMsg.append("\n");
        errorMsg.append(stringTable[17]);
        errorMsg.append(stringTable[44]);
        errorMsg.append(stringTable[87]);

        try {
            InstallUtil.displayErrorMessage(progressInterface,
                    InstallUtil.isUnattended(context),
                    new String[]{errorMsg.toString()});
            InstallUtil.logUpdate(
                    stringTable[80] + e.getMessage());
        } catch (Exception e2) {
            // Worst case, print the stack trace
            e2.printStackTrace();
        }
    }

    /**
     * Raises the bar by one percent every 20 milliseconds until it reaches checkpoint. The cap is
     * checked before each step, so a target above the cap stops one past it: from 38 toward 50
     * with a cap of 40, the bar stops at 41. A bar already at or above checkpoint is left alone.
     */
    private void animateProgress(ProgressInterface progressInterface,
                                 int checkpoint, int maxCheckPoint) {
        while (progressInterface.getPercentCompleted() < checkpoint) {
            if (progressInterface.getPercentCompleted() > maxCheckPoint) {
                break;
            }
            int progress = progressInterface.getPercentCompleted() +
                    1;
            try {
                Thread.sleep(20);
                progressInterface.setPercentCompleted(progress);
            } catch (Throwable e) {
                // Swallow the exception
            }

        }
    }


    /**
     * The unchecked cast to T is erased at runtime, so any throwable, checked ones included, is
     * thrown as it is without wrapping.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Decodes the string table: chunks of XOR-encoded text, each chunk
    // length given by the character preceding it.
    static {
        // Fills the table in two blocks, one after the other. The first chunk of each block has a
        // fixed length; every later chunk's length is read from the character that precedes it,
        // which is why the offset is advanced by one before each substring.
        String[] table = new String[108];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = (char) 15;
        int offset = -1;
        boolean lastBlock = false;
        while (true) {
            offset++;
            char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                int key;
                // The key cycles with the character's position modulo 7 and starts again at the
                // first character of every chunk.
                switch (pos % 7) {
                    case 0:
                        key = 57;
                        break;
                    case 1:
                        key = 86;
                        break;
                    case 2:
                        key = 69;
                        break;
                    case 3:
                        key = 21;
                        break;
                    case 4:
                        key = 82;
                        break;
                    case 5:
                        key = 36;
                        break;
                    default:
                        key = 79;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            } while (pos < chars.length);
            // Decoded strings are interned, and count gives each one the next index in reading
            // order.
            table[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset < dataLength) {
                chunkLength = data.charAt(offset);
                continue;
            }
            // After the first block ends, lastBlock sends one more pass over the second block, and
            // the loop ends when that block runs out.
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = (char) 19;
            offset = -1;
            lastBlock = true;
        }
        // The table is published to the static field only after both blocks have been decoded.
        stringTable = table;
    }
}
