package nz.co.aldazo.hms2.messaging;

import javax.jms.InvalidDestinationException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.MessagingException;
import nz.co.aldazo.hms2.exception.TransmissionException;
import nz.co.aldazo.hms2.exception.UnknownMailboxException;

/**
 * <code>EnterpriseTopicMessaging</code>, Manages message sending to Enterprise
 * topics via JMS.
 */
public class EnterpriseTopicMessaging extends TopicMessaging {	
	
	TopicSession session;
	
	/* Lock for sending operations */
	Object sendLock = new Object();
	
	private static final String[] messageStrings;

	/* Decodes the message strings */
	static {
		String[] strings = new String[17];
		int count = 0;

		String encodedString = "";
		int encodedLength = "".length();
		char chunkLength = '#';
		int offset = -1;
		int key = 89;
		boolean secondPart = false;

		while (true) {
			String chunk = encodedString.substring(++offset, offset + chunkLength);
			char[] chars = chunk.toCharArray();
			int position = 0;

			do {
				int mask;

				switch (position % 7) {
				case 0:
					mask = 126;
					break;
				case 1:
					mask = 11;
					break;
				case 2:
					mask = 36;
					break;
				case 3:
					mask = 73;
					break;
				case 4:
					mask = 60;
					break;
				case 5:
					mask = 99;
					break;
				default:
					mask = 5;
					break;
				}

				chars[position] = (char) (chars[position] ^ (key ^ mask));
				position++;
			} while (position < chars.length);

			strings[count++] = new String(chars).intern();

			if ((offset += chunkLength) < encodedLength) {
				chunkLength = encodedString.charAt(offset);
				continue;
			}

			if (secondPart)
				break;

			/* Move on to the second encoded part */
			encodedString = "";
			encodedLength = "".length();
			chunkLength = '\u0007';
			offset = -1;
			key = 62;
			secondPart = true;
		}

		messageStrings = strings;
	}
	
	/**
	 * Constructor
	 */
	public EnterpriseTopicMessaging(UserProfile user) {
		super(user);
	}

	/**
	 * Opens a connection to the topic.
	 * 
	 * @throws ConnectionException if otherwise occurred.
	 */
	public void openConnection() throws ConnectionException {
		
		synchronized (CONNECTION_LOCK) /* Share connections between threads */{
			
			if (connectionCount > 0)
			{
				connectionCount++;
				return;
			}
			
			try {
			    /* Call open connection on parent connection */	
				super.openConnection();
				
			} catch (ConnectionException e) {
				/* No base connection available so don't create a session */
				throw e;
			}
				
			/*
			 * Create a transacted session to send messages to the given topic 
			 */
			try {
				session = ((TopicConnection) connection).createTopicSession(
						true, TopicSession.AUTO_ACKNOWLEDGE);
				
			} catch (Exception e) {
				
				/* Failed to create a session so attempt to close the connection */
				try
				{
					connection.stop();
					connection.close();
				}
				catch(Exception ex)
				{
					if (Debug.isDebugMode(this))
						Debug.debug(messageStrings[7], ex);
				}
				
				/* Release the shared connection */
				try
				{
					closeSharedConnection();
				}
				catch(Exception ex)
				{	
					if (Debug.isDebugMode(this))
						Debug.debug(messageStrings[5], ex);
				}
				
				/* Throw an exception if we couldn't create the session */
				throw new ConnectionException(messageStrings[10] 
				              + mailbox + "", e);		
			}	
		}
	}
	
	/**
	 * Utility implementation of commit method.
	 */
	public void commit() throws MessagingException {
		super.commit();
		commitSend();
	}
	
	/**
	 * Utility implementation of rollback method.
	 */
	public void rollback() throws MessagingException {
		super.rollback();
		rollbackSend();
	}
	
	/**
	 * Utility implementation of commitRecv method.
	 */
	public void commitRecv() throws MessagingException {
		super.commit();
	}
	
	/**
	 * Utility implementation of rollbackRecv method.
	 */
	public void rollbackRecv() throws MessagingException {
		super.rollback();
	}
	
