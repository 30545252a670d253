/*
 * Connects the application's update lifecycle to the user interface and to shutdown, as one lazily
 * created instance registered with SystemProfile and UpdateManager. UpdateManager's callbacks
 * record whether an update exists and whether it has finished. In attended modes they show a
 * progress dialog while the update runs and a result dialog when it ends. In unattended modes they
 * start the update on a background thread instead. On shutdown, a pending update makes the
 * shutting-down thread wait until the finished flag is set.
 */
package nz.co.aldazo.hms2.client.standard;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import nz.co.aldazo.hms2.ShutdownEvent;
import nz.co.aldazo.hms2.ShutdownListener;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.client.Client;
import nz.co.aldazo.hms2.client.update.UpdateEvent;
import nz.co.aldazo.hms2.client.update.UpdateListener;
import nz.co.aldazo.hms2.client.update.UpdateManager;
import nz.co.aldazo.hms2.gui.DialogOwner;

public final class ClientUpdater implements ShutdownListener, UpdateListener
{
	private static final String[] strings;
	private static ClientUpdater instance;

	private JDialog startupDialog;
	/**
	 * Set by onUpdateAvailable and read by onShutdown to decide whether shutdown must wait for an
	 * update.
	 */
	private boolean updateAvailable;
	/**
	 * Set by onUpdateFinished; onShutdown's wait loop polls it.
	 */
	private boolean updateFinished;

	private ClientUpdater()
	{
	}

	public static void initialize()
	{
		getInstance();
	}

	/**
	 * Registration with both event sources happens only on the call that creates the instance, so
	 * later calls return the same listener without registering it again.
	 */
	public static ClientUpdater getInstance()
	{
		if (instance == null)
		{
			instance = new ClientUpdater();
			SystemProfile.addShutdownListener(instance);
			UpdateManager.addUpdateListener(instance);
		}

		return instance;
	}

	@Override
	public void onShutdown(ShutdownEvent e)
	{
		if (updateAvailable)
		{
			Client.Mode mode = ((StandardClient)SystemProfile.getApplication()).getMode();
			if (mode == Client.Mode.ATTENDED) // Never update in unattended mode
			{
				UpdateManager.update();
			}

			// The wait times out after 5 seconds and the flag is checked again, so shutdown ends
			// within about 5 seconds of onUpdateFinished running, even without a notify.
			while (!updateFinished)
			{
				synchronized (ClientUpdater.class)
				{
					try
					{
						ClientUpdater.class.wait(5000);
					}
					catch (Exception ex)
					{
					}
				}
			}
		}
	}

	@Override
	public void onUpdateAvailable(UpdateEvent e)
	{
		// The flag is set before the option-3 early return, so shutdown still waits for an update
		// that was announced with option 3.
		updateAvailable = true;

		if (e.getUpdateOption() == 3)
		{
			return;
		}

		StandardClient client = (StandardClient)SystemProfile.getApplication();
		Client.Mode mode = client.getMode();

		// Boolean.getBoolean reads a JVM system property, so either that property or one of the
		// two unattended modes starts the update without waiting for shutdown.
		if (Boolean.getBoolean(strings[0])
			|| mode == Client.Mode.UNATTENDED
			|| mode == Client.Mode.UNATTENDED_AUTO_STARTUP)
		{
			Thread performUpdateThread = new Thread(strings[4])
			{
				@Override
				public void run()
				{
					UpdateManager.update();

					// Always log the session after an update has finished
					((StandardClient)SystemProfile.getApplication()).logSession();
				}
			};
			performUpdateThread.start();
		}
	}

	@Override
	public void onUpdateStarting(UpdateEvent e)
	{
		if (e.getUpdateOption() == 3)
		{
			return;
		}

		StandardClient client = (StandardClient)SystemProfile.getApplication();
		Client.Mode mode = client.getMode();

		// The progress dialog appears only when the property named by strings[9] is false and the
		// client is in neither unattended mode.
		if (!Boolean.getBoolean(strings[9])
			&& mode != Client.Mode.UNATTENDED
			&& mode != Client.Mode.UNATTENDED_AUTO_STARTUP)
		{
			startupDialog = createStartupDialog();
			centerDialog(startupDialog);
			startupDialog.setVisible(true);
		}
	}

