/*
 * Describes one file download by its URL, with either a file size or an error depending on which
 * constructor built it.
 */
package nz.co.aldazo.hms2.client.update;

import java.net.URL;

public class FileDownloadEvent extends DownloadEvent
{
	private static final long serialVersionUID = 7029805975876021160L;
	private URL url;
	private Throwable error;
	/**
	 * Left at 0 unless the size constructor is used.
	 */
	private int fileSize;
	
	public FileDownloadEvent(Object source, UpdateStatus status, URL downloadURL)
	{
		super(source, status);
		this.url = downloadURL;
	}
	
	public FileDownloadEvent(Object source, UpdateStatus status, URL downloadURL, int fileSize)
	{
		super(source, status);
		this.url = downloadURL;
		this.fileSize = fileSize;
	}
	
	/**
	 * Package-private, so only code in this package can report a download error.
	 */
	FileDownloadEvent(Object source, UpdateStatus status, URL downloadURL, Throwable error)
	{
		super(source, status);
		this.url = downloadURL;
		this.error = error;		
	}
	
	public int getFileSize()
	{
		return this.fileSize;
	}
	
	public URL getURL()
	{
		return this.url;
	}
	
	public Throwable getError()
	{
		return this.error;
	}
	
}
