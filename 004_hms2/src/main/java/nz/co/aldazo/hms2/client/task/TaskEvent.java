package nz.co.aldazo.hms2.client.task;

import java.util.EventObject;

/**
 * An event raised by a task, carrying a message about it.
 */
public class TaskEvent
    extends EventObject {

    private static final long serialVersionUID = 1L;
    private String message;

    public TaskEvent(Object task, String message) {
        super(task);
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }
}