	@Override
	public void onUpdateFinished(UpdateEvent e)
	{
		// Set before the option check so that a waiting onShutdown is released for every update
		// option.
		updateFinished = true;

		if (e.getUpdateOption() == 3)
		{
			return;
		}

		StandardClient client = (StandardClient)SystemProfile.getApplication();
		Client.Mode mode = client.getMode();

		// This check reads the property named by strings[0], the same one onUpdateAvailable uses,
		// not the strings[9] property that onUpdateStarting checks.
		if (!Boolean.getBoolean(strings[0])
			&& mode != Client.Mode.UNATTENDED
			&& mode != Client.Mode.UNATTENDED_AUTO_STARTUP)
		{
			// The startup dialog is null when onUpdateStarting skipped it, so it is removed only
			// if it was created.
			if (startupDialog != null)
			{
				startupDialog.setVisible(false);
				startupDialog.dispose();
				startupDialog = null;
			}

			JDialog finishedDialog = createFinishedDialog(e.getState());
			centerDialog(finishedDialog);
			finishedDialog.setVisible(true);
		}
	}

	private JDialog createStartupDialog()
	{
		JDialog dialog = new JDialog(new DialogOwner(strings[11]), strings[2], false);
		JPanel dialogPanel = new JPanel(new BorderLayout(5, 5));
		dialogPanel.setBorder(BorderFactory.createEmptyBorder(30, 30, 30, 30));
		dialog.setContentPane(dialogPanel);

		String labelText = strings[6];
		JLabel statusLabel = new JLabel(labelText, JLabel.CENTER);
		dialogPanel.add(statusLabel, strings[1]);

		// The progress dialog ignores the window close button; only onUpdateFinished hides and
		// disposes it.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		return dialog;
	}

	private JDialog createFinishedDialog(int state)
	{
		// This dialog is modal, so setVisible(true) in onUpdateFinished blocks until the close
		// button hides it.
		final JDialog dialog = new JDialog(new DialogOwner(strings[8]), strings[3], true);

		JPanel dialogPanel = new JPanel(new BorderLayout(5, 20));
		dialogPanel.setBorder(BorderFactory.createEmptyBorder(30, 30, 10, 30));
		dialog.setContentPane(dialogPanel);

		// Update states 6 and 8 select the strings[7] message; every other state selects
		// strings[13].
		String messageText = state == 6
			|| state == 8
			? strings[7]
			: strings[13];
		JLabel status = new JLabel(messageText, JLabel.CENTER);

		dialogPanel.add(status, strings[5]);

		JButton closeButton = new JButton(strings[12]);
		closeButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				dialog.setVisible(false);
			}
		});

		JPanel panelPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		panelPanel.add(closeButton);

		dialogPanel.add(panelPanel, strings[10]);

		return dialog;
	}

	private void centerDialog(JDialog dialog)
	{
		// Packing first gives the dialog its preferred size, so getSize returns real dimensions;
		// for example, a 400x200 dialog on a 1920x1080 screen is placed at (760, 440).
		dialog.pack();

		Dimension size = dialog.getSize();
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension screenSize = tk.getScreenSize();
		dialog.setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);
	}

	/**
	 * Fills the class's string table by slicing the encoded data into length-prefixed pieces,
	 * XOR-ing each char with a repeating seven-value key, and then repeating the process over a
	 * second block.
	 */
	static
	{
		String[] decoded = new String[14];
		int offset = 0;
		String data = "";
		int dataLen = data.length();
		char key = '\013';
		int keyIdx = -1;
		boolean secondData = false;
		while (true)
		{
			keyIdx++;
			char[] chars = data.substring(keyIdx, keyIdx + key).toCharArray();
			int xorIdx = 0;
			do
			{
				int xorKey;
				switch (xorIdx % 7)
				{
					case 0: xorKey = '\034'; break;
					case 1: xorKey = '\005'; break;
					case 2: xorKey = 'S'; break;
					case 3: xorKey = '\012'; break;
					case 4: xorKey = '\015'; break;
					case 5: xorKey = '\020'; break;
					default: xorKey = 'R'; break;
				}

				chars[xorIdx] ^= xorKey;
				xorIdx++;
			}
			while (xorIdx < chars.length);

			decoded[offset++] = new String(chars).intern();

			keyIdx += key;
			if (keyIdx < dataLen)
			{
				key = data.charAt(keyIdx);
				continue;
			}

			if (secondData)
			{
				break;
			}

			// Continue with the second block of encoded strings
			data = "";
			dataLen = data.length();
			key = '\005';
			keyIdx = -1;
			secondData = true;
		}

		strings = decoded;
	}
}
