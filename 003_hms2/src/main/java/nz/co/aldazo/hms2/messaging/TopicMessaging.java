package nz.co.aldazo.hms2.messaging;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSubscriber;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.Session;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.AuthenticationException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.MessagingException;

/**
 * <code>TopicMessaging</code>, JMS publish-and-subscribe messaging for a user's mailbox. Opens a topic
 * connection, through the shared connection factory, with the user's credentials and a
 * transacted session that subscribes to the mailbox's own topic.
 */
public abstract class TopicMessaging extends Messaging
{
	/**
	 * This is a non-durable subscriber, created on first receive and dropped only by clear.
	 */
	private TopicSubscriber subscriber;

	protected TopicMessaging(UserProfile profile)
	{
		super(profile);
	}

	/**
	 * Opens the topic connection and its receive session; nested opens are counted.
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
				TopicConnection topicConnection = ((TopicConnectionFactory) connectionFactory).createTopicConnection(username, password);
				connection = topicConnection;
				// The client ID is set before the session is created and the connection started,
				// because JMS allows it only before first use.
				topicConnection.setClientID(clientID);
				// The session is transacted, so publishes and receives take effect only on commit.
				session = topicConnection.createTopicSession(true, Session.AUTO_ACKNOWLEDGE);
				topicConnection.start();
				connectionCount++;
			}
			catch (ConnectionException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				// This closes the partly opened and shared connections and resets the fields.
				clear(e);
				// A refused login is reported apart from other connection failures.
				if (e instanceof JMSSecurityException)
					throw new AuthenticationException("Login refused for " + mailbox, e);
				throw new ConnectionException("Cannot connect mailbox " + mailbox, e);
			}
		}
	}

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
		subscriber = null;
	}

	/**
	 * Receives the next message of the mailbox's topic within the current transaction.
	 *
	 * @param timeLimit milliseconds to wait; 0 returns at once, a negative value waits until a
	 *                  message arrives.
	 * @return the message, or null if none arrived in time.
	 */
	@Override
	public Message receiveMessage(long timeLimit) throws MessagingException
	{
		// BATCH_LOCK keeps the one session in use by a single thread at a time.
		synchronized (BATCH_LOCK)
		{
			if (!isConnected())
				throw new IllegalStateException("Not connected: " + mailbox);
			try
			{
				TopicSubscriber topicSubscriber = getSubscriber();
				if (timeLimit < 0)
					return topicSubscriber.receive();
				// JMS receive(0) blocks with no limit, so 0 is mapped to receiveNoWait.
				if (timeLimit == 0)
					return topicSubscriber.receiveNoWait();
				return topicSubscriber.receive(timeLimit);
			}
			catch (JMSException e)
			{
				handleJMSException(e, mailbox);
				return null;
			}
		}
	}

	/**
	 * Sends a message at realtime priority, commits it and waits for the message that
	 * responds to it (by its <code>responseTo</code> property) in the mailbox's topic.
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
			TopicSession topicSession = (TopicSession) session;
			TopicPublisher publisher = null;
			TopicSubscriber responseSubscriber = null;
			try
			{
				// The response is matched by this message's messageID property; an ID of abc gives
				// responseTo = 'abc'.
				String selector = "responseTo = '" + message.getStringProperty("messageID") + "'";
				// The subscription is made before publishing, because a topic subscriber gets only
				// messages published after it exists. noLocal false still lets it receive messages
				// published on this connection.
				responseSubscriber = topicSession.createSubscriber(topicSession.createTopic(getTopicName()), selector, false);
				publisher = topicSession.createPublisher(topicSession.createTopic(recipient.toLowerCase()));
				publisher.setPriority(REALTIME_PRIORITY);
				// The message expires when the wait ends. A timeLimit of 0 means no expiry and an
				// unlimited wait.
				publisher.setTimeToLive(timeLimit);
				publisher.publish(message);
				// Nothing is published until commit, so the commit must come before the wait.
				topicSession.commit();
				Message response = responseSubscriber.receive(timeLimit);
				// This commit acknowledges the response, or ends the transaction when none came.
				topicSession.commit();
				return response;
			}
			catch (JMSException e)
			{
				handleJMSException(e, recipient);
				return null;
			}
			finally
			{
				// Close failures are only logged so they don't hide the response or the exception
				// being thrown.
				try
				{
					if (publisher != null)
						publisher.close();
					if (responseSubscriber != null)
						responseSubscriber.close();
				}
				catch (JMSException e)
				{
					if (Debug.isDebugMode(this))
						Debug.debug("Closing realtime publisher of " + mailbox, e);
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
				// JMS forbids synchronous receive on a subscriber that has a listener, and
				// receiveMessage uses this same one.
				getSubscriber().setMessageListener(messageListener);
			}
			catch (JMSException e)
			{
				throw new MessagingException("Cannot listen to " + mailbox, e);
			}
		}
	}


	/**
	 * Callers hold BATCH_LOCK and have checked the connection. The subscriber is also kept in the
	 * inherited consumer field.
	 */
	private TopicSubscriber getSubscriber() throws JMSException
	{
		if (subscriber == null)
		{
			TopicSession topicSession = (TopicSession) session;
			subscriber = topicSession.createSubscriber(topicSession.createTopic(getTopicName()));
			consumer = subscriber;
		}
		return subscriber;
	}

	/** The mailbox's own topic: its lookup mailbox, lower-cased as senders address it. */
	private String getTopicName()
	{
		return lookupMailbox.getFullMailbox().toLowerCase();
	}
}
