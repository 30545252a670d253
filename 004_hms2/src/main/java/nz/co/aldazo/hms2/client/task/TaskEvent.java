package nz.co.aldazo.hms2.client.task;

import java.util.EventObject;

/**
 * An event raised by a task.
 */
public class TaskEvent
    extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * The task becomes the event source, returned by getSource().
     */
    public TaskEvent(Object task, String message) {
        super(task);
    }
}
