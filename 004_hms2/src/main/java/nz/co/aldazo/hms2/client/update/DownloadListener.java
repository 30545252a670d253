/*
 * Callbacks that receive a DownloadEvent when a download begins, progresses and ends.
 */
package nz.co.aldazo.hms2.client.update;

public interface DownloadListener
{

	void onDownloadBeginning(DownloadEvent detEvent);

	void onDownloadProgressing(DownloadEvent detEvent);

	void onDownloadEnded(DownloadEvent detEvent);
}
