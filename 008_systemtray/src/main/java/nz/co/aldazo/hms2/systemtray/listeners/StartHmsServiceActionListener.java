/*
 * Action listener that asks the service executor to start the client service each time it fires,
 * adding no logic of its own.
 */
package nz.co.aldazo.hms2.systemtray.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import nz.co.aldazo.hms2.systemtray.executors.IServiceExecutor;

public class StartHmsServiceActionListener implements ActionListener
{
	private final IServiceExecutor executor;

	public StartHmsServiceActionListener(IServiceExecutor executor)
	{
		this.executor = executor;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		executor.startClientService();
	}
}
