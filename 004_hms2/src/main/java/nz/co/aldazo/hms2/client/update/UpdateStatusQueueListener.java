/*
 * Callback that UpdateStatusQueue.enqueue invokes on registered listeners whenever it returns true
 * for a newly queued status.
 */
package nz.co.aldazo.hms2.client.update;

public interface UpdateStatusQueueListener {
	public void onDataAvailable(DataAvailableEvent event);
}
