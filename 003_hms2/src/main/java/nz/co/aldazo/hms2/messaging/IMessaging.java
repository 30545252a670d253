package nz.co.aldazo.hms2.messaging;

import javax.jms.BytesMessage;
import javax.jms.ExceptionListener;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import nz.co.aldazo.hms2.LookupMailbox;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.MessagingException;

/**
 * IMessaging, the HMS messaging tier component interface for encapsulating
 * the implementation of the messaging middleware used by the HMS system.
 * 
 *
 */
public interface IMessaging {
	
	/**
	 * Open a connection.
	 * 
	 * @throws ConnectionException
	 */
	void openConnection() throws ConnectionException;
	
	/**
	 * Close a connection.
	 */
	void closeConnection();	
	
	/**
	 * Commit an inbound message.
	 * 
	 * @throws MessagingException
	 */
	void commitRecv() throws MessagingException;
	
	/**
	 * Rollback an inbound message.
	 * 
	 * @throws MessagingException
	 */
	void rollbackRecv() throws MessagingException;
	
	/**
	 * Commit an outbound message.
	 * 
	 * @throws MessagingException
	 */
	void commitSend() throws MessagingException;
	
	/**
	 * Rollback an outbound message.
	 * 
	 * @throws MessagingException
	 */
	void rollbackSend() throws MessagingException;
	
	/**
	 * Set an exception listener.
	 * 
	 * @param exceptionListener
	 * @throws MessagingException
	 */
	void setExceptionListener(ExceptionListener exceptionListener)  throws MessagingException;
	
	/**
	 * Set a message listener.
	 * 
	 * @param messageListener
	 * @throws MessagingException
	 */
	void setMessageListener(MessageListener messageListener) throws MessagingException;
	
	/**
	 * Receive a message.
	 * 
	 * @param timeout when receiving the message.
	 * @return the received message.
	 * @throws MessagingException
	 */
	Message receiveMessage(long timeout) throws MessagingException;
	
	/**
	 * Send a message.
	 * 
	 * @param sendMessage
	 * @param messageType of the sendMessage
	 * @throws MessagingException
	 */
	void sendMessage(Message sendMessage, String messageType) throws MessagingException;
		
	/**
	 * Create a bytes message.
	 * 
	 * @return BytesMessage
	 * @throws MessagingException
	 */
	BytesMessage createBytesMessage() throws MessagingException;
	
	/**
	 * Createa text message.
	 * 
	 * @return TextMessage
	 * @throws MessagingException
	 */
	TextMessage createTextMessage() throws MessagingException;

	/**
	 * Create a map message.
	 * 
	 * @return MapMessage
	 * @throws MessagingException
	 */
	MapMessage createMapMessage() throws MessagingException;
	
	/**
	 * Create a stream message.
	 * 
	 * @return StreamMessage
	 * @throws MessagingException
	 */
	StreamMessage createStreamMessage() throws MessagingException;
	
	/**
	 * Create a object message.
	 * @return ObjectMessage
	 * @throws MessagingException
	 */
	ObjectMessage createObjectMessage() throws MessagingException;
	
	/**
	 * Get the username.
	 * 
	 * @return the username.
	 */
	String getUsername();
	
	/**
	 * Get the password.
	 * 
	 * @return the password.
	 */
	String getPassword();
	
	/**
	 * Get the user's mailbox.
	 * 
	 * @return the mailbox.
	 */
	String getMailbox();
	
	/**
	 * Get the lookup mailboxes.
	 * 
	 * @return the lookup mailboxes.
	 */
	LookupMailbox getLookupMailbox();
	
	/**
	 * Get the session ID.
	 * 
	 * @return the sessionID.
	 */
	String getSessionID();

	/**
	 * Set the session ID.
	 * 
	 * @param sessionID the session ID.
	 */
	void setSessionID(String sessionID);
	
	/**
	 * Get the user's profile.
	 * 
	 * @return the profile.
	 */
	UserProfile getUserProfile();
	
	/**
	 * Clear cached messaging middleware objects.
	 */
	void clear();

	/**
	 * Test if really connected.
	 * 
	 * @return true if connected.
	 */
	boolean isReallyConnected();
}