	/**
	 * Commits the current transaction on the send session. The commit includes
	 * messages sent to the server.  This method blocks until the server responds
	 * with an acknowledgment.
	 * 
	 * @throws IllegalStateException if not already connected.
	 * @throws MessagingException if otherwise occurred.
	 */
	public void commitSend() throws MessagingException {

		/* Block until completed to ensure thread safe completion */
		synchronized (sendLock) {

			/* Ensure the connection is good */
			if (!isConnected())
				throw new IllegalStateException(messageStrings[4]
						+ mailbox + "");	

			/* Commit current transaction on the send session */
			try  {
				session.commit();	
				
			/* If commit fails this is serious! */
			} catch (Exception e) {
				throw new MessagingException(messageStrings[3], e);		
			} 
		}
	}	
	
	/**
	 * Rollback the current transaction on the send session. The rollback will
	 * discard messages sent to the server. This method blocks until the server
	 * responds with an acknowledgment.
	 * 
	 * @throws IllegalStateException if not already connected.
	 * @throws MessagingException if otherwise occurred.
	 */
	public void rollbackSend() throws MessagingException {
		
		/* Block until completed to ensure thread safe completion of rollback */
		synchronized (sendLock) {
			
			/* Ensure the connection is good */
			if (!isConnected())
				throw new IllegalStateException(messageStrings[4]
				                          + mailbox + "");
				
			/* Roll back send transaction */
			try {
				session.rollback();

			} catch (Exception e) {
				throw new MessagingException(
						messageStrings[8] + mailbox + "", e);	
			} 
		}		
	}
	
	/**
	 * Sends a message on the specified topic. The message is sent at the 
	 * highest priority and this method blocks and occurs synchronously.
	 * Messages are not sent until the client issues the commit() method
	 * successfully.
	 *
	 * @param message - the message to send.
	 * @param topicName
	 * @throws UnknownMailboxException if incorrect topic name.
	 * @throws TransmissionException if otherwise occurred.
	 * @throws IllegalStateException if not connected.
	 */
	public void sendMessage(Message message, String topicName)
			throws MessagingException {
		
		/* Block until completed and apply lock so that only one sender operates
		 * at any one time */
		synchronized (sendLock) {

			/* Ensure the connection is good */
			if (!isConnected())
				throw new IllegalStateException(messageStrings[9]
						+ mailbox + "");
						
			/* Use reference so that we can ensure closure */
			TopicSession session = this.session;
			TopicPublisher topicPublisher = null;
			
			try {
				try {
					/* Create the destination */
					Topic dest = session.createTopic(topicName.toLowerCase());
					
					/* Create the publisher for the destination */
					topicPublisher = session.createPublisher(dest);

					try {
						/* Send the message at the highest priority */
						message.setJMSPriority(9);
						
						/* Set the TTL of the message ready for sending */
						topicPublisher.setTimeToLive(timeToLive);

						/* Publish the message; it is delivered once the
						 * session is committed. */
						topicPublisher.publish(message);

						/* Create debug information if in debug mode */
						if (Debug.isDebugMode(EnterpriseTopicMessaging.class))
							Debug.debug(	messageStrings[16] +
									topicName + 
									messageStrings[13] + 
									mailbox + 
									messageStrings[15] + 
									timeToLive + 
									messageStrings[14]);		

					} catch (Exception e) {
							throw  e;
					}
					
				} catch (InvalidDestinationException e) {
					throw new UnknownMailboxException(messageStrings[0]
							+ mailbox + messageStrings[6] + 
							topicName + messageStrings[1], e);

				} catch (Exception e) {
					throw new TransmissionException(messageStrings[2]
							+ mailbox + "", e);				
				}
			} catch (Throwable t) {
				/* Close the publisher after a failure */
				try {

					if (topicPublisher != null) {
						topicPublisher.close();	
					}

				} catch (Exception e2) {
					if (Debug.isDebugMode(this))
						Debug.debug(messageStrings[11], e2);
				}
				throw t;
			}

			/* Close the publisher */
			try {

				if (topicPublisher != null) {
					topicPublisher.close();	
				}

			} catch (Exception e2) {
				if (Debug.isDebugMode(this))
					Debug.debug(messageStrings[12], e2);
			}
		}
	}
}
