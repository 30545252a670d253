/*
 * Gives empty implementations of every DownloadListener and FileDownloadListener callback, so a
 * subclass overrides only the ones it needs; being abstract, it must be subclassed.
 */
package nz.co.aldazo.hms2.client.update;

public abstract class DownloadAdapter implements DownloadListener, FileDownloadListener
{

	public void onDownloadBeginning(DownloadEvent event)
	{
	}

	public void onDownloadProgressing(DownloadEvent event)
	{
	}

	public void onDownloadEnded(DownloadEvent event)
	{
	}

	public void onFileDownloadBeginning(FileDownloadEvent event)
	{
	}

	public void onFileDownloadEnded(FileDownloadEvent event)
	{
	}

	public void onFileDownloadError(FileDownloadEvent event)
	{
	}

}
