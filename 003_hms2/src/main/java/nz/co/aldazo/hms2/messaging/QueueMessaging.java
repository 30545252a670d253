package nz.co.aldazo.hms2.messaging;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.AuthenticationException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.MessagingException;

/**
 * <code>QueueMessaging</code>, JMS point-to-point messaging for a user's mailbox. Opens a queue
 * connection, through the shared connection factory, with the user's credentials and a
 * transacted session that receives from the mailbox's own queue.
 */
public abstract class QueueMessaging extends Messaging
{
	private QueueReceiver receiver;

	protected QueueMessaging(UserProfile profile)
	{
		super(profile);
	}

	/**
	 * Opens the queue connection and its receive session; nested opens are counted.
	 *
	 * @throws AuthenticationException if the server refuses the user's credentials.
	 * @throws ConnectionException if otherwise occurred.
	 */
	@Override
	public void openConnection() throws ConnectionException
	{
		synchronized (CONNECTION_LOCK)
		{
			// Only the first open creates the connection. Later opens only raise the count.
			if (connectionCount > 0)
			{
				connectionCount++;
				return;
			}
			try
			{
				openSharedConnection();
				QueueConnection queueConnection = ((QueueConnectionFactory) connectionFactory).createQueueConnection(username, password);
				connection = queueConnection;
				// The client ID is set before the session is created and the connection started,
				// because JMS allows it only before the connection is first used.
				queueConnection.setClientID(clientID);
				// The session is transacted, so sends and receives take effect only on commit. The
				// acknowledge mode is ignored for transacted sessions.
				session = queueConnection.createQueueSession(true, Session.AUTO_ACKNOWLEDGE);
				queueConnection.start();
				// The count is raised only after start succeeds, so a failed open leaves it at 0.
				connectionCount++;
			}
			catch (ConnectionException e)
			{
				// This is passed on unchanged and without clear. Any other failure closes what was
				// opened before it is wrapped.
				throw e;
			}
			catch (Exception e)
			{
				clear(e);
				// JMSSecurityException marks refused credentials and is reported apart from a
				// server that can't be reached.
				if (e instanceof JMSSecurityException)
					throw new AuthenticationException("Login refused for " + mailbox, e);
				throw new ConnectionException("Cannot connect mailbox " + mailbox, e);
			}
		}
	}

	/**
	 * Closing is best effort: a failure is only logged, and the fields are reset either way so the
	 * next open starts from nothing.
	 */
	private void clear(Exception cause)
	{
		try
		{
			if (connection != null)
				connection.close();
			closeSharedConnection();
		}
		catch (Exception e)
		{
			if (Debug.isDebugMode(this))
				Debug.debug("Closing failed connection of " + mailbox, e);
		}
		connection = null;
		session = null;
		receiver = null;
	}

	/**
	 * Receives the next message of the mailbox's queue within the current transaction.
	 *
	 * @param timeLimit milliseconds to wait; 0 returns at once, a negative value waits until a
	 *                  message arrives.
	 * @return the message, or null if none arrived in time.
	 */
	@Override
	public Message receiveMessage(long timeLimit) throws MessagingException
	{
		// BATCH_LOCK keeps the one session in use by a single thread at a time, as JMS sessions
		// require.
		synchronized (BATCH_LOCK)
		{
			if (!isConnected())
				throw new IllegalStateException("Not connected: " + mailbox);
			try
			{
				QueueReceiver queueReceiver = getReceiver();
				if (timeLimit < 0)
					return queueReceiver.receive();
				// JMS receive(0) blocks with no limit, so 0 is mapped to receiveNoWait to return
				// at once.
				if (timeLimit == 0)
					return queueReceiver.receiveNoWait();
				return queueReceiver.receive(timeLimit);
			}
			catch (JMSException e)
			{
				handleJMSException(e, mailbox);
				// When handleJMSException returns, the caller gets the same null as a timeout.
				return null;
			}
		}
	}

