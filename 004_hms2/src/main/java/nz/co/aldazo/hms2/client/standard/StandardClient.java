package nz.co.aldazo.hms2.client.standard;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import nz.co.aldazo.hms2.Application;
import nz.co.aldazo.hms2.ApplicationDefaults;
import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.ArchiveManager;
import nz.co.aldazo.hms2.client.Client;
import nz.co.aldazo.hms2.client.Scheduler;
import nz.co.aldazo.hms2.client.ipc.InterProcessCommunicator;
import nz.co.aldazo.hms2.client.task.Task;
import nz.co.aldazo.hms2.client.task.TaskFactory;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.config.StandardConfiguration;
import nz.co.aldazo.hms2.tool.AutomaticUserLogonHelper;
import nz.co.aldazo.hms2.tool.DefaultLogonHandler;

/**
 * The standard messaging client. It sets up the configuration, the session
 * logs, the connection manager, the task factory and the session display,
 * joins the updater, the archive purge and the inter-process server, and then
 * runs a session (the run task of the factory) at each time of its schedule.
 */
public class StandardClient extends Client implements Application {

    /** The version of the running client, as shown in its logs. */
    public static String version = SystemProfile.getProductFullVersion();

    /** The system profile setting that holds the operation mode. */
    private static final String CLIENT_MODE_SETTING = "client.mode";

    /** Time between two sessions of the default schedule. */
    private static final long DEFAULT_PERIOD = 2 * 60 * 60 * 1000L;

    private final Client.Mode mode;

    private StandardConfiguration configuration;
    private SessionEventLogger sessionEventLogger;
    private StandardConnectionManager connectionManager;
    private TaskFactory taskFactory;
    private StandardClientUI userInterface;
    private Scheduler scheduler;

    private Thread sessionThread;
    private volatile boolean stopped;
    private volatile Task runningTask;

    public StandardClient(Client.Mode mode) {
        this.mode = mode;
    }

    /**
     * Creates the client, logs on the given users (and, unless attended, the
     * users stored for logon at start), registers the client as the running
     * application and starts it.
     *
     * @param args the command line.
     * @param activeUsers the passphrases of the users to log on, by mailbox;
     * may be null.
     */
    public static void main(String[] args, Map activeUsers) throws Exception {
        // With no mode setting the choice follows the display: no screen runs unattended.
        Client.Mode mode = Client.Mode.valueOf(SystemProfile.getProfileSetting(CLIENT_MODE_SETTING));
        if (mode == null) {
            mode = GraphicsEnvironment.isHeadless() ? Client.Mode.UNATTENDED : Client.Mode.ATTENDED;
        }
        StandardClient client = new StandardClient(mode);
        if (activeUsers != null) {
            for (Iterator i = activeUsers.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                UserProfile user = SystemProfile.getUserProfileByMailbox((String) entry.getKey());
                if (user != null) {
                    user.setPassphrase((char[]) entry.getValue());
                    user.setActive(true);
                }
            }
        }
        // Users stored for automatic logon are added after the given ones. When both name the same
        // user, the stored passphrase wins.
        if (mode != Client.Mode.ATTENDED) {
            AutomaticUserLogonHelper helper = new AutomaticUserLogonHelper();
            for (String name : helper.getUserLogonStatusList().getUsersToLogOn()) {
                String passphrase = helper.getPassphrase(name);
                if (passphrase != null) {
                    UserProfile user = SystemProfile.getUserProfileByName(name);
                    if (user != null) {
                        user.setPassphrase(passphrase.toCharArray());
                        user.setActive(true);
                    }
                }
            }
        }
        // Registered before start, so the running application is known while the parts set up in
        // start come up.
        SystemProfile.setApplication(client);
        client.start();
    }

    public static void main(String[] args) throws Exception {
        main(args, null);
    }

    public Client.Mode getMode() {
        return mode;
    }

    public void start() throws Exception {
        configuration = new StandardConfiguration();
        sessionEventLogger = new SessionEventLogger(ApplicationDefaults.CLIENT_APPLICATION_NAME, configuration);
        connectionManager = new StandardConnectionManager();
        taskFactory = new TaskFactory(configuration, connectionManager);
        userInterface = new StandardClientUI(mode == Client.Mode.ATTENDED);
        scheduler = new Scheduler(ApplicationDefaults.DEFAULT_START_TIME, ApplicationDefaults.DEFAULT_STOP_TIME,
                DEFAULT_PERIOD);

        ClientUpdater.initialize();
        ArchiveManager.initialize();
        UpdateUtils.createUpdateMessageSpecs();
        InterProcessCommunicator.startServer();

        // The session thread starts last, after every part its sessions use has been created.
        stopped = false;
        sessionThread = new Thread(ApplicationDefaults.CLIENT_APPLICATION_NAME) {
            @Override
            public void run() {
                runSessions();
            }
        };
        sessionThread.start();
    }

    /**
     * Attended, lets the user log on first; then runs a session now and at
     * each scheduled time until stopped.
     */
    private void runSessions() {
        // Attended, the logon dialog has to finish before the first session runs.
        if (mode == Client.Mode.ATTENDED) {
            new DefaultLogonHandler(userInterface.getFrame()).logon(false);
        }
        while (!stopped) {
            // The first session runs at once; only later ones wait for the schedule.
            runSession();
            try {
                scheduler.waitForNextRun();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void runSession() {
        if (configuration.isReloadRequired()) {
            try {
                // A failed reload is logged and the session still runs with the profile already
                // loaded.
                SystemProfile.load();
            } catch (IOException e) {
                Log.getDefaultErrorLog().log(ApplicationDefaults.CLIENT_APPLICATION_NAME + " " + version, e);
            }
        }
        Task task = taskFactory.getTask(TaskFactory.TASK_RUN);
        // With no run task there is nothing to run, and nothing is logged for the session.
        if (task == null) {
            return;
        }
        task.setUI(userInterface);
        runningTask = task;
        try {
            task.perform();
        } catch (Throwable t) {
            Log.getDefaultErrorLog().log(ApplicationDefaults.CLIENT_APPLICATION_NAME + " " + version, t);
        } finally {
            // Cleared in finally so stop() only cancels a task that is still running.
            runningTask = null;
        }
        logSession();
    }

    /**
     * Moves the log of the session so far into the event log.
     */
    public void logSession() {
        if (sessionEventLogger != null) {
            sessionEventLogger.logSession();
        }
    }

    /**
     * Stops the sessions: cancels the running one and waits for it to end.
     */
    public void stop() {
        // Set before the task is cancelled, so the loop ends instead of starting another session.
        stopped = true;
        Task task = runningTask;
        if (task != null) {
            task.cancel();
        }
        Scheduler.runNow();
        // A thread that joins itself waits forever, so stop() called from the session thread skips
        // the join.
        if (sessionThread != null && sessionThread != Thread.currentThread()) {
            try {
                sessionThread.join();
            } catch (InterruptedException e) {
                if (Debug.isDebugMode(this)) {
                    Debug.debug(ApplicationDefaults.CLIENT_APPLICATION_NAME, e);
                }
            }
        }
        InterProcessCommunicator.stopServer();
        if (userInterface != null) {
            userInterface.close();
        }
    }

    /**
     * Stops the client and ends the program.
     */
    public void shutdown() {
        stop();
        // Exits only after stop() has returned, so the session has ended and the window is closed.
        System.exit(0);
    }
}
