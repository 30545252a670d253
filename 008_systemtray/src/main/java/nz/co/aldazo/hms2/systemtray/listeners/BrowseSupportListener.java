/*
 * Opens a fixed URL in the desktop's default browser when the action fires. If the URI is
 * malformed or the browser cannot be launched, it shows an error dialog over the given parent
 * component. The URL and parent are taken at construction and used for every later event.
 */
package nz.co.aldazo.hms2.systemtray.listeners;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JOptionPane;

import nz.co.aldazo.hms2.systemtray.executors.AbstractServiceExecutor;

public class BrowseSupportListener implements ActionListener
{
	/**
	 * The URL is kept as a plain string and only parsed into a URI on each event, so a bad value
	 * shows up as an error dialog at click time rather than here.
	 */
	private String url;
	private Component parent;


	public BrowseSupportListener(Component parent, String url)
	{
		int toggle = StopHmsServiceActionListener.toggleCount;
	    this.parent = parent;
		this.url = url;
		if (toggle != 0)
		{
			AbstractServiceExecutor.toggleFlag = !AbstractServiceExecutor.toggleFlag;
		}
	}

	@Override
	public void actionPerformed(ActionEvent ae)
	{
		try
		{
			// Returns silently when the platform has no desktop integration or no browse support,
			// so the user then gets neither a browser nor a dialog.
			if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			{
				// should not be running under this support level, don't do anything
				return;
			}
			Desktop.getDesktop().browse(new URI(url));
		}
		catch (IOException | URISyntaxException e)
		{
            // The dialog body has two lines, a fixed message followed by the exception's own text,
            // and the second message string is used as the title.
            JOptionPane.showMessageDialog(parent,
                    new String[] { messages[0], e.getMessage() },
                    messages[1], JOptionPane.ERROR_MESSAGE);
		}
	}

	private static final String[] messages;

	static
	{
		String[] decoded = new String[2];
		int index = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkSize = ',';
		int position = -1;
		while (true)
		{
			position++;
			char[] chars = encoded.substring(position, position + chunkSize).toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				chars[i] ^= i % 7 == 0 ? 116 : i % 7 == 1 ? 43 : i % 7 == 2 ? 9 : i % 7 == 3 ? 63 : i % 7 == 4 ? 117 : i % 7 == 5 ? 74 : 10;
			}
			decoded[index++] = new String(chars).intern();
			position += chunkSize;
			if (position >= encodedLength)
			{
				break;
			}
			// each following chunk is preceded by its length
			chunkSize = encoded.charAt(position);
		}
		messages = decoded;
	}
}
