/*
 * An event that pairs its source with the UpdateStatus given at construction and exposes that
 * status through a getter.
 */
package nz.co.aldazo.hms2.client.update;

import java.util.EventObject;

public class DataAvailableEvent extends EventObject
{

	private static final long serialVersionUID = 8959251031706140207L;

	private UpdateStatus updateStatus;

	public DataAvailableEvent(Object source, UpdateStatus status)
	{
		super(source);
		updateStatus = status;
	}

	public UpdateStatus getUpdateStatus()
	{
		return updateStatus;
	}
}
