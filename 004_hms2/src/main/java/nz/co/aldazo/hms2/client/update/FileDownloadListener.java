/*
 * Callbacks for the start, end and failure of a single file download.
 */
package nz.co.aldazo.hms2.client.update;

public interface FileDownloadListener
{
	public void onFileDownloadBeginning(FileDownloadEvent downloadEvent);
	public void onFileDownloadEnded(FileDownloadEvent downloadEvent);
	public void onFileDownloadError(FileDownloadEvent downloadEvent);
}
