/*
 * Downloads a zipped message template from a configured server, checks it against a separately
 * downloaded signature, and unpacks it into a local directory, while a modal dialog shows
 * progress. update starts a worker thread and then shows the dialog. The worker waits until the
 * dialog is visible, runs both downloads, verification and install, then closes the dialog in a
 * finally block. The dialog and its label are shared between the event thread and the worker. A
 * timestamp in the system profile makes the template request conditional.
 */
package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.zalnoren.common.security.CryptoProviderSettings;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.ServerUrlManager;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.httpclient.HttpConnectionClient;
import nz.co.aldazo.hms2.httpclient.HttpResponse;
import nz.co.aldazo.hms2.security.DefaultEncryptor;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.io.IOUtils;

public class TestMessageTemplateUpdater {

	public static final String SIGNER = "";
	
	/**
	 * Pattern and time zone are set once in the static block; formats the stored timestamp for the
	 * template request header.
	 */
	private static DateFormat dateFormat; 

	private static final String templateDirName; 
	private static final String templateFileSuffix; 
    
	private Frame parentFrame;
	private JDialog dialog;
	/**
	 * Written by setStatus from the worker thread, not the event thread.
	 */
	private JLabel messageLabel;

	/**
	 * Every dialog text, header name, profile key and URI part is looked up here by index.
	 */
	private final static String[] stringTable;

