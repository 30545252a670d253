package nz.co.aldazo.hms2.messaging;

/**
 * nz.co.aldazo.hms2.messaging.MessagingConnectionFactoryParameters.java<br>
 * 
 * POJO to store connection factory parameters
 *
 */
public class MessagingConnectionFactoryParameters {
	
	
	// Fields to store the params
	private boolean reconnectEnabled;
	private long reconnectRetryInterval;
	private int reconnectMaxRetries;
	private int consumerCacheSize;
	private long inputBufferSize;
	private long inputExtendSize;
	private long outputBufferSize;
	private long outputExtendSize;
	private int defaultKeepAliveInternal;

	public MessagingConnectionFactoryParameters(){
		
	}


	/**
	 * @return the reconnectEnabled
	 */
	public boolean isReconnectEnabled() {
		return reconnectEnabled;
	}


	/**
	 * @param reconnectEnabled the reconnectEnabled to set
	 */
	public void setReconnectEnabled(boolean reconnectEnabled) {
		this.reconnectEnabled = reconnectEnabled;
	}


	/**
	 * @return the reconnectRetryInterval
	 */
	public long getReconnectRetryInterval() {
		return reconnectRetryInterval;
	}


	/**
	 * @param reconnectRetryInterval the reconnectRetryInterval to set
	 */
	public void setReconnectRetryInterval(long reconnectRetryInterval) {
		this.reconnectRetryInterval = reconnectRetryInterval;
	}


	/**
	 * @return the reconnectMaxRetries
	 */
	public int getReconnectMaxRetries() {
		return reconnectMaxRetries;
	}


	/**
	 * @param reconnectMaxRetries the reconnectMaxRetries to set
	 */
	public void setReconnectMaxRetries(int reconnectMaxRetries) {
		this.reconnectMaxRetries = reconnectMaxRetries;
	}


	/**
	 * @return the consumerCacheSize
	 */
	public int getConsumerCacheSize() {
		return consumerCacheSize;
	}


	/**
	 * @param consumerCacheSize the consumerCacheSize to set
	 */
	public void setConsumerCacheSize(int consumerCacheSize) {
		this.consumerCacheSize = consumerCacheSize;
	}


	/**
	 * @return the inputBufferSize
	 */
	public long getInputBufferSize() {
		return inputBufferSize;
	}


	/**
	 * @param inputBufferSize the inputBufferSize to set
	 */
	public void setInputBufferSize(long inputBufferSize) {
		this.inputBufferSize = inputBufferSize;
	}


	/**
	 * @return the inputExtendSize
	 */
	public long getInputExtendSize() {
		return inputExtendSize;
	}


	/**
	 * @param inputExtendSize the inputExtendSize to set
	 */
	public void setInputExtendSize(long inputExtendSize) {
		this.inputExtendSize = inputExtendSize;
	}


	/**
	 * @return the outputBufferSize
	 */
	public long getOutputBufferSize() {
		return outputBufferSize;
	}


	/**
	 * @param outputBufferSize the outputBufferSize to set
	 */
	public void setOutputBufferSize(long outputBufferSize) {
		this.outputBufferSize = outputBufferSize;
	}


	/**
	 * @return the outputExtendSize
	 */
	public long getOutputExtendSize() {
		return outputExtendSize;
	}


	/**
	 * @param outputExtendSize the outputExtendSize to set
	 */
	public void setOutputExtendSize(long outputExtendSize) {
		this.outputExtendSize = outputExtendSize;
	}


	/**
	 * @return the defaultKeepAliveInternal
	 */
	public int getDefaultKeepAliveInternal() {
		return defaultKeepAliveInternal;
	}


	/**
	 * @param defaultKeepAliveInternal the defaultKeepAliveInternal to set
	 */
	public void setDefaultKeepAliveInternal(int defaultKeepAliveInternal) {
		this.defaultKeepAliveInternal = defaultKeepAliveInternal;
	}
	
}
