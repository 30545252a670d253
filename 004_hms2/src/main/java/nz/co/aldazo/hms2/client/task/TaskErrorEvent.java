/*
 * Reports a task failure: a TaskEvent with the source task and message that also carries the
 * Throwable behind it, returned by getError.
 */
package nz.co.aldazo.hms2.client.task;

public class TaskErrorEvent
    extends TaskEvent {

    private static final long serialVersionUID = 5628888396759348518l;
    private Throwable error;

    public TaskErrorEvent(Object task, String message, Throwable error) {
        super(task, message);
        this.error = error;
    }

    public Throwable getError() {
        return this.error;
    }
}
