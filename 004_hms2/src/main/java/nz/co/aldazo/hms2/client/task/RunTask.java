/*
 * Runs a client session's tasks in a fixed order under a lock shared by every RunTask, so only one
 * session runs at a time. perform() takes the lock through acquire(), then runSession() gives each
 * task from the factory the same user profiles and runs it. After the tasks, it closes each
 * profile's messaging and GCS connections, and release() in a finally frees the lock and wakes
 * waiting runs. cancel() reaches the running task through a volatile field. The factory, timeout
 * and retention setters must be called before perform().
 */
package nz.co.aldazo.hms2.client.task;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.connection.global.request.ConnectionStatusType;

/**
 * Runs one client session: takes the session's tasks from the task factory
 * and performs them in order, then closes the connections they opened.
 * One session runs at a time: a session waits up to the run task timeout for
 * a running one to end, and a running session older than the retention time
 * is taken to be dead.
 */
public class RunTask extends AbstractTask {

    /** The tasks of a session, in the order they run. */
    private static final int[] SESSION_TASKS = {
        TaskFactory.TASK_BEFORE_CONNECTION_COMMAND,
        TaskFactory.TASK_OPEN_GCS_CONNECTION,
        TaskFactory.TASK_CERTIFICATE_EXPIRY_MONITORING,
        TaskFactory.TASK_MIGRATION,
        TaskFactory.TASK_OPEN_MESSAGING_CONNECTION,
        TaskFactory.TASK_PROCESS,
        TaskFactory.TASK_SEND,
        TaskFactory.TASK_HTTP_SEND,
        TaskFactory.TASK_HTTP_RECEIVE,
        TaskFactory.TASK_RECEIVE,
        TaskFactory.TASK_DEPROCESS,
        TaskFactory.TASK_DEPROCESS_PENDING,
        TaskFactory.TASK_ACKNOWLEDGE,
        TaskFactory.TASK_ACKNOWLEDGE_HTTP_SEND,
        TaskFactory.TASK_AFTER_CONNECTION_COMMAND
    };

    /**
     * Static, so the lock and the record of the running session are shared by all instances;
     * running and runningSince are only read and written while holding RUN_LOCK.
     */
    private static final Object RUN_LOCK = new Object();
    private static RunTask running;
    private static long runningSince = 0;

    private TaskFactory taskFactory;
    private long runTaskTimeout;
    private long runTaskRetention;
    private volatile Task currentTask;

    public void setTaskFactory(TaskFactory taskFactory) {
        this.taskFactory = taskFactory;
    }

    public void setRunTaskTimeout(long millis) {
        this.runTaskTimeout = millis;
    }

    public void setRunTaskRetention(long millis) {
        this.runTaskRetention = millis;
    }

    @Override
    public void cancel() {
        super.cancel();
        // Read once into a local, since runSession may set currentTask to null between the check
        // and the call.
        Task task = currentTask;
        if (task != null) {
            task.cancel();
        }
    }

    @Override
    public void perform() {
        setCancelled(false);
        setState(PERFORMING);
        if (!acquire()) {
            getConfiguration().getEventLog().log("A session is already running; this run is skipped");
            setState(CANCELLED);
            return;
        }
        try {
            runSession();
        } finally {
            release();
        }
    }

    private void runSession() {
        long start = System.currentTimeMillis();
        UserProfile[] profiles = getActiveUserProfiles();
        boolean taskFailed = false;
        try {
            for (int i = 0; i < SESSION_TASKS.length && !isCancelled(); i++) {
                Task task = taskFactory.getTask(SESSION_TASKS[i]);
                if (task == null) {
                    continue;
                }
                task.setUI(userInterface);
                task.setActiveUserProfiles(profiles);
                currentTask = task;
                task.perform();
                currentTask = null;
                // A failed task marks the session FAILED, but later tasks still run; only a
                // critical error stops the loop, and cancellation is checked before each task.
                if (task.getState() == FAILED) {
                    taskFailed = true;
                }
                if (task.isCriticalErrorOccurred()) {
                    break;
                }
            }
        } finally {
            currentTask = null;
            closeConnections(profiles);
        }
        if (isCancelled()) {
            setState(CANCELLED);
        } else {
            setState(taskFailed ? FAILED : SUCCEEDED);
        }
        logEventStatus(start, "session", getClass().getName(), String.valueOf(getState()));
    }

    private void closeConnections(UserProfile[] profiles) {
        for (int i = 0; i < profiles.length; i++) {
            // Each messaging close is guarded on its own, so its failure is logged and the GCS
            // close and the remaining profiles still go ahead.
            try {
                if (getConnectionManager().isMessagingConnected(profiles[i])) {
                    getConnectionManager().closeMessagingConnection(profiles[i]);
                }
            } catch (Exception e) {
                logToErrorLog(profiles[i].getName(), e, getSessionID(profiles[i]), getUsername(profiles[i]));
            }
            if (getConnectionManager().isGcsConnected(profiles[i])) {
                getConnectionManager().closeGcsConnectionQuietly(profiles[i],
                        ConnectionStatusType.CONVERSATION_COMPLETE,
                        getConnectionManager().getConnectionResultDetailData(profiles[i]));
            }
        }
        getConnectionManager().clearAll();
    }

    /**
     * Waits up to the run task timeout for the running session to end.
     */
    private boolean acquire() {
        long deadline = System.currentTimeMillis() + runTaskTimeout;
        synchronized (RUN_LOCK) {
            while (running != null) {
                long now = System.currentTimeMillis();
                // A holder older than the retention is taken over: with a retention of 60000 and a
                // session started 70000 ms ago, this run proceeds, and the old run's release then
                // leaves running alone because it no longer holds it.
                if (now - runningSince > runTaskRetention) {
                    break;
                }
                if (now >= deadline || isCancelled()) {
                    return false;
                }
                try {
                    // deadline - now is positive here because the now >= deadline check returned
                    // first, so wait never gets 0, which would wait without limit; with a timeout
                    // of 0, a busy lock is refused at once.
                    RUN_LOCK.wait(deadline - now);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            running = this;
            runningSince = System.currentTimeMillis();
            return true;
        }
    }

    private void release() {
        synchronized (RUN_LOCK) {
            if (running == this) {
                running = null;
            }
            RUN_LOCK.notifyAll();
        }
    }
}
