package nz.co.aldazo.hms2.systemtray.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import nz.co.aldazo.hms2.systemtray.executors.IServiceExecutor;

/**
 * Runs HMS when the tray icon is double-clicked with the left button.
 */
public class TrayMouseAdapter extends MouseAdapter
{
	private final IServiceExecutor executor;

	public TrayMouseAdapter(IServiceExecutor executor)
	{
		this.executor = executor;
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		// Only a left-button double click starts a run. Single clicks and other buttons are
		// ignored.
		if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
		{
			executor.runHMS();
		}
	}
}
