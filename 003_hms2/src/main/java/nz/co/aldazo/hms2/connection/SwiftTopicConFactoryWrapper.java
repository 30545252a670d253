package nz.co.aldazo.hms2.connection;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.TopicConnectionFactory;

/**
 * This is a wrapper class to wrap the TopicConnectionFactory for
 *          SwiftMQ
 */
public class SwiftTopicConFactoryWrapper extends SwiftConFactoryWrapper {

	/*
	 * The wrapped TopicConnectionFactory which is referenced by
	 * the createConnection method
	 */
	TopicConnectionFactory tcf;

	/**
	 * Constructor for the SwiftTopicConFactoryWrapper
	 * 
	 * @param tcf
	 *            A TopicConnectionFactory to instantiate the
	 *            TopicConnectionFactory reference
	 */
	public SwiftTopicConFactoryWrapper(ConnectionFactory tcf) {
		this.tcf = (TopicConnectionFactory) tcf;
	}

	public Connection createConnection(String username, String password)
			throws JMSException {
		return tcf.createTopicConnection(username, password);
	}

}
