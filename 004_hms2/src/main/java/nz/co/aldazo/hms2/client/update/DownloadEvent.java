/*
 * Event passed to DownloadListener callbacks, holding the source and the UpdateStatus given at
 * construction, with no setter.
 */
package nz.co.aldazo.hms2.client.update;

import java.util.EventObject;

public class DownloadEvent extends EventObject
{

	private static final long serialVersionUID = -7320976675000015378L;

	private UpdateStatus updateStatus;

	public DownloadEvent(Object source, UpdateStatus status)
	{
		super(source);
		updateStatus = status;
	}

	public UpdateStatus getUpdateStatus()
	{
		return updateStatus;
	}

}
