package nz.co.aldazo.hms2.connection;

import java.io.IOException;

import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.EncryptionException;
import nz.co.aldazo.hms2.exception.NegativeAcknowledgementException;

/**
 * Connection client for Mac clients. It keeps per-client file statistics and sends
 * them along with the sent and received notifications.
 */
public class MacConnectionClient extends ConnectionClient
{
	/**
	 * Stops the 'Still connected' timer for a client and forgets its statistics. The
	 * timer and statistics are removed even when the checks fail.
	 */
	public void stopSendingStillConnectedNotification(UserProfile profile) throws Exception
	{
		try
		{
			try
			{
				Parameters.checkNullPointer(profile, UserProfile.class, messages[0]);
				if (!isConnected())
					throw new IllegalStateException(messages[1]);
			}
			catch (Exception e)
			{
				throw passThrough(e);
			}
			Timer timer = timers.remove(profile);
			try
			{
				if (timer != null)
					timer.stop();
			}
			catch (Exception e)
			{
				throw passThrough(e);
			}
			store.remove(profile);
		}
		catch (Exception e)
		{
			Timer timer = timers.remove(profile);
			try
			{
				if (timer != null)
					timer.stop();
			}
			catch (Exception ex)
			{
				throw passThrough(ex);
			}
			store.remove(profile);
			throw e;
		}
	}

	/**
	 * This sends a disconnected message to a client.
	 * 
	 * @param profile A UserProfile for the client that we need to send a disconnected
	 *                notification to.
	 */
	public void sendDisconnectedNotification(UserProfile profile) throws Exception
	{
		try
		{
			super.sendDisconnectedNotification(profile, ConnectionMessage.Type.DISCONNECTED);
			
			// Remove the client from the 'store'.
			store.remove(profile);
		}
		catch (Exception e)
		{
			// Remove the client from the 'store'.
			store.remove(profile);
			throw e;
		}
	}
	
	/**
	 * This tells a client how many files we've just sent them and how many bytes that is.
	 * 
	 * @param profile A UserProfile for the client that we need to send the notification to.
	 * @param fileCount The number of files we've just sent to the client.
	 * @param byteCount The number of bytes that the files we've just sent are composed of.
	 * @throws IOException if we have some kind of I/O error.
	 * @throws IllegalStateException if the client is not currently connected.
	 */
	public void sendFileSentNotification(UserProfile profile, int fileCount, long byteCount) throws EncryptionException, IOException, NegativeAcknowledgementException
	{
		Parameters.checkNullPointer(profile, UserProfile.class, messages[6]);
		Parameters.checkNegativeValue(byteCount, messages[3]);
		Parameters.checkNegativeValue(fileCount, messages[7]);
		if (!this.isConnected())
			throw new IllegalStateException(messages[2]);
		
		// Look for the existence of a statistics object for this client.
		ConnectionClient.Data data = store.get(profile);
		if (data == null)
		{
			// Create a new stats storer.
			data = new ConnectionClient.Data();
			store.put(profile, data);
		}
		
		// Increment the stats.
		data.filesSent = data.filesSent + fileCount;
		data.bytesSent = data.bytesSent + byteCount;
		
		// Build the notification.
		Notification notification = new Notification(ConnectionMessage.Type.SENT);
		notification.setMailbox(profile.getMessaging().getMailbox());
		notification.setFileCount(data.filesSent);
		notification.setByteCount(data.bytesSent);
		
		// Send the notification.
		super.sendNotification(notification, profile);
	}
	
	private static final String[] messages;

	static
	{
		// The strings are stored as length-prefixed segments, each masked with a key and a rotating table.
		String[] decoded = new String[8];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char segmentLength = '\u000b';
		int position = -1;
		int key = 24;
		boolean lastPart = false;
		while (true)
		{
			position++;
			char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
			int index = 0;
			do
			{
				int mask;
				switch (index % 7)
				{
					case 0:
						mask = 125;
						break;
					case 1:
						mask = 78;
						break;
					case 2:
						mask = 27;
						break;
					case 3:
						mask = 101;
						break;
					case 4:
						mask = 114;
						break;
					case 5:
						mask = 53;
						break;
					default:
						mask = 4;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			}
			while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((position += segmentLength) < encodedLength)
			{
				segmentLength = encoded.charAt(position);
				continue;
			}
			if (lastPart)
				break;
			encoded = "";
			encodedLength = "".length();
			segmentLength = '\u000b';
			position = -1;
			key = 60;
			lastPart = true;
		}
		messages = decoded;
	}

	public void sendFileReceivedNotification(UserProfile profile, int fileCount, long byteCount) throws EncryptionException, IOException, NegativeAcknowledgementException
	{
		Parameters.checkNullPointer(profile, UserProfile.class, messages[6]);
		Parameters.checkNegativeValue(byteCount, messages[5]);
		Parameters.checkNegativeValue(fileCount, messages[4]);
		if (!this.isConnected())
			throw new IllegalStateException(messages[2]);
		
		// Look for the existence of a statistics object for this client.
		ConnectionClient.Data data = store.get(profile);
		if (data == null)
		{
			// Create a new stats storer.
			data = new ConnectionClient.Data();
			store.put(profile, data);
		}
		
		// Increment the stats.
		data.filesReceived = data.filesReceived + fileCount;
		data.bytesReceived = data.bytesReceived + byteCount;
		
		// Build the notification.
		Notification notification = new Notification(ConnectionMessage.Type.RECEIVED);
		notification.setMailbox(profile.getMessaging().getMailbox());
		notification.setFileCount(data.filesReceived);
		notification.setByteCount(data.bytesReceived);
		
		// Send the notification.
		super.sendNotification(notification, profile);
	}

	private static Exception passThrough(Exception e)
	{
		return e;
	}
}