	/**
	 * Sends a message at realtime priority, commits it and waits for the message that
	 * responds to it (by its <code>responseTo</code> property) in the mailbox's queue.
	 *
	 * @return the response, or null if none arrived within the time limit.
	 */
	@Override
	public Message sendRealtimeMessage(Message message, String recipient, long timeLimit) throws MessagingException
	{
		synchronized (BATCH_LOCK)
		{
			if (!isConnected())
				throw new IllegalStateException("Not connected: " + mailbox);
			QueueSession queueSession = (QueueSession) session;
			QueueSender sender = null;
			QueueReceiver responseReceiver = null;
			try
			{
				// The response is matched by the messageID property this message carries; an ID of
				// abc gives responseTo = 'abc'.
				String selector = "responseTo = '" + message.getStringProperty("messageID") + "'";
				// This separate receiver on the mailbox's own queue takes only the response and
				// leaves other queued messages for the shared receiver.
				responseReceiver = queueSession.createReceiver(queueSession.createQueue(getQueueName()), selector);
				sender = queueSession.createSender(queueSession.createQueue(recipient.toLowerCase()));
				sender.setPriority(REALTIME_PRIORITY);
				// The time-to-live equals the wait, so a request not answered in time expires. In
				// JMS, a timeLimit of 0 means no expiry and a receive with no limit.
				sender.setTimeToLive(timeLimit);
				sender.send(message);
				// The commit comes before waiting: in a transacted session nothing is sent until
				// commit, so no response could arrive before it.
				queueSession.commit();
				Message response = responseReceiver.receive(timeLimit);
				// This commit acknowledges the response taken, and it ends the transaction when
				// none came.
				queueSession.commit();
				return response;
			}
			catch (JMSException e)
			{
				handleJMSException(e, recipient);
				return null;
			}
			finally
			{
				// Close failures are only logged so they don't replace the response or the
				// exception being thrown.
				try
				{
					if (sender != null)
						sender.close();
					if (responseReceiver != null)
						responseReceiver.close();
				}
				catch (JMSException e)
				{
					if (Debug.isDebugMode(this))
						Debug.debug("Closing realtime sender of " + mailbox, e);
				}
			}
		}
	}

	@Override
	public void setMessageListener(MessageListener messageListener) throws MessagingException
	{
		synchronized (BATCH_LOCK)
		{
			if (!isConnected())
				throw new IllegalStateException("Not connected: " + mailbox);
			try
			{
				// This is the same receiver receiveMessage uses. JMS forbids synchronous receive
				// on a consumer that has a listener.
				getReceiver().setMessageListener(messageListener);
			}
			catch (JMSException e)
			{
				throw new MessagingException("Cannot listen to " + mailbox, e);
			}
		}
	}

	/**
	 * Closes the receiver of the mailbox's queue; the next receive creates a new one.
	 */
	public void clearQueueReceiver()
	{
		synchronized (BATCH_LOCK)
		{
			try
			{
				if (receiver != null)
					receiver.close();
			}
			catch (Exception e)
			{
				if (Debug.isDebugMode(this))
					Debug.debug("Closing receiver of " + mailbox, e);
			}
			// The field is reset even when close fails, so the next getReceiver builds a fresh
			// receiver.
			receiver = null;
		}
	}

	/**
	 * Callers hold BATCH_LOCK and have checked the connection. The receiver is made lazily on the
	 * current session and shared with the inherited consumer field.
	 */
	private QueueReceiver getReceiver() throws JMSException
	{
		if (receiver == null)
		{
			QueueSession queueSession = (QueueSession) session;
			receiver = queueSession.createReceiver(queueSession.createQueue(getQueueName()));
			consumer = receiver;
		}
		return receiver;
	}

	/** The mailbox's own queue: its lookup mailbox, lower-cased as senders address it. */
	private String getQueueName()
	{
		return lookupMailbox.getFullMailbox().toLowerCase();
	}
}
