package nz.co.aldazo.hms2.connection;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.QueueConnectionFactory;

/**
 * This is a wrapper class to wrap the QueueConnectionFactory for
 *          SwiftMQ
 */
public class SwiftQueueConFactoryWrapper extends SwiftConFactoryWrapper {

	/*
	 * The wrapped QueueConnectionFactory which is referenced by
	 * the createConnection method
	 */
	QueueConnectionFactory qcf;

	/**
	 * Constructor of SwiftQueueConFactoryWrapper
	 * 
	 * @param qcf
	 *            A QueueConnectionFactory to instantiate the
	 *            queueConnectionFactory reference
	 */
	public SwiftQueueConFactoryWrapper(ConnectionFactory qcf) {
		this.qcf = (QueueConnectionFactory) qcf;
	}

	public Connection createConnection(String username, String password)
			throws JMSException {
		return qcf.createQueueConnection(username, password);
	}
}
