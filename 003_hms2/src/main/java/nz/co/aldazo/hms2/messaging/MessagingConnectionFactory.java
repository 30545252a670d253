package nz.co.aldazo.hms2.messaging;

import com.swiftmq.jms.SwiftMQConnectionFactory;

import java.util.HashMap;
import java.util.Map;

import javax.jms.ConnectionFactory;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.ServerUrlManager;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.exception.HMSException;

/**
 * nz.co.aldazo.hms2.messaging.MessagingConnectionFactory.java<br>
 * 
 * Creates SwiftMQ connection factories from connection factory parameters.<br><br>
 * 
 *
 */
public class MessagingConnectionFactory {
	
	/**
	 * This method returns a ConnectionFactory object configured from the given
	 * parameters, host, port and the system profile.
	 * 
	 * @param messagingConnectionFactoryParameters is an object containing all parameters
	 * required for the connection factory startup
	 * @param serverUri the server host
	 * @param portNumber the server port
	 * @return the created connection factory
	 * @throws Exception
	 */
	public ConnectionFactory getConnectionFactory(MessagingConnectionFactoryParameters messagingConnectionFactoryParameters,
			String serverUri, int portNumber) throws Exception {
		
		boolean reconnectEnabled        = messagingConnectionFactoryParameters.isReconnectEnabled();
		boolean uninitialized           = MessageSpec.isUninitialized();
		
		long  reconnectDelay            = messagingConnectionFactoryParameters.getReconnectRetryInterval();                     // reconnect retry interval
		int   reconnectTries            = messagingConnectionFactoryParameters.getReconnectMaxRetries();                        // max number of retries
		int   consumerCacheSize         = messagingConnectionFactoryParameters.getConsumerCacheSize();                          // consumer cache size
		long  inputBufferSize           = messagingConnectionFactoryParameters.getInputBufferSize();                           // input buffer size
		long  inputExtendSize           = messagingConnectionFactoryParameters.getInputExtendSize();                           // input extend size
		long  outputBufferSize          = messagingConnectionFactoryParameters.getOutputBufferSize();                          // output buffer size
		long  outputExtendSize          = messagingConnectionFactoryParameters.getOutputExtendSize();                          // output extend size
		int   defaultKeepAliveInterval  = messagingConnectionFactoryParameters.getDefaultKeepAliveInternal();                   // default keep alive interval
		
		// The first factory setting depends on a system profile value
		String settingValue = lookupStrings[13];
		if (lookupStrings[15].equals(SystemProfile.getProfileSetting(lookupStrings[11], lookupStrings[3]))) {
			settingValue = lookupStrings[1];
		}

		long keepAliveInterval = getKeepAliveInterval(defaultKeepAliveInterval);

		Map<String, Object> parameterMap = new HashMap<String, Object>();
		
		try{
			parameterMap.put(lookupStrings[16], settingValue);
			parameterMap.put(lookupStrings[17], serverUri);
			parameterMap.put(lookupStrings[0], "" + portNumber);
			parameterMap.put(lookupStrings[7], "" + keepAliveInterval);
			
			parameterMap.put(lookupStrings[20], "" + reconnectEnabled);
			parameterMap.put(lookupStrings[14], lookupStrings[5]);
			parameterMap.put(lookupStrings[8], "" + reconnectDelay);
			parameterMap.put(lookupStrings[19], "" + reconnectTries);	
			        
			parameterMap.put(lookupStrings[21], "" + consumerCacheSize);
			
			// Set these to override the defaults, but only if there is an overriding value
			if(inputBufferSize > 0){
				parameterMap.put(lookupStrings[10], "" + inputBufferSize);
			}
			if(inputExtendSize > 0){
				parameterMap.put(lookupStrings[23], "" + inputExtendSize);	
			}
			if(outputBufferSize > 0){
				parameterMap.put(lookupStrings[6], "" + outputBufferSize);
			}
			if(outputExtendSize > 0){
				parameterMap.put(lookupStrings[9], "" + outputExtendSize);
			}	
		}
		catch(Exception e){
			throw e;
		}
		
		Exception ex = null;
		ConnectionFactory connectionFactory = null;
		
		try{
			// Create the factory
			connectionFactory = SwiftMQConnectionFactory.create(parameterMap);
		}
		catch(Exception e){
			ex = e;
		}
	
		if(ex != null) throw ex;
		
		if(HMSException.getState() != 0) MessageSpec.setInitialized(!uninitialized);

		return connectionFactory;
		
	}

	/**
	 * This method returns a ConnectionFactory object for the current EDI server
	 * host and port.
	 * 
	 * @param messagingConnectionFactoryParameters is an object containing all parameters
	 * required for the connection factory startup
	 * @return the created connection factory
	 * @throws Exception
	 */
	public ConnectionFactory getConnectionFactory(MessagingConnectionFactoryParameters messagingConnectionFactoryParameters) throws Exception {
		
		ServerUrlManager.setCurrentServerUrlSet();
		ServerUrlManager.getEdiServerUriStr();
		String serverHost = ServerUrlManager.getEdiServerHost();
		int serverPort = ServerUrlManager.getEdiServerPort();
		ServerUrlManager.unsetCurrentServerUrlSet();
		
		return getConnectionFactory(messagingConnectionFactoryParameters, serverHost, serverPort);
	}

	/*
	 * Get the keep alive interval for the connection factory.
	 * 
	 * The interval is read from the system profile when the profile flags allow it,
	 * and is never larger than the given default.
	 */ 
	protected static long getKeepAliveInterval(int defaultKeepAliveInternal){
		
		// default to the ConnectionFactoryParameters set value
		long keepAliveInterval =  defaultKeepAliveInternal;
		
		try{
			if ((Boolean.valueOf(SystemProfile.getProfileSetting(lookupStrings[4]))
					&& Boolean.valueOf(SystemProfile.getProfileSetting(lookupStrings[22])))
					|| Boolean.valueOf(SystemProfile.getProfileSetting(lookupStrings[18]))) {
				try{
					keepAliveInterval = Long.valueOf(SystemProfile.getProfileSetting(lookupStrings[12]));
				}
				catch(Exception ex){
					keepAliveInterval = defaultKeepAliveInternal; // If it caught an error the system property wasn't set
				}
			}
			
			if(keepAliveInterval > defaultKeepAliveInternal){
				// Make sure the keepalive is never larger than the default interval
				keepAliveInterval = defaultKeepAliveInternal;
			}
			
			if(Debug.isDebugMode(MessagingConnectionFactory.class)){
				Debug.debug(lookupStrings[2] + keepAliveInterval);
			}
			
		}
		catch(Exception e){
			throw e;
		}
		
		return keepAliveInterval;
	}

	// Decodes the packed lookup strings
	static {
		String[] strings = new String[24];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = 4;
		int offset = -1;
		int key = 112;
		boolean lastBlock = false;
		while (true) {
			offset++;
			char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 73;
						break;
					case 1:
						mask = 2;
						break;
					case 2:
						mask = 127;
						break;
					case 3:
						mask = 117;
						break;
					case 4:
						mask = 67;
						break;
					case 5:
						mask = 98;
						break;
					default:
						mask = 12;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			strings[count++] = new String(chars).intern();
			offset += chunkLength;
			if (offset < packedLength) {
				chunkLength = packed.charAt(offset);
				continue;
			}
			if (lastBlock) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			chunkLength = 18;
			offset = -1;
			key = 3;
			lastBlock = true;
		}
		lookupStrings = strings;
	}

	private static final String[] lookupStrings;

}
