package nz.co.aldazo.hms2.connection;

import javax.jms.Connection;
import javax.jms.JMSException;

/**
 * This class will allow the calls to create a connection to be made.
 * There is a direct relation to the calling of the createTopicConnection
 * and createQueueConnection of JMS which throws the same type of Exception 
 */
public abstract class SwiftConFactoryWrapper {
	/**
	 * Constructor of the SwiftConFactoryWrapper
	 */
	public SwiftConFactoryWrapper() {
	}
	/**
	 * 
	 * @param username	the name of the user wishing to use to connect to JMS
	 * @param password  the password for the user
	 * @return Connection to be used in the reference of Session and MessageProducer/Consumers
	 * @throws JMSException
	 */
	public abstract Connection createConnection(String username, String password) 
	throws JMSException;
}
