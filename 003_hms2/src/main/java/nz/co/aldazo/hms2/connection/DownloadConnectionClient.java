package nz.co.aldazo.hms2.connection;

import java.io.IOException;
import java.security.SecureRandom;

import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.EncryptionException;
import nz.co.aldazo.hms2.exception.NegativeAcknowledgementException;

/**
 * This class represents the client side of the download connection notifications.
 */
public class DownloadConnectionClient extends ConnectionClient
{

	/** The string table used by this class. */
	private static final String[] strings;

	static
	{
		// Decode the string table, chunk by chunk; each chunk after the first is preceded by its length
		String[] decoded = new String[2];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		int chunkLength = 11;
		int key = 81;
		int[] mask = { 65, 83, 66, 98, 103, 43, 26 };
		int position = -1;
		do
		{
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do
			{
				chars[index] = (char) (chars[index] ^ (key ^ mask[index % 7]));
				index++;
			}
			while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < encodedLength)
				chunkLength = encoded.charAt(position);
		}
		while (position < encodedLength);
		strings = decoded;
	}
	
	/**
	 * This method produces a download connnected notification packet and submits it to the HMS server for verification
	 * and further processing, and starts the keep-alive timer for the profile. If an encryption or I/O problem occurs,
	 * an exception is thrown.
	 * @param profile
	 * The user profile representing the sender. The profile allows for communication credentials and encryption 
	 * properties to be derived from it.
	 * @param dncd
	 * The download connected notification data created by the user application.
	 * @throws EncryptionException
	 * If the notification packet cannot be encrypted.
	 * @throws IOException
	 * If an I/O problem occurs creating the connection.
	 * @throws NegativeAcknowledgementException
	 * If the notification packet is not accepted, the notification method throws this exception.
	 */
	public void sendDownloadConnectedNotification(UserProfile profile, DownloadConnectionData dncd) 
			throws EncryptionException, IOException, NegativeAcknowledgementException,
			nz.co.aldazo.hms2.exception.SecurityException
	{
		Parameters.checkNullPointer(profile, UserProfile.class, strings[0]);

		// Create byte array with 128 random values
		byte[] randomData = new byte[128];
		new SecureRandom().nextBytes(randomData);
		
		// Sign the random data byte array
		byte[] signature = encryption.sign(randomData, profile.getGRAKeyManager().getSignatureKey(
				profile.getPassphrase()));
		
		// Create notification packet, add random data, signature and notification data and start the keep-alive timer
		Notification message = new Notification(ConnectionMessage.Type.DOWNLOAD_CONNECTED);
		message.setMailbox(profile.getMessaging().getMailbox());
		message.setSignatureData(randomData);
		message.setSignature(signature);
		message.setDownloadConnectionData(dncd);
		Timer timer = new Timer(240000L);
		timer.setTimerListener(new DownloadConnectionTimeListener(profile, dncd));
		timer.start();
		timers.put(profile, timer);
		sendNotification(message, profile);
	}
	
	/**
	 * Sends a download still connected notification to the server.
	 * @param profile
	 * The profile of the user.
	 * @param dncd
	 * The download connection data associated with this connection.
	 * @throws EncryptionException
	 * If the message cannot be encrypted.
	 * @throws IOException
	 * If an I/O problem occurs sending the notification.
	 * @throws NegativeAcknowledgementException
	 * If the notification packet is not accepted, the notification method throws this exception.
	 */
	public void sendDownloadKeepAliveNotification(UserProfile profile, DownloadConnectionData dncd) throws EncryptionException, IOException, NegativeAcknowledgementException
	{
		Parameters.checkNullPointer(profile, UserProfile.class, strings[0]);
		Notification message = new Notification(ConnectionMessage.Type.DOWNLOAD_STILL_CONNECTED);
		message.setMailbox(profile.getMessaging().getMailbox());
		message.setDownloadConnectionData(dncd);
		sendNotification(message, profile);
	}

	/**
	 * Sends a download disconnected notification to the server, and stops the keep-alive timer of the profile.
	 * @param profile
	 * The profile of the user.
	 * @param dncd
	 * The download connection data associated with this connection.
	 * @throws EncryptionException
	 * If the message cannot be encrypted.
	 * @throws IOException
	 * If an I/O problem occurs sending the notification.
	 * @throws NegativeAcknowledgementException
	 * If the notification packet is not accepted, the notification method throws this exception.
	 */
	public void sendDownloadDisconnectedNotification(UserProfile profile, DownloadConnectionData dncd) throws EncryptionException, IOException, NegativeAcknowledgementException
	{
		Parameters.checkNullPointer(profile, UserProfile.class, strings[1]);
		Notification message = new Notification(ConnectionMessage.Type.DOWNLOAD_DISCONNECTED);
		message.setMailbox(profile.getMessaging().getMailbox());
		message.setDownloadConnectionData(dncd);
		Timer timer = timers.remove(profile);
		if (timer != null)
			timer.stop();
		sendNotification(message, profile);
	}
	
	/**
	 * Sends a file downloaded notification to the server.
	 * @param profile
	 * The profile of the user.
	 * @param fdd
	 * The data associated with this notification.
	 * @throws EncryptionException
	 * If the message cannot be encrypted.
	 * @throws IOException
	 * If an I/O problem occurs sending the notification.
	 * @throws NegativeAcknowledgementException
	 * If the notification packet is not accepted, the notification method throws this exception.
	 */
	public void sendFileDownloadedNotification(UserProfile profile, FileDownloadData fdd) throws EncryptionException, IOException, NegativeAcknowledgementException
	{
		Parameters.checkNullPointer(profile, UserProfile.class, strings[0]);
		Data data = store.get(profile);
		if (data == null)
		{
			data = new Data();
			store.put(profile, data);
		}
		
		Notification message = new Notification(ConnectionMessage.Type.DOWNLOADED);
		message.setMailbox(profile.getMessaging().getMailbox());
		message.setDownloadConnectionData(fdd);
		sendNotification(message, profile);
	}
	
	/**
	 * Timer listener that sends a keep-alive notification for the given user profile and download connection data
	 * when the timer expires, then restarts the timer. Failures are passed to handleKeepAliveException.
	 */
	protected class DownloadConnectionTimeListener implements TimerListener
	{

		private UserProfile profile;
		
		private DownloadConnectionData data;
	
		public DownloadConnectionTimeListener(UserProfile profile, DownloadConnectionData data)
		{
			this.profile = profile;
			this.data = data;
		}

	 	public void onTimeExpired(TimerEvent event)
		{
			try
			{
	 			sendDownloadKeepAliveNotification(profile, data);
	 			((Timer) event.getSource()).restart();
	 		}
	 		catch (Exception error)
	 		{
	 			handleKeepAliveException(event, error);
	 		}
 		}
		
	}
}
