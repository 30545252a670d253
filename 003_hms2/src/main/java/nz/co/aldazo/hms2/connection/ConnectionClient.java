package nz.co.aldazo.hms2.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.encryption.Encryption;
import nz.co.aldazo.hms2.exception.EncryptionException;
import nz.co.aldazo.hms2.exception.NegativeAcknowledgementException;

/**
 * Client side of the connection server notifications, in the binary protocol of
 * {@link Notification} and {@link Acknowledgement}: each notification is POSTed in its own
 * HTTP/1.0 request to the connection server and answered by an acknowledgement.
 */
public class ConnectionClient implements HttpConstants
{
	/** Keep-alive timer of each connected client. */
	protected final Map<UserProfile, Timer> timers = new Hashtable<UserProfile, Timer>();

	/** File statistics of each connected client. */
	protected final Map<UserProfile, Data> store = new Hashtable<UserProfile, Data>();

	/** Signs the data of the notifications that need it. */
	protected Encryption encryption = Encryption.getInstance();

	/** The connection server; not connected while it is null. */
	protected URL baseUrl;

	/**
	 * Files and bytes sent and received by one client.
	 */
	public static class Data
	{
		public int filesSent;
		public long bytesSent;
		public int filesReceived;
		public long bytesReceived;
	}

	public boolean isConnected()
	{
		return baseUrl != null;
	}

	/**
	 * Sends a disconnected notification of the given type; the client's keep-alive timer is
	 * stopped whether or not it goes through.
	 */
	public void sendDisconnectedNotification(UserProfile profile, ConnectionMessage.Type type) throws EncryptionException, IOException, NegativeAcknowledgementException
	{
		Parameters.checkNullPointer(profile, UserProfile.class, "profile");
		try
		{
			Notification notification = new Notification(type);
			notification.setMailbox(profile.getMessaging().getMailbox());
			sendNotification(notification, profile);
		}
		finally
		{
			// Removed in finally, so a failed or refused notification still leaves no timer
			// running for the profile. A profile without a timer is skipped.
			Timer timer = timers.remove(profile);
			if (timer != null)
				timer.stop();
		}
	}

	/**
	 * POSTs the notification to the connection server and reads its acknowledgement.
	 *
	 * @throws NegativeAcknowledgementException if the server did not acknowledge it as OKAY
	 */
	protected void sendNotification(Notification notification, UserProfile profile) throws EncryptionException, IOException, NegativeAcknowledgementException
	{
		// A null baseUrl means not connected. The URL is read below for the port and host.
		if (!isConnected())
			throw new IllegalStateException("Not connected to the connection server");

		byte[] body = notification.getBytes();
		HttpRequest request = new HttpRequest();
		request.setMethod(POST);
		request.setHttpVersion(HTTP_ONE_POINT_ZERO);
		request.setRequestURI(baseUrl);
		// HTTP/1.0 has no chunked encoding, so the server learns where the body ends only from
		// this length.
		request.addHeader("Content-Length", String.valueOf(body.length));
		request.setEntityBody(body);

		// A URL without an explicit port gives -1. The scheme's default is used instead, e.g. 443
		// for https or 80 for http.
		int port = baseUrl.getPort() != -1 ? baseUrl.getPort() : baseUrl.getDefaultPort();
		// https gets a TLS socket from the JVM's default SSL factory. Any other scheme gets a
		// plain socket.
		Socket socket = "https".equalsIgnoreCase(baseUrl.getProtocol())
				? SSLSocketFactory.getDefault().createSocket(baseUrl.getHost(), port)
				: new Socket(baseUrl.getHost(), port);
		try
		{
			OutputStream out = socket.getOutputStream();
			request.writeHttpRequest(out);
			// Flushed so that buffered request bytes reach the server before the reply is awaited.
			out.flush();

			InputStream in = socket.getInputStream();
			HttpResponse response = new HttpResponse();
			response.readHttpResponse(in);
			// A non-200 status is a transport failure (IOException). A refused notification comes
			// back as 200 carrying a non-OKAY acknowledgement.
			if (response.getStatusCode() != OK_CODE)
				throw new IOException("Connection server replied HTTP " + response.getStatusCode() + " " + response.getReasonPhrase());

			Acknowledgement acknowledgement = new Acknowledgement(response.getEntityBody());
			if (acknowledgement.getAckType() != Acknowledgement.AckType.OKAY)
				throw new NegativeAcknowledgementException(acknowledgement.getMessage());
		}
		finally
		{
			// One socket per notification, closed on every path, including the exceptions above.
			socket.close();
		}
	}

	/**
	 * A keep-alive notification failed: the error is logged and the timer is left stopped.
	 */
	protected void handleKeepAliveException(TimerEvent event, Exception e)
	{
		Timer timer = (Timer) event.getSource();
		// The map is keyed by profile, so the timer is removed through values(), which drops the
		// first entry holding it.
		timers.values().remove(timer);
		timer.stop();
		Log.getDefaultErrorLog().log("Keep-alive notification failed", e);
	}
}
