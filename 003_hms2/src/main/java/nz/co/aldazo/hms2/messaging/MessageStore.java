package nz.co.aldazo.hms2.messaging;

import java.net.MalformedURLException;
import java.net.URL;

import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.MessageStoreException;

/**
 * nz.co.aldazo.hms2.messaging.MessageStore.java<br>
 * 
 * MessageStore abstract class <br>
 * Provides methods used to save/retrieve messages to/from a store.
 * 
 *
 */
public abstract class MessageStore {

	/**
	 * UserProfile: The current user's profile reference
	 */
	protected UserProfile userProfile;
	private static final String nullMessage;

	// Decodes the message passed to the null check
	static {
		char[] chars = "".toCharArray();
		int index = 0;
		do {
			int key;
			switch (index % 7) {
				case 0:
					key = 122;
					break;
				case 1:
					key = 56;
					break;
				case 2:
					key = 89;
					break;
				case 3:
					key = 87;
					break;
				case 4:
					key = 81;
					break;
				case 5:
					key = 31;
					break;
				default:
					key = 68;
					break;
			}
			chars[index] = (char) (chars[index] ^ (23 ^ key));
			index++;
		} while (index < chars.length);
		nullMessage = new String(chars).intern();
	}
	
	/**
	 * Constructor taking user profile
	 * 
	 * @param userProfile
	 */
	public MessageStore(UserProfile userProfile) {
		Parameters.checkNullPointer(userProfile, UserProfile.class, nullMessage);
		this.userProfile = userProfile;		
	}
	
	/**
	 * Returns the user profile used to instantiate this MessageStore instance
	 * 
	 * @return the userProfile
	 */
	public UserProfile getUserProfile() {
		return userProfile;
	}
	
	/**
	 * Clears all resources owned by this MessageStore instance
	 */
	public void clear() {
		this.userProfile = null;
	}
	
	/**
	 * Lists messages in the message URL location
	 * 
	 * @param messageURL message location URL
	 * @return URL array
	 * @throws MessageStoreException
	 */
	public abstract URL[] list(URL messageURL) throws MessageStoreException;
	
	/**
	 * Lists messages in the message URL location which match
	 * the MessageFilter acceptance criteria
	 * 
	 * @param messageURL begin list from here
	 * @param messageFilter User defined filter
	 * @return URL array which match the message filter criteria
	 * @throws MessageStoreException
	 */
	public URL[] list(URL messageURL, MessageFilter messageFilter) throws MessageStoreException {
		
		boolean initialized = MessageSpec.isInitialized();
		
		URL[] list = list(messageURL);
		
		if (messageFilter != null) {
			URL[] filteredList = new URL[list.length];
			int foundCount = 0;
					
			for (URL messageUrl : list) {
				
				if (messageFilter.accept(messageUrl)) {
					filteredList[foundCount++] = messageUrl;
				}
				
				if (!initialized) {
					break;
				}
			}
			
			if (foundCount != list.length) {
				URL[] trimmedList = new URL[foundCount];
				System.arraycopy(filteredList, 0, trimmedList, 0, foundCount);
				filteredList = trimmedList;				
			}
			
			list = filteredList;
		}
		
		return list;
	}
	
	/**
	 * Store a MessageProxy instance in location messageURL
	 * 
	 * @param messageProxy MessageProxy instance
	 * @param messageURL message location URL
	 * @throws MessageStoreException
	 */
	public abstract void store(MessageProxy messageProxy, URL messageURL) throws MessageStoreException;
	
	/**
	 * Store an Array of byte[] at the messageURL
	 * 
	 * @param messageBytes byte array of message bytes
	 * @param messageURL message location URL
	 * @throws MessageStoreException, MalformedURLException
	 */
	public abstract URL store(byte[] messageBytes, URL messageURL) throws MessageStoreException, MalformedURLException;
	
	/**
	 * Retrieve the raw byte[] message bytes from the URL location
	 * 
	 * @param messageURL message location URL
	 * @throws MessageStoreException
	 */
	public abstract byte[] retrieve(URL messageURL) throws MessageStoreException;
	
	/**
	 * Retrieve a number of bytes from the messageURL location
	 * 
	 * @param messageURL message location URL
	 * @param numberOfBytes how many bytes to retrieve from the URL
	 * @throws MessageStoreException
	 */
	public abstract byte[] retrieve(URL messageURL, long numberOfBytes) throws MessageStoreException;
	
	/**
	 * Copy message from a source messageURL location to a destination messageURL location
	 * 
	 * @param srcMessageURL message location URL
	 * @param destMessageURL message location URL
	 * @throws MessageStoreException
	 */
	public abstract void copy(URL srcMessageURL, URL destMessageURL) throws MessageStoreException;

	/**
	 * Move message from a source messageURL location to a destination messageURL location
	 * @param srcMessageURL message location URL
	 * @param destMessageURL message location URL
	 * @return URL indicating the move destination location
	 * @throws MessageStoreException, MalformedURLException
	 */
	public abstract URL move(URL srcMessageURL, URL destMessageURL) throws MessageStoreException, MalformedURLException;

	/**
	 * @param messageURL
	 * @throws MessageStoreException
	 */
	public abstract void remove(URL messageURL) throws MessageStoreException;
	
	/**
	 * Flag a messageURL location for removal dependant on the dependantURL location.
	 *
	 * @param messageURL message location URL
	 * @param dependantURL dependant location
	 * @throws MessageStoreException
	 */
	public abstract void addDependantRemoval(URL messageURL, URL dependantURL) throws MessageStoreException;
	
	/**
	 * Remove a previously flagged messageURL of dependant removal 
	 * 
	 * @param messageURL
	 * @param dependantURL
	 * @throws MessageStoreException
	 */
	public abstract void removeDependantRemoval(URL messageURL, URL dependantURL) throws MessageStoreException;
	
	/**
	 * Convert a string URL into a URL object
	 * 
	 * @param messagePathString string URL
	 * @throws MalformedURLException
	 */
	public abstract URL convertToURL(String messagePathString) throws MalformedURLException;
	
	/**
	 * Convert a parent and a child string URL into a URL object
	 * 
	 * @param parentPathString parent URL string
	 * @param messagePathString child URL string
	 * @throws MalformedURLException
	 */
	public abstract URL convertToURL(String parentPathString, String messagePathString) throws MalformedURLException;
	
	/**
	 * Get the byte size of the message identified by the messageURL
	 * 
	 * @param messageURL
	 * @throws MessageStoreException
	 */
	public abstract long getSize(URL messageURL) throws MessageStoreException;
	
}