	static {
		// Decodes the string table from two encoded blocks of length-prefixed chunks
		String[] decoded = new String[35];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		// Length of the first chunk only; later chunk lengths are read from the encoded text
		// itself.
		int chunkLength = 'x';
		int pos = -1;
		int key = 121;
		boolean secondBlock = false;
		while (true) {
			// Steps over the length character; starting at -1 makes the first chunk begin at 0.
			++pos;
			char[] value = encoded.substring(pos, pos + chunkLength).toCharArray();
			for (int j = 0; j < value.length; j++) {
				int mask;
				// The mask cycles with position mod 7, and each character is XORed with key ^
				// mask, so XORing the same value again would restore it.
				switch (j % 7) {
					case 0:
						mask = 82;
						break;
					case 1:
						mask = 42;
						break;
					case 2:
						mask = 41;
						break;
					case 3:
						mask = 2;
						break;
					case 4:
						mask = 23;
						break;
					case 5:
						mask = 21;
						break;
					default:
						mask = 84;
						break;
				}
				value[j] = (char) (value[j] ^ (key ^ mask));
			}
			decoded[count++] = new String(value).intern();
			// Example: with pos 0 and length 5, the chunk is chars 0 to 4, pos becomes 5, char 5
			// gives the next length, and the next pass starts at 6.
			if ((pos += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(pos);
				continue;
			}
			if (secondBlock) {
				break;
			}
			// The first block is exhausted, so the loop restarts on the second block with its own
			// starting length and key; secondBlock stops the loop after it.
			encoded = "";
			encodedLength = encoded.length();
			chunkLength = '\u0012';
			pos = -1;
			key = 87;
			secondBlock = true;
		}
		stringTable = decoded;
		templateDirName = stringTable[4];
		templateFileSuffix = stringTable[6];
		dateFormat = new SimpleDateFormat(stringTable[31]);
		dateFormat.setTimeZone(TimeZone.getTimeZone(stringTable[8]));
	}

	/**
	 * The dialog is built at once, and initDialog reads the parent's size, so the parent must
	 * exist here.
	 */
	public TestMessageTemplateUpdater(Frame parent) {
		parentFrame = parent;
		initDialog();
	}
	
	private void initDialog() {
		dialog = new JDialog(parentFrame, stringTable[34], true);
		JPanel cp = new JPanel(new BorderLayout(50, 5));
		cp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		cp.add(createMessagePanel(), stringTable[12]); 
		dialog.setContentPane(cp);
		dialog.pack();

		// center dialog over parent frame
		Dimension dialogSize = dialog.getSize();
		Dimension frameSize = parentFrame.getSize();
		Point framePos = parentFrame.getLocation();
		int spareWidth = frameSize.width - dialogSize.width;
		int spareHeight = frameSize.height - dialogSize.height;
		// Example: frame 800x600 at (100,50) and dialog 520x90 give x = 100 + 140 = 240 and y = 50
		// + 255 = 305.
		int x = (int)framePos.getX() + (spareWidth / 2);
		int y = (int)framePos.getY() + (spareHeight / 2);
		dialog.setLocation(x, y);		
	}
	
	private JPanel createMessagePanel() {
		messageLabel = new JLabel(stringTable[27]);
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.add(messageLabel);
		// Fixes the size that pack gives the dialog.
		panel.setPreferredSize(new Dimension(500, 50));
		return panel;
	}
	
	public void update() {

		Thread t = new Thread() {
			public void run() {
				fetchTemplate();
			}
		};
		// The thread must start first, because setVisible on a modal dialog blocks until
		// closeDialog hides it.
		t.start();

		dialog.setVisible(true);
	}

	private void fetchTemplate() { // Runs as thread
	
		while (!dialog.isVisible()) pause(100);

		Debug.debug(stringTable[13]);

		HttpConnectionClient client = null;
		try {

		   	ServerUrlManager.setCurrentServerUrlSet();

			String serverUrl = ServerUrlManager.getTestMsgTemplateServerUriStr();
			
			ServerUrlManager.unsetCurrentServerUrlSet();

			client = HttpConnectionClient.getHttpConnectionClient(
					serverUrl,
					true, null);

			client.openConnection();

			// Only the path is kept as the request prefix; the host comes from the client built
			// from the full URL.
			String serverUri = new URI(serverUrl).getPath();

			// Defaults to 0 when the setting gives no value.
			long lastMod = Utils.getLongValue(SystemProfile.getProfileSetting(stringTable[17]), 0L);
			String ifModifiedSince = dateFormat.format(new Date(lastMod));

			NameValuePair[] headers = { new NameValuePair(stringTable[5], ifModifiedSince) };

			// Fetch the template zip file:

			String fetchPathStr = serverUri;

			String templateUriStr = fetchPathStr + "" + stringTable[25];

			InputStream is = null;
			long lastModified = 0;
			// A null response or any status other than 200, 304 or 404 raises an IOException, with
			// the error body included. The 304 and 404 cases return with no status message, and
			// finally still closes the dialog.
			HttpResponse res = client.get(templateUriStr, headers, false);
			if (res == null) {
				throw new IOException(stringTable[0] + templateUriStr);
			}
			else if (res.getStatusCode() == 304) {
				Debug.debug(stringTable[26]);
				return;
			}
			else if (res.getStatusCode() == 404) {
				Debug.debug(stringTable[20]);
				return;
			}
			else if (res.getStatusCode() != 200) {
				is = res.getContentStream();
				throw new IOException(stringTable[1] + res.getStatusCode() + stringTable[2] + templateUriStr + stringTable[22] +	IOUtils.toString(is));
			}
			else {
				is = res.getContentStream();
				lastModified = res.getLastModified();
			}

			setStatus(stringTable[29]);

			byte[] templateZipBytes = IOUtils.toByteArray(is);

			// Fetch the signature file:

			String signatureUriStr = fetchPathStr + "" + templateFileSuffix +
					stringTable[23]; 

			// This request sends no conditional header, so the signature is always fetched.
			res = client.get(signatureUriStr, false);
			if (res == null) {
				throw new IOException(stringTable[14] + signatureUriStr);
			}
			else if (res.getStatusCode() != 200) {
				is = res.getContentStream();
				throw new IOException(stringTable[18] + res.getStatusCode() + stringTable[28] + signatureUriStr + stringTable[30] +	IOUtils.toString(is));
			}
			else {
				is = res.getContentStream();
			}

			byte[] signatureBytes = IOUtils.toByteArray(is);

			// Verify the signature file against the template:

			verifySignature2(stringTable[33], templateZipBytes, signatureBytes);

			// Uncompress the template:

			installTemplate(templateZipBytes, lastModified);

			Debug.debug(stringTable[21]);
			setStatus(stringTable[16]);

		}
		catch (Exception e) {
			Debug.debug(stringTable[19], e);
			setStatus(stringTable[10]);
		}
		finally {
			closeDialog();
			if (client != null) {
				client.closeConnection();
			}
		}
		
	}

	private void closeDialog() {
		if (dialog != null) {
			dialog.setVisible(false);
			dialog.dispose();
		}
	}

	private void pause(long millis) {
		synchronized(getClass()) {
			try {
				// A timed wait on the class monitor serves as a sleep; an interrupt is swallowed
				// and just ends the pause early.
				getClass().wait(millis);
			}
			catch (InterruptedException e) {
			}
		}
	}

	private void setStatus(String status) {
		messageLabel.setText(status);
		messageLabel.validate();
		SwingUtilities.updateComponentTreeUI(dialog);
		// Keeps each message readable before the next step or before the dialog closes.
		pause(2000);
	}
	
	private void installTemplate(byte[] zipStreamBytes, long lastModified) throws Exception { // Uncompresses template zip file locally
		// Ensure the target directory exists

		File targetDir = FileUtils.getFixedPath(SystemProfile.getProfileSetting(stringTable[11]));
		if (!targetDir.exists()) {
			// Doesn't exist; may need to be created
			boolean success = targetDir.mkdirs();
			if (!success) {
				throw new IOException(stringTable[32] + targetDir.getAbsolutePath());
			}
		}
		else {
			// Exists; backup as timestamped copy
			backupDirectory(targetDir);
			
			// Clear the local template directory
			clearDirectory(targetDir);
		}

		FileUtils.unzipStream(targetDir, new ByteArrayInputStream(zipStreamBytes));

		SystemProfile.setProfileSetting(stringTable[15], "" + lastModified);
		// A failed store is only logged, so the installed template stays even if the timestamp is
		// not saved.
		try {
			SystemProfile.store();
		} 
		catch (IOException e) {
			Debug.debug(stringTable[9], e);
		}
	}

	private void verifySignature2(String signer, byte[] zipFileBytes, byte[] signatureBytes) throws Exception {
		try {
			DefaultEncryptor encryptor = new DefaultEncryptor();
			CryptoProviderSettings settings = CryptoProviderSettings.getDefaultSettings();
			encryptor.verifySignature(signer, zipFileBytes, signatureBytes, settings);
		}
		catch (Exception e) {
			throw new nz.co.aldazo.hms2.exception.SecurityException(stringTable[3], e); 
		}
	}

	private void backupDirectory(File dir) throws Exception { 
		// Copies the directory into a backup directory named with a timestamp.
		String timestampPath = new SimpleDateFormat(stringTable[24]).format(new Date());  
		File backupDir = FileUtils.getFixedPath(
			stringTable[7] + File.separator + dir.getName() + File.separator + timestampPath);  
		FileUtils.createDirectory(backupDir);
		FileUtils.copyDirectory(dir, backupDir);
	}
	
	private void clearDirectory(File dir) throws Exception { 
		// Removes the directory's contents but keeps the directory, which unzipStream then fills.
		org.apache.commons.io.FileUtils.cleanDirectory(dir);
	}
	
}
