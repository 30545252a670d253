package nz.co.aldazo.hms2.client.update;

import java.util.EventObject;

/**
 * An update event. Its state is the update status it reports: 4 starting,
 * 5 failed, 6 done, 8 done and the program must restart. The update option
 * 3 marks an update applied at once, without asking.
 */
public class UpdateEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private final int state;

	/**
	 * Stays 0 unless set. UpdateManager sets it only for updates applied at once.
	 */
	private int updateOption;

	public UpdateEvent(Object source, int state)
	{
		super(source);
		this.state = state;
	}

	public int getState()
	{
		return state;
	}

	public int getUpdateOption()
	{
		return updateOption;
	}

	public void setUpdateOption(int updateOption)
	{
		this.updateOption = updateOption;
	}
}
