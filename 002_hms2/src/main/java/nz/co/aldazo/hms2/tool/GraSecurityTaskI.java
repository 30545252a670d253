package nz.co.aldazo.hms2.tool;

import nz.co.aldazo.hms2.UserProfile;

/**
 * Interface for controlling GRA backend tasks, such as starting the worker
 * thread, and getting back on the status of it
 */

public interface GraSecurityTaskI {
    /**
     * Completion progress value.
     */
    int completeTask = 100;
    /**
     * Method that starts the actual task. This should be called by the GUI or
     * batch layer.
     * <p/>
     * 
     * @param userProfile
     *            userProfile
     */
    void go(UserProfile userProfile);

    /**
     * Resets the task to the initial state.
     */
    void resetTask();

    /**
     * Determines if task has been cancelled.
     * <p/>
     * 
     * @return cancelled
     */
    boolean hasCancelled();

    /**
     * Returns the current completion status of the task.
     * <p/>
     * 
     * @return progress
     */
    int getCurrent();

    /**
     * Returns true if the task is completed.
     * <p/>
     * 
     * @return complete
     */
    boolean hasTaskCompleted();

    /**
     * Returns the message describing the current task.
     * <p/>
     * 
     * @return message
     */
    String getMessage();

    /**
     * Checks if the task has failed, if true message describes what failed.
     * <p/>
     * 
     * @return failed
     */
    boolean hasTaskFailed();

    /**
     * Method to get the underlying actual worker thread.
     * <p/>
     * 
     * @param i
     *            number
     * @return actual task
     */
    Object getActualTask(int i);
}
