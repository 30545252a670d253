package nz.co.aldazo.hms2.connection;

import com.swiftmq.jms.SwiftMQConnectionFactory;

import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import nz.co.aldazo.hms2.Debug;

import org.apache.commons.lang.exception.ExceptionUtils;

public class SwiftClient {
	/**
	 * This string is used to get or set the Java system property. Please consult
	 * Java API Documentation for more information.
	 */
	public static final String DEFAULT_ANONYMOUS_CIPHER_PROPS = "swiftmq.jsse.anoncipher.name"; 
	/**
	 * Ciphers for SwiftClient 9.3.x
	 */
	public static final String DEFAULT_ANON_CIPHER_9_3_1 = "SSL_DH_anon_WITH_RC4_128_MD5"; 
	/**
	 * Cipher for SwiftClient 10.x
	 */
	public static final String DEFAULT_ANON_CIPHER_10_1 = "TLS_DH_anon_WITH_AES_128_CBC_SHA256"; 
	/**
	 * This is the default socket factory used by SwiftClient.
	 */
	public static final String DEFAULT_SWIFT_SOCKET_FACTORY = ""; 
	/**
	 * Encoded texts (messages, property name and ciphers) used by this class
	 */
	private static final String[] STRINGS;

	static {
		String[] decoded = new String[20];
		int count = 0;
		// two packed blocks; each segment is followed by the length of the next one
		String packed = "";
		int packedLength = packed.length();
		int segmentLength = ' ';
		int key = 5;
		boolean lastBlock = false;
		int position = -1;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 76;
						break;
					case 1:
						mask = 24;
						break;
					case 2:
						mask = 82;
						break;
					case 3:
						mask = 115;
						break;
					case 4:
						mask = 26;
						break;
					case 5:
						mask = 40;
						break;
					default:
						mask = 98;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((position += segmentLength) < packedLength) {
				segmentLength = packed.charAt(position);
			} else if (!lastBlock) {
				lastBlock = true;
				packed = "";
				packedLength = packed.length();
				segmentLength = '"';
				key = 16;
				position = -1;
			} else {
				break;
			}
		}
		STRINGS = decoded;
	}
	/**
	 * Creates a new instance of SwiftClient 
	 */
	public SwiftClient(){
	}
	/**
	 * Creates a new QueueConnectionFactory with the set of properties
	 * @param props The set of parameters and connection information
	 * @return QueueConnectionFactory - The newly created QueueConnectionFactory 
	 * @throws SwiftConnectionException
	 */
	public QueueConnectionFactory createQueueConnectionFactory(Hashtable props)
	throws SwiftConnectionException{
		//Calls the static method inside the SwiftMQConnectionFactory class
		//to create a QueueConnectionFactory.
		
		try {
			new InitialContext(props);
		} catch (NamingException e1) {
			throw new SwiftConnectionException(STRINGS[15]+e1.getMessage(), e1);
		}
		try {
			return (QueueConnectionFactory)SwiftMQConnectionFactory.create(props);
		} catch (Exception e) {
			throw new SwiftConnectionException(STRINGS[10]+e.getMessage(), e);
		}
	}
	
	/**
	 * Creates a new Topic Connection Factory with the set of properties
	 * @param props The set of parameters and connection information
	 * @return TopicConnectionFactory The newly created TopicConnectionFactory
	 * @throws SwiftConnectionException
	 */
	public TopicConnectionFactory createTopicConnectionFactory(Hashtable props)
	throws SwiftConnectionException{
		//This method call is similar to that of the createQueueConnectionFactory method
		try {
			new InitialContext(props);
		} catch (NamingException e1) {
			throw new SwiftConnectionException(STRINGS[18]+e1.getMessage(), e1);
		}
		try {
			return (TopicConnectionFactory)SwiftMQConnectionFactory.create(props);
		} catch (Exception e) {
			throw new SwiftConnectionException(STRINGS[11]+e.getMessage(), e);
		}
	}
	
	/**
	 * Creates a new QueueConnection using the username and password
	 * @param qcf the queue connection factory
	 * @param username the user name
	 * @param password the password
	 * @return QueueConnection 
	 * @throws SwiftConnectionException
	 */
	public QueueConnection createQueueConnection(ConnectionFactory qcf, String username, String password) 
	throws SwiftConnectionException {
		String cipher;
		StringBuffer resultLog = new StringBuffer();
		
		SwiftQueueConFactoryWrapper wqcf = new SwiftQueueConFactoryWrapper(qcf);
		QueueConnection qc;
		cipher = STRINGS[6];
		qc = (QueueConnection)tryConnect(wqcf, username, password,false, cipher, resultLog);
		if(qc == null) {
			Debug.debug(STRINGS[19]);
			cipher = STRINGS[4];
			qc = (QueueConnection)tryConnect(wqcf, username, password,true, cipher, resultLog);
		}
		return qc;
	}
	
	/**
	 * Creates a new QueueConnection using the username, password and the cipher
	 * @param qcf the queue connection factory
	 * @param username the user name
	 * @param password the password
	 * @param cipher the cipher to try first
	 * @return QueueConnection 
	 * @throws SwiftConnectionException
	 */
	public QueueConnection createQueueConnection(ConnectionFactory qcf, String username, String password, String cipher) 
	throws SwiftConnectionException {
		QueueConnection qc;
		SwiftQueueConFactoryWrapper wqcf = new SwiftQueueConFactoryWrapper(qcf);
		qc = (QueueConnection)connectWithFallback(username, password, cipher, wqcf);
		return qc;
	}
	
	/**
	 * Creates a new TopicConnection using the username, password and the cipher
	 * @param tcf the topic connection factory
	 * @param username the user name
	 * @param password the password
	 * @param cipher the cipher to try first
	 * @return TopicConnection 
	 * @throws SwiftConnectionException
	 */
	public TopicConnection createTopicConnection(ConnectionFactory tcf, String username, String password, String cipher) 
	throws SwiftConnectionException {
		SwiftTopicConFactoryWrapper wtcf = new SwiftTopicConFactoryWrapper(tcf);
		Debug.debug(STRINGS[1] + cipher);
		return (TopicConnection) connectWithFallback(username, password, cipher, wtcf);	
	}
	
	/**
	 * Tries the given cipher first, then two fallback ciphers.
	 * @param username the user name
	 * @param password the password
	 * @param cipher the cipher to try first
	 * @param wcf the wrapped connection factory
	 * @return the connection
	 * @throws SwiftConnectionException if the last attempt fails
	 */
	private Connection connectWithFallback(String username, String password, String cipher,
			SwiftConFactoryWrapper wcf) throws SwiftConnectionException {
		Connection c;
		StringBuffer resultLog = new StringBuffer();
		c = tryConnect( wcf, username, password,false, cipher, resultLog);
		if(c == null) {
			//First fallback cipher
			Debug.debug(STRINGS[7] + cipher + STRINGS[9] + STRINGS[17]);
			c = tryConnect(wcf, username, password,false, STRINGS[6], resultLog);
		}
		if(c == null) {
			//Final attempt with the last fallback cipher
			Debug.debug(STRINGS[3]);
			c = tryConnect(wcf, username, password,true, STRINGS[8], resultLog);
		}
		return c;
	}
	
	public TopicConnection createTopicConnection(ConnectionFactory tcf, String username, String password) 
	throws SwiftConnectionException {
		TopicConnection tc;
		String cipher;
		StringBuffer resultLog = new StringBuffer();
		SwiftTopicConFactoryWrapper wtcf = new SwiftTopicConFactoryWrapper(tcf);
		cipher = STRINGS[6];
		tc = (TopicConnection)tryConnect(wtcf, username, password, false, cipher, resultLog);
		if(tc == null) {
			Debug.debug(STRINGS[19]);
			cipher = STRINGS[4];
			tc = (TopicConnection)tryConnect(wtcf, username,
					password, true, cipher, resultLog);
		}
		
		return tc;
	}
	
	/**
	 * Sets the cipher system property and tries to create a connection.
	 * @param qcf the wrapped connection factory
	 * @param username the user name
	 * @param password the password
	 * @param lastConnection whether a failure should be thrown instead of logged
	 * @param cipher the cipher to use
	 * @param resultLog collects the failures of earlier attempts
	 * @return the connection, or null if this attempt failed and was not the last one
	 */
	private Connection tryConnect(SwiftConFactoryWrapper qcf, String username,
			String password, boolean lastConnection,
			String cipher, StringBuffer resultLog)
			throws SwiftConnectionException {
		Connection con = null;
		System.getProperties().setProperty(STRINGS[2], cipher);
		try {
			con = qcf.createConnection(username, password);
		} catch (JMSException e) {
			if (!lastConnection) {
				String errMsg = ExceptionUtils.getStackTrace(e);
				resultLog
						.append(STRINGS[13] + e.getMessage() + STRINGS[0] + errMsg);
				Debug.debug(resultLog.toString());
				return null;
			} else {
				throw new SwiftConnectionException(STRINGS[16] + username + STRINGS[14] + cipher
						+ STRINGS[12] + e.getMessage() + STRINGS[5] + resultLog.toString(), e);
			}
			
		}
		return con;
	}
	
}
