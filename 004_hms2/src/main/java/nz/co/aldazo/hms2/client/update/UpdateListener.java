package nz.co.aldazo.hms2.client.update;

/**
 * Told about updates: one is available, starting, or finished.
 */
public interface UpdateListener
{
	/**
	 * UpdateManager calls this on its downloader thread while holding the UpdateManager class
	 * lock.
	 */
	void onUpdateAvailable(UpdateEvent event);

	void onUpdateStarting(UpdateEvent event);

	void onUpdateFinished(UpdateEvent event);
}
