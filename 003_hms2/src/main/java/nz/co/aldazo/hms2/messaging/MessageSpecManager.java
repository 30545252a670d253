package nz.co.aldazo.hms2.messaging;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.ProfileConstants;
import nz.co.aldazo.hms2.ProfileEvent;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.QuantumRepresentative;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.UserProfileEvent;
import nz.co.aldazo.hms2.UserProfileListener;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.exception.ConfigurationException;
import nz.co.aldazo.hms2.exception.ConstructionException;
import nz.co.aldazo.hms2.processor.IConverter;
import nz.co.aldazo.hms2.processor.MessageProcessor;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * This class manages the data for a {@link UserProfile}'s messaging settings. 
 */
public class MessageSpecManager {

	/**
	 * Table of encoded strings, decoded once when the class is loaded.
	 */
	private static final String[] STRINGS;

	static {
		String[] decoded = new String[160];
		int[] mask = new int[] { 51, 60, 75, 78, 97, 103, 125 };
		int count = decodeStrings(decoded, 0, "", 25, 29, mask);
		decodeStrings(decoded, count, "", 8, 23, mask);
		STRINGS = decoded;
	}

	private UserProfile userProfile;
	private UserListener userListener;
	private MessageSpec[] messageSpecs;
	private Map processors;
	private Map filters;
	
	/**
	 * The base directory for the user's messages.
	 */
	private String baseDirectory;

	/**
	 * The directory for this user's HTTP send task.
	 */
	private String httpSendDirectory;
	
	/**
	 * The error directory for this user's HTTP send task.
	 */
	private String httpSendErrorDirectory;
	
	/**
	 * The default directory for saving messages in this user profile. 
	 */
	private String sendDirectory;
	
	/**
	 * The default error directory for saving messages in this user profile.
	 */
	private String sendErrorDirectory;
	
	/**
	 * The default directory for receiving messages for this user profile.
	 */
	private String receiveDirectory;
	
	/**
	 * Directory for received messages pending processing. Defaults to a
	 * sub-directory of {@link #receiveDirectory}.
	 */
	private String receivePendingDirectory;
	
	/**
	 * The default error dir to receive messages to for this user profile.
	 */
	private String receiveErrorDirectory;
	
	/**
	 * The default error directory to receive HTTP messages to for this user 
	 * profile.
	 */
	private String receiveHttpErrorDirectory;
	
	/**
	 * The directory for files to be sent by upload.
	 */
	private String sendUploadDirectory;
	
	/**
	 * The directory for files which failed to be sent by upload.
	 */
	private String sendUploadErrorDirectory;
	
	/**
	 * The directory for files received by upload.
	 */
	private String receiveUploadDirectory;
	
	/**
	 * The directory for received upload files which failed.
	 */
	private String receiveUploadErrorDirectory;
	
	/**
	 * The directory for files received by download.
	 */
	private String receiveDownloadDirectory;
	
	/**
	 * The directory for received download files which failed.
	 */
	private String receiveDownloadErrorDirectory;

	/**
	 * Whether the HTTP receive task is enabled for this user.
	 */
	private boolean httpReceiveTaskEnabled;
	
	/**
	 * Array of system message specs. These are created programatically by the 
	 * MessageSpecManager.
	 * 
	 * @see AdminMessageSpec
	 */
	private volatile MessageSpec[] adminMessageSpecs;
	
	/**
	 * The directory for admin messages
	 */
	private static String adminProcessDirectory;
	
	/**
	 * The top level directory performance logs will be placed
	 */
	private static String performanceLogProcessDirectory;
	
	/**
	 * Whether a cached processor is reused for a message spec
	 */
	private boolean sharingProcessor = true;
	
	private static final String[] profileSettingNames = new String[] { 
		STRINGS[86], STRINGS[59], 
		STRINGS[49], STRINGS[149], 
		STRINGS[113], STRINGS[12],
		STRINGS[61], STRINGS[150]
	};
	
	private final Object messageSpecsLock = new Object();
	private static final Object adminMessageSpecsLock = new Object();
	
	public static final String ADMIN_MESSAGE_CERTMAN = "CERTMAN";
	public static final String ADMIN_MESSAGE_NEWKEY = "NEWKEY";
	public static final String ADMIN_MESSAGE_HLK_CERT = "";
	public static final String ADMIN_MESSAGE_HLK_FUMD = "";
	public static final String ADMIN_MESSAGE_HLK_FDMD = "";
	public static final String ADMIN_MESSAGE_HLK_PROF = "";
	public static final String ADMIN_MESSAGE_HLK_ERROR = "HLK_ERROR";
	public static final String ADMIN_MESSAGE_HLK_LOG = "";
	public static final String ADMIN_MESSAGE_PERFORMANCE_LOG = "HLK_PERFORMANCE_LOG";
	

	private static final String[] adminMessageTypes = new String[] {
		STRINGS[119], STRINGS[38], STRINGS[154], STRINGS[71],
		STRINGS[158], STRINGS[121], STRINGS[70], STRINGS[85], STRINGS[8]
	};
	
	/** Default sub-directory for messages to be sent by upload */
	public static final String DEFAULT_SEND_UPLOAD_DIR = "send_ul"; //$NON-NLS-1$ 
	
	/** Default sub-directory for messages received by download */
	public static final String DEFAULT_RECEIVE_DOWNLOAD_DIR = "receive_dl"; //$NON-NLS-1$ 
	
	/** Default sub-directory for messages received by upload */
	public static final String DEFAULT_RECEIVE_UPLOAD_DIR = "receive_ul"; //$NON-NLS-1$ 
	
	/** Default sub-directory of the receive directory for messages pending processing */
	public static final String DEFAULT_RECEIVE_PENDING_DIRECTORY = "pending"; //$NON-NLS-1$ 
	
	/** Default process dir for admin messages */
	public static final String DEFAULT_ADMIN_PROCESS_DIRECTORY = "admin/out"; //$NON-NLS-1$
	
	/** Default process performance log directory */
	public static final String DEFAULT_PERFORMANCE_LOG_PROCESS_DIRECTORY = "admin/performanceLog"; //$NON-NLS-1$
	
	/*
	 * Decodes a run of length-prefixed, XOR-masked strings into target,
	 * starting at index count. Returns the next free index.
	 */
	private static int decodeStrings(String[] target, int count, String encoded, int firstLength, int key, int[] mask) {
		int length = firstLength;
		int start = 0;
		while (true) {
			char[] chars = encoded.substring(start, start + length).toCharArray();
			int i = 0;
			do {
				chars[i] = (char) (chars[i] ^ (key ^ mask[i % 7]));
				i++;
			} while (i < chars.length);
			target[count++] = new String(chars).intern();
			start += length;
			if (start >= encoded.length()) {
				return count;
			}
			length = encoded.charAt(start);
			start++;
		}
	}
	
	/**
	 * Return the system's admin process directory, creating it if required.
	 */
	public static String getAdminProcessDirectory() {
		if (adminProcessDirectory == null) {
			adminProcessDirectory = SystemProfile.getProfileSetting(STRINGS[135]);
			
			if (adminProcessDirectory == null) {
				adminProcessDirectory = getBaseDir() + File.separator + STRINGS[53];
			}
			File dir = FileUtils.getFixedPath(adminProcessDirectory).getAbsoluteFile();
			
			// create the directory on the fly if required
			if (false == dir.exists()) {
				dir.mkdirs();
			}
		}
		
		return adminProcessDirectory; 
	}
	
	/**
	 * Return the system performance log dir, creating it if required.
	 */
	public static String getPerformanceLogProcessDirectory() {
		if (performanceLogProcessDirectory == null) {
			performanceLogProcessDirectory = SystemProfile.getProfileSetting(STRINGS[82]);
			
			if (performanceLogProcessDirectory == null) {
				performanceLogProcessDirectory = STRINGS[134];
			}
			File dir = FileUtils.getFixedPath(performanceLogProcessDirectory);
			
			// create the directory on the fly if required
			if (false == dir.exists()) {
				dir.mkdirs();
			}
		}
		return performanceLogProcessDirectory;
	}
	
	/*
	 * Derivation of the default base directory
	 */
	public static String getBaseDir() {
		if (SystemUtils.IS_OS_WINDOWS) {
			return System.getenv(STRINGS[127]) + File.separator + STRINGS[112];
		} 
		
		return STRINGS[6];
	}
	
	/**
	 * @param userProfile the profile to update
	 */
	public MessageSpecManager(UserProfile userProfile) {
		Parameters.checkNullPointer(userProfile, UserProfile.class, STRINGS[47]);
		this.userProfile = userProfile;
		
		// load the default settings and make sure they exist
		Properties defaultSettings = this.userProfile.getProfileSettings(profileSettingNames);
		PropertiesUtils.confirmPropertiesExist(defaultSettings, profileSettingNames);
		
		applySettings(true, true);

		// create filter cache
		this.filters = new HashMap();
		this.processors = new HashMap();
		
		this.userListener = new UserListener();
		this.userProfile.addUserProfileListener(this.userListener);
		username = this.userProfile.getMessaging().getUsername();
		if (username == null){
			username = this.userProfile.getMessaging().getMailbox();
		}
	}
	
	/**
	 * Returns a copy of the admin message types.
	 */
	public static String[] getAdminMessageTypes() {
		String[] copy = new String[adminMessageTypes.length];
		System.arraycopy(adminMessageTypes, 0, copy, 0, copy.length);
		return copy;
	}
	
	/*
	 * (Re)Load changes made to the various messagespec settings
	 */
	private void applySettings(boolean refreshMessageSpecs, boolean refreshSettings) {
		if (refreshMessageSpecs) {
			loadMessageSpecs();
		}
		
		if (refreshSettings) {
			String dir = userProfile.getProfileSetting(STRINGS[155]);
			if (dir != null) {
				baseDirectory = dir;
			}
			
			dir = userProfile.getProfileSetting(STRINGS[48]);
			if (dir != null) {
				sendDirectory = dir;
			}
			
			dir = userProfile.getProfileSetting(STRINGS[30]);
			if (dir != null) {
				sendErrorDirectory = dir;
			}
			
			dir = userProfile.getProfileSetting(STRINGS[104]);
			if (dir != null) {
				httpSendDirectory = dir;
			}
			
			dir = userProfile.getProfileSetting(STRINGS[77]);
			if (dir != null) {
				httpSendErrorDirectory = dir;
			}
			
			dir = userProfile.getProfileSetting(STRINGS[39]);
			if (dir != null) {
				receiveDirectory = dir;
			}
			dir = userProfile.getProfileSetting(STRINGS[138]);
			if (dir != null) {
				receivePendingDirectory = dir;
			}
			if (receivePendingDirectory == null) {
				receivePendingDirectory = FileUtils.getFixedPath(receiveDirectory, STRINGS[66]).getAbsolutePath();
			}
			
			dir = userProfile.getProfileSetting(STRINGS[144]);
			if (dir != null) {
				receiveErrorDirectory = dir;
			}
			
			dir = userProfile.getProfileSetting(STRINGS[133]);
			if (dir != null) {
				receiveHttpErrorDirectory = dir;
			}
			
			dir = userProfile.getProfileSetting(STRINGS[36]);
			if (dir != null) {
				sendUploadDirectory = dir;
			}
			if (sendUploadDirectory == null) {
				sendUploadDirectory = FileUtils.getFixedPath(baseDirectory, STRINGS[101]).getAbsolutePath();
			}
			FileUtils.getFixedPath(sendUploadDirectory);
			
			dir = userProfile.getProfileSetting(STRINGS[93]);
			if (dir != null) {
				sendUploadErrorDirectory = dir;
			}
			if (sendUploadErrorDirectory == null) {
				sendUploadErrorDirectory = FileUtils.getFixedPath(sendUploadDirectory, STRINGS[111]).getAbsolutePath();
			}
			FileUtils.getFixedPath(sendUploadErrorDirectory);
			
			try {
				// only if FileTransferServer is enabled
				if (QuantumRepresentative.isFileTransferServerEnabled()) {
					dir = userProfile.getProfileSetting(STRINGS[156]);
					if (dir != null) {
						receiveUploadDirectory = dir;
					}
					if (receiveUploadDirectory == null) {
						receiveUploadDirectory = FileUtils.getFixedPath(baseDirectory, STRINGS[95]).getAbsolutePath();
					}
					FileUtils.getFixedPath(receiveUploadDirectory);
					
					dir = userProfile.getProfileSetting(STRINGS[125]);
					if (dir != null) {
						receiveUploadErrorDirectory = dir;
					}
					if (receiveUploadErrorDirectory == null) {
						receiveUploadErrorDirectory = FileUtils.getFixedPath(receiveUploadDirectory, STRINGS[92]).getAbsolutePath();
					}
					FileUtils.getFixedPath(receiveUploadErrorDirectory);
				}
			} catch (IOException ioe) {
				if (Debug.isDebugMode(this)) {
					Debug.debug(STRINGS[42], ioe);
				}
				Log.getDefaultErrorLog().log(STRINGS[151], ioe);
			}
			
			dir = userProfile.getProfileSetting(STRINGS[54]);
			if (dir != null && dir.length() > 0) {
				receiveDownloadDirectory = dir;
			} else {
				receiveDownloadDirectory = FileUtils.getFixedPath(baseDirectory, STRINGS[21]).getAbsolutePath();
			}
			FileUtils.getFixedPath(receiveDownloadDirectory);
			
			dir = userProfile.getProfileSetting(STRINGS[35]);
			if (dir != null && dir.length() > 0) {
				receiveDownloadErrorDirectory = dir;
			} else {
				receiveDownloadErrorDirectory = FileUtils.getFixedPath(receiveDownloadDirectory, STRINGS[92]).getAbsolutePath();
			}
			FileUtils.getFixedPath(receiveDownloadErrorDirectory);
			
			dir = userProfile.getProfileSetting(STRINGS[60]);
			if (dir != null && dir.length() > 0) {
				httpReceiveTaskEnabled = Boolean.parseBoolean(dir);
			}
		}
	}
		
	/**
	 * Returns our reference to the UserProfile
	 */
	public UserProfile getUserProfile() {
		return this.userProfile;
	}
	
	/**
	 * Clean up references to other objects
	 */
	public void clear() {
		// dispose the filters/processor
		try {
			if (this.processors != null) {
				for (Iterator iterator = this.processors.keySet().iterator(); iterator.hasNext();) {
					MessageProcessor messageProcessor = (MessageProcessor)this.processors.get(iterator.next());
					messageProcessor.clear();
				}
				this.processors.clear();
				this.processors = null;
			}
			if (this.filters != null) {
				this.filters.clear();
				this.filters = null;
			}
			if (this.userListener != null) {
				if (this.userProfile != null) {
					this.userProfile.removeUserProfileListener(this.userListener);
				}
			}
			
			this.baseDirectory = null;
			this.httpSendDirectory = null;
			this.httpSendErrorDirectory = null;
			this.sendDirectory = null;
			this.sendErrorDirectory = null;
			this.receiveDirectory = null;
			this.receiveErrorDirectory = null;
			this.receiveHttpErrorDirectory = null;
			this.sendUploadDirectory = null;
			this.sendUploadErrorDirectory = null;
			this.receiveUploadDirectory = null;
			this.receiveUploadErrorDirectory = null;
			this.receiveDownloadDirectory = null;
			this.receiveDownloadErrorDirectory = null;
			this.httpReceiveTaskEnabled = false;
			
			if (this.messageSpecs != null) {
				for (int i = 0; i < this.messageSpecs.length; i++) {
					this.messageSpecs[i].clear();
					this.messageSpecs[i] = null;
				}
				this.messageSpecs = null;
			}
			
			if (adminMessageSpecs != null) {
				for (int i = 0; i < adminMessageSpecs.length; i++) {
					adminMessageSpecs[i].clear();
					adminMessageSpecs[i] = null;
				}
				
				adminMessageSpecs = null;
			}
			
			// remove reference to the user profile
			this.userProfile = null;
		} catch (Throwable t) {
			if (Debug.isDebugMode(this)) {
				Debug.debug(STRINGS[143], t);
			}
		}
		
	}
	
	/**
	 * Get a message spec with a given name, or null if none is found.
	 * 
	 * @param name the name to look for.
	 */
	public MessageSpec getMessageSpecByName(String name) {
		if (name == null) {
			return null;
		}
		
		MessageSpec[] specs = getMessageSpecs();
		for (int i = 0; i < specs.length; i++) {
			if (specs[i].getName().equalsIgnoreCase(name)) {
				return specs[i];
			}
		}
		
		return null;
	}
	
	/**
	 * Get a message spec with a given type, or null if none is found.
	 * 
	 * @param type the type to look for.
	 */
	public MessageSpec getMessageSpecByType(String type) {
		if (type == null) {
			return null;
		}
		
		MessageSpec[] specs = getMessageSpecs();
		for (int i = 0; i < specs.length; i++) {
			if (specs[i].getApplicationType().equalsIgnoreCase(type)) {
				return specs[i];
			}
		}
		
		return null;
	}
	
	/**
	 * Get an MessageSpec with a given name and location of the message spec, or null if none is found.
	 * 
	 * @param URI the name of the Messagespec and the location where the Messagespec can be found
	 */
	public MessageSpec getMessageSpecByURI(String URI) {
		if (URI == null) {
			return null;
		}
		
		MessageSpec[] specs = getMessageSpecs();
		for (int i = 0; i < specs.length; i++) {
			// skip specs without a URI
			if (specs[i].getMessageSpecURI() != null) {
				if (specs[i].getMessageSpecURI().trim().equalsIgnoreCase(URI.trim())) {
					return specs[i];
				}
			}
		}
		
		return null;
	}

	/**
	 * Get the message specs loaded from the user profile.
	 * 
	 * @return An array of MessageSpec objects, or an empty array if no 
	 * message specs have been created.
	 */
	public MessageSpec[] getMessageSpecs() {
		synchronized (this.messageSpecsLock) {
			if (this.messageSpecs == null) {
				loadMessageSpecs();
			}
			return this.messageSpecs;
		}
	}
	
	/**
	 * Returns <code>null</code> if <code>name</code> does not exist as in
	 * one of those returned by {@link #getAdminMessageTypes()}.
	 * 
	 * Otherwise, returns the corresponding AdminMessageSpec.
	 */
	public MessageSpec getAdminMessageSpec(String name) {
		MessageSpec[] specs = getAdminMessageSpecs();
		for (int i = 0; i < specs.length; i++) {
			if (specs[i].getName().equalsIgnoreCase(name)) {
				return specs[i];
			}
		}
		
		return null;
	}
	
	/**
	 * Gets all of the system messagespecs
	 */
	public MessageSpec[] getAdminMessageSpecs() {
		if (adminMessageSpecs == null) {
			synchronized (adminMessageSpecsLock) {
				if (adminMessageSpecs == null) {
					loadAdminMessageSpecs();
				}
			}
		}
		
		return adminMessageSpecs;
	}
	
	/**
	 * Create a MessageSpec with the given name. The new message spec will not
	 * be 'registered' with the message spec manager. To register it, call
	 * <code>MessageSpecManager.addMessageSpec(..)</code>.
	 * 
	 * @param name the name of the messagespec
	 * @return a new, 'unregistered' MessageSpec, or <code>null</code> if a spec
	 * with that name already exists.
	 * 
	 * @see MessageSpecManager#addMessageSpec(MessageSpec)
	 */
	public MessageSpec createMessageSpec(String name) {
		Parameters.checkEmptyString(name, STRINGS[106]);
		synchronized (this.messageSpecsLock) {
			name = name.trim();
			if (this.messageSpecs != null) {
				for (int i = 0, length = this.messageSpecs.length; i < length; i++) {
					if (this.messageSpecs[i].getName().equalsIgnoreCase(name)) {
						return null;
					}
				}
			}
			return new MessageSpec(name, this);
		}
	}
	
	/**
	 * Add a new MessageSpec to the array of message specs.
	 * 
	 * @param spec the spec to add
	 * @return true if the spec was added, false otherwise. Additions fail if
	 * a spec within the message spec array has the same name as the 
	 * <code>spec</code> argument.
	 * @see MessageSpec#getName()
	 */
	public boolean addMessageSpec(MessageSpec spec) {
		if (spec == null) {
			return false;
		}
		
		synchronized (this.messageSpecsLock) {
			if (this.messageSpecs == null) {
				loadMessageSpecs();
			}
		
			String name = spec.getName().trim();
			for (int i = 0, length = this.messageSpecs.length; i < length; i++) {
				if (this.messageSpecs[i].getName().equalsIgnoreCase(name)) {
					return false;
				}
			}
			
			// store the spec's settings in the user profile
			userProfile.setProfileSettings(spec.toProperties());
			
			return true;
		}
	}
	
	public boolean removeMessageSpec (MessageSpec spec) {
		if (spec == null) return false;
		
		synchronized (this.messageSpecsLock) {
			if (this.messageSpecs == null) return false;
			
			boolean found = false;
			for (int i = 0, length = this.messageSpecs.length; i < length; i++){
					if (spec == this.messageSpecs[i]) {
						found = true;						
						break;
					}
			}
			
			if (!found) return false;
		
			// remove the message spec
			Properties profileSettings = spec.toProperties();
			
			for (Iterator it = profileSettings.keySet().iterator(); it.hasNext();) {
				String key = (String)it.next();
				profileSettings.setProperty(key, "");//$NON-NLS-1$
			}
			
			userProfile.setProfileSettings(profileSettings);
			
			return true;
		}
	}

	/*
	 * Load the MessageSpecs from the user profile
	 */
	private void loadMessageSpecs() {
		Properties profileSettings = this.userProfile.getProfileSettings(ProfileConstants.ALL_SETTINGS);
		Map map = new HashMap();
		for (Iterator iterator = profileSettings.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry)iterator.next();
			String key = (String)entry.getKey();
			if (false == key.toLowerCase().startsWith(STRINGS[88])) {
				continue;
			}
			int index = key.indexOf('.', 12);
			if (index == -1 || index == 12 || index == (key.length() - 1)) {
				continue;
			}
			String mss = key.substring(12, index);
			String setting = key.substring(index + 1);	
			String value = (String)entry.getValue();
			
			// get the spec with the setting name, create one if necessary			
			MessageSpec messageSpec = (MessageSpec) map.get(mss.toLowerCase());
			if (messageSpec == null) {
				messageSpec = new MessageSpec(mss, this);
				map.put(mss.toLowerCase(), messageSpec);
			}
			
			if (setting.equalsIgnoreCase(STRINGS[130])) {
				messageSpec.setRecipient(value);
				continue;
			}
			if (setting.equalsIgnoreCase(STRINGS[25])) {
				messageSpec.setApplicationType(value);
				continue;
			}
			if (setting.equalsIgnoreCase(STRINGS[45])) {
				messageSpec.setMessageProcessor(value);
				continue;
			}
			if (setting.equalsIgnoreCase(STRINGS[115])) {
				messageSpec.setProcessorParameters(parseList(value));
				continue;
			}
			if (setting.equalsIgnoreCase(STRINGS[26])) {
				messageSpec.setMessageFilter(value);
				continue;
			}
			if (setting.equalsIgnoreCase(STRINGS[33])) {
				messageSpec.setFilterParameters(parseList(value));
				continue;
			}
			if (setting.equalsIgnoreCase(STRINGS[63])) {
				messageSpec.setProcessDirectory(value);
				continue;
			}
			if (setting.equalsIgnoreCase(STRINGS[118])) {
				messageSpec.setProcessErrorDirectory(value);
				continue;
			}
			if (setting.equalsIgnoreCase(STRINGS[126])) {
				messageSpec.setDeprocessDirectory(value);
				continue;
			}
			if (setting.equalsIgnoreCase(STRINGS[0])) {
				messageSpec.setDeprocessErrorDirectory(value);
				continue;
			}
			if (setting.equalsIgnoreCase(STRINGS[76])) {
				messageSpec.setAcknowledgementDirectory(value);
				continue;
			}
			if (setting.equalsIgnoreCase(STRINGS[15])) {
				messageSpec.setAcknowledgementErrorDirectory(value);
				continue;
			}
			if (setting.equalsIgnoreCase(STRINGS[18])) {
				messageSpec.setProcessArchiveDirectory(value);
				continue;
			}
			if (setting.equalsIgnoreCase(STRINGS[28])) {
				messageSpec.setDeprocessArchiveDirectory(value);
				continue;
			}
			if (setting.equalsIgnoreCase(STRINGS[80])) {
				messageSpec.setProcessArchiveDays(parseIntOrDefault(value, 14));
				continue;
			}
			if (setting.equalsIgnoreCase(STRINGS[17])) {
				messageSpec.setDeprocessArchiveDays(parseIntOrDefault(value, 14));
				continue;
			}
			if (setting.equalsIgnoreCase(STRINGS[62])) {
				messageSpec.setClassnameConverter(value);
				continue;
			}

			if (setting.equalsIgnoreCase(STRINGS[37])) {
				messageSpec.setClassnameWSEndpoint(value);
				continue;
			}
			
			if (setting.equalsIgnoreCase(STRINGS[58])) {
				messageSpec.setClassnameMessageHandler(value);
				continue;
			}
			
			if (setting.equalsIgnoreCase(STRINGS[50])) {
				messageSpec.setEncryptionEnabled(value.equalsIgnoreCase(STRINGS[78]));
				continue;
			}
			if (setting.equalsIgnoreCase(STRINGS[16])) {
				messageSpec.setCompressionEnabled(value.equalsIgnoreCase(STRINGS[159]));
				continue;
			}
			if (setting.equalsIgnoreCase(STRINGS[141])) {
				messageSpec.setAcknowledgementEnabled(value.equalsIgnoreCase(STRINGS[159]));
				continue;
			}
	
			if (setting.equalsIgnoreCase(STRINGS[81])) {
				messageSpec.setTransportAcknowledgementEnabled(value.equalsIgnoreCase(STRINGS[159]));
				continue;
			}
				
			if (setting.equalsIgnoreCase(STRINGS[79])) {
				messageSpec.setPrefixEnabled(value.equalsIgnoreCase(STRINGS[159]));
				continue;
			}
	
			if (setting.equalsIgnoreCase(STRINGS[123])) {
				messageSpec.setProcessArchiveEnabled(value.equalsIgnoreCase(STRINGS[159]));
				continue;
			}
				
			if (setting.equalsIgnoreCase(STRINGS[7])) {
				messageSpec.setDeprocessArchiveEnabled(value.equalsIgnoreCase(STRINGS[159]));
				continue;
			}
			
			if (setting.equalsIgnoreCase(STRINGS[3])) {
				messageSpec.setInterconnectWSAvailable(value.equalsIgnoreCase(STRINGS[159]));
				continue;
			}
			if (setting.equalsIgnoreCase(STRINGS[137])) {
				messageSpec.setInterconnectWSEnabled(value.equalsIgnoreCase(STRINGS[159]));
				continue;
			}
				
			if (setting.equalsIgnoreCase(STRINGS[99])) {
				messageSpec.setInterconnectOriginStoreEnabled(value.equalsIgnoreCase(STRINGS[159]));
				continue;
			}
	
			if (setting.equalsIgnoreCase(STRINGS[14])) {
				messageSpec.setMessageSpecURI(value);
				continue;
			}
				
			if (setting.equalsIgnoreCase(STRINGS[27])) {
				messageSpec.setConvertToPdfEnabled(value.equalsIgnoreCase(STRINGS[159]));
				continue;
			}
				
			if (setting.equalsIgnoreCase(STRINGS[67])) {
				messageSpec.setPostProcessConverter(value);
				continue;
			}
			if (setting.equalsIgnoreCase(STRINGS[148])) {
				messageSpec.setPostDeprocessConverter(value);
				continue;
			}
			if (setting.equalsIgnoreCase(STRINGS[114])) {
				messageSpec.setIncomingPreValidationConverter(value);
				continue;
			}
			
			if (setting.equalsIgnoreCase(STRINGS[9])) {
				messageSpec.setOutgoingPostValidationConverter(value);
				continue;
			}
			
			if (setting.equalsIgnoreCase(STRINGS[136])) {
				messageSpec.setMaxFileSize(Utils.getLongValue(value, 0L));
				continue;
			}
			
			if (setting.equalsIgnoreCase(STRINGS[19])) {
				messageSpec.setMaxFileSizeFor64bits(Utils.getLongValue(value, 0L));
				continue;
			}
			
			if (setting.equalsIgnoreCase(STRINGS[98])) {
				messageSpec.setAcknowledgementUrl(value);
				continue;
			}
			if (setting.equalsIgnoreCase(STRINGS[117])) {
				messageSpec.setDeprocessUrl(value);
				continue;
			}
			
			if (setting.equalsIgnoreCase(STRINGS[5])) {
				messageSpec.setIncomingFilenameExtension(value);
				continue;
			}		
			if (setting.equalsIgnoreCase(STRINGS[74])) {
				messageSpec.setOutgoingFilenameExtension(value);
				continue;
			}		
			
			if (setting.equalsIgnoreCase(STRINGS[110])) {
				messageSpec.setUseSharedFolder(value.equalsIgnoreCase(STRINGS[159]));
				continue;
			}
			
			if (setting.equalsIgnoreCase(STRINGS[75])) {
				messageSpec.setSharedFolderWith(value);
				continue;
			}
			
			if (setting.endsWith(STRINGS[4])) {
				applyFileSizeLimitSetting(setting, value, messageSpec);
				continue;
			}			
			
			// numbered processor parameter; the number follows the first 15 characters
			if (setting.toLowerCase().startsWith(STRINGS[116]) && setting.length() != 15) {
				try {
					messageSpec.addProcessorParameter(value, Integer.valueOf(setting.substring(15)).intValue() - 1);
				} catch (NumberFormatException nfe) {
				}
			}
		}

		ArrayList messageSpecList = new ArrayList(map.values());
		this.messageSpecs = (MessageSpec[])messageSpecList.toArray(new MessageSpec[messageSpecList.size()]);
		
		// default file size limits for this message type
		MessageSpec fileSizeLimitSpec = getMessageSpecByType(STRINGS[128]);
		if (fileSizeLimitSpec != null) {
			Map<String, Long> maxFileSizeLimitMap = fileSizeLimitSpec.getMaxFileSizeLimitMap();		
			if(maxFileSizeLimitMap == null) {			
				maxFileSizeLimitMap = new HashMap<String, Long>();
				fileSizeLimitSpec.setMaxFileSizeLimitMap(maxFileSizeLimitMap);
				maxFileSizeLimitMap.put(STRINGS[129], Long.valueOf(STRINGS[22]));
				maxFileSizeLimitMap.put(STRINGS[89], Long.valueOf(STRINGS[142]));
			}
		}
	}	
		
	private void applyFileSizeLimitSetting(String setting,
			String value, MessageSpec messageSpec) {
		new MessageSpecFileSizeLimitHandler().applySetting(setting, value, messageSpec);
	}
	
	/*
	 * create & configure the system's defined MessageSpecs
	 */
	private void loadAdminMessageSpecs() {
		// filled here, and only shown to other threads once complete
		MessageSpec[] adminMessageSpecs = new MessageSpec[adminMessageTypes.length];
		Properties props = new Properties();
		
		props.setProperty(STRINGS[41], STRINGS[103]);
		props.setProperty(STRINGS[44], ""); //$NON-NLS-1$
		props.setProperty(STRINGS[31], ""); //$NON-NLS-1$
		props.setProperty(STRINGS[10], ""); //$NON-NLS-1$
		props.setProperty(STRINGS[20], STRINGS[72]);
		props.setProperty(STRINGS[29], STRINGS[153]);
		props.setProperty(STRINGS[131], STRINGS[91]);
		
		adminMessageSpecs[0] = new AdminMessageSpec(STRINGS[68], this.userProfile.getMessageSpecManager(), props);

		props.setProperty(STRINGS[120], STRINGS[108]);
		adminMessageSpecs[1] = new AdminMessageSpec(STRINGS[132], this.userProfile.getMessageSpecManager(), props);
		props.setProperty(STRINGS[120], STRINGS[109]);
		props.setProperty(STRINGS[41], STRINGS[56]);
		adminMessageSpecs[2] = new AdminMessageSpec(STRINGS[100], this.userProfile.getMessageSpecManager(), props);
		
		Properties props2 = new Properties();
		props2.setProperty(STRINGS[1], STRINGS[147]);
		props2.setProperty(STRINGS[40], STRINGS[147]);
		props2.setProperty(STRINGS[107], ""); //$NON-NLS-1$
		props2.setProperty(STRINGS[97], STRINGS[153]);
		props2.setProperty(STRINGS[145], STRINGS[153]);
		props2.setProperty(STRINGS[120], STRINGS[34]);

		adminMessageSpecs[3] = new AdminMessageSpec(STRINGS[147], this.userProfile.getMessageSpecManager(), props2);
		
		props2 = new Properties();
		props2.setProperty(STRINGS[1], STRINGS[157]);
		props2.setProperty(STRINGS[40], STRINGS[157]);
		props2.setProperty(STRINGS[107], ""); //$NON-NLS-1$
		props2.setProperty(STRINGS[97], STRINGS[153]);
		props2.setProperty(STRINGS[145], STRINGS[153]);
		props2.setProperty(STRINGS[120], STRINGS[57]);
		
		adminMessageSpecs[4] = new AdminMessageSpec(STRINGS[157], this.userProfile.getMessageSpecManager(), props2);
		
		props2.setProperty(STRINGS[1], STRINGS[23]);
		props2.setProperty(STRINGS[40], STRINGS[23]);
		props2.setProperty(STRINGS[107], ""); //$NON-NLS-1$
		props2.setProperty(STRINGS[97], STRINGS[159]);
		props2.setProperty(STRINGS[145], STRINGS[153]);
		props2.setProperty(STRINGS[120], STRINGS[24]);
		props2.setProperty(STRINGS[102], STRINGS[153]);
		String directory = SystemProfile.getProfileSetting(STRINGS[87], STRINGS[43]);
		props2.setProperty(STRINGS[41], directory);
				
		adminMessageSpecs[5] = new AdminMessageSpec(STRINGS[23], this.userProfile.getMessageSpecManager(), props2);
		
		props2.setProperty(STRINGS[1], STRINGS[140]);
		props2.setProperty(STRINGS[40], STRINGS[140]);
		props2.setProperty(STRINGS[107], ""); //$NON-NLS-1$
		props2.setProperty(STRINGS[97], STRINGS[159]);
		props2.setProperty(STRINGS[145], STRINGS[153]);
		props2.setProperty(STRINGS[120], STRINGS[139]);
		directory = SystemProfile.getProfileSetting(STRINGS[73], STRINGS[64]);
		props2.setProperty(STRINGS[41], directory);
		
		adminMessageSpecs[6] = new AdminMessageSpec(STRINGS[140], this.userProfile.getMessageSpecManager(), props2);
		
		props2.setProperty(STRINGS[1], STRINGS[105]);
		props2.setProperty(STRINGS[40], STRINGS[105]);
		props2.setProperty(STRINGS[107], ""); //$NON-NLS-1$
		props2.setProperty(STRINGS[97], STRINGS[159]);
		props2.setProperty(STRINGS[145], STRINGS[153]);
		props2.setProperty(STRINGS[120], STRINGS[139]);
		directory = SystemProfile.getProfileSetting(STRINGS[152], STRINGS[64]);
		props2.setProperty(STRINGS[41], directory);
		
		adminMessageSpecs[7] = new AdminMessageSpec(STRINGS[105], this.userProfile.getMessageSpecManager(), props2);

		Properties props3 = new Properties();
		props3.setProperty(STRINGS[1], STRINGS[90]);
		props3.setProperty(STRINGS[40], STRINGS[90]);
		props3.setProperty(STRINGS[107], ""); //$NON-NLS-1$
		props3.setProperty(STRINGS[97], STRINGS[159]);
		props3.setProperty(STRINGS[145], STRINGS[153]);
		props3.setProperty(STRINGS[122], STRINGS[159]);
		props3.setProperty(STRINGS[120], STRINGS[139]);
		directory = SystemProfile.getProfileSetting(STRINGS[51], STRINGS[64]);
		props3.setProperty(STRINGS[41], directory);
		
		adminMessageSpecs[8] = new AdminMessageSpec(STRINGS[90], this.userProfile.getMessageSpecManager(), props3);
		this.adminMessageSpecs = adminMessageSpecs;
	}
	
	/*
	 * returns the list of values for the StringTokenizer
	 */
	private String[] parseList(String listValues) {
		StringTokenizer st = new StringTokenizer(listValues, "");
		int sCount = st.countTokens();
		String[] list = new String[sCount];
		int count = 0;
		while (st.hasMoreTokens()) {
			list[count++] = st.nextToken();
		}
		return list;
	}
	
	private int parseIntOrDefault(String intValue, int defaultInt) {
		try {
			return Integer.parseInt(intValue);
		} catch (NumberFormatException nfe) {
			return defaultInt;
		}
	}
	
	/**
	 * @return the baseDirectory
	 */
	public String getBaseDirectory() {
		return this.baseDirectory;
	}

	/**
	 * @return the httpSendDirectory for this user's HTTP send task 
	 * (<code>null</code> if unavailable).
	 */
	public String getHttpSendDirectory() {
		return this.httpSendDirectory;
	}
	
	/**
	 * @return the httpSendErrorDirectory for this user's HTTP send task error dir 
	 * files (<code>null</code> if unavailable).
	 */
	public String getHttpSendErrorDirectory() {
		return this.httpSendErrorDirectory;
	}
	
	/**
	 * @return the sendDirectory default send directory for this user 
	 * (<code>null</code> if unavailable).
	 */
	public String getSendDirectory() {
		return this.sendDirectory;
	}
	
	/**
	 * @return the sendErrorDirectory default send error directory for this user
	 * (<code>null</code> if unavailable).
	 */
	public String getSendErrorDirectory() {
		return this.sendErrorDirectory;
	}
	
	/**
	 * @return the receiveDirectory for this user (<code>null</code> if 
	 * unavailable).
	 */
	public String getReceiveDirectory() {
		return this.receiveDirectory;
	}
	
	/**
	 * @return the receiveErrorDirectory for this user (<code>null</code> if 
	 * unavailable).
	 */
	public String getReceiveErrorDirectory() {
		return this.receiveErrorDirectory;
	}
	
	/**
	 * @return the receiveHttpErrorDirectory for this user (<code>null</code> if 
	 * unavailable).
	 */
	public String getReceiveHttpErrorDirectory() {
		return this.receiveHttpErrorDirectory;
	}
	
	/**
	 * @return the directory for received raw messages (pending processing).
	 * If not set by user, defaults to a sub-directory of the receiveDirectory.
	 */
	public String getReceivePendingDirectory() {
		// lazy create the receive pending dir path
		File rpd = FileUtils.getFixedPath(this.receivePendingDirectory);
		if (false == rpd.exists()) {
			rpd.mkdirs();
		}
		return this.receivePendingDirectory;
	}
	
	/**
	 * @return the sendUploadDirectory
	 */
	public String getSendUploadDirectory() {
		if (this.sendUploadDirectory != null) {
			// lazy create the directory
			File rpd = FileUtils.getFixedPath(this.sendUploadDirectory);
			if (false == rpd.exists()) {
				rpd.mkdirs();
			}
		}
		return this.sendUploadDirectory;
	}
	
	/**
	 * @return the sendUploadErrorDirectory
	 */
	public String getSendUploadErrorDirectory() {
		if (this.sendUploadErrorDirectory != null) {
			// lazy create the directory
			File rpd = FileUtils.getFixedPath(this.sendUploadErrorDirectory);
			if (false == rpd.exists()) {
				rpd.mkdirs();
			}
		}
		return this.sendUploadErrorDirectory;
	}

	/**
	 * @return the receiveUploadDirectory
	 */
	public String getReceiveUploadDirectory() {
		if (this.receiveUploadDirectory != null) {
			// lazy create the directory
			File rpd = FileUtils.getFixedPath(this.receiveUploadDirectory);
			if (false == rpd.exists()) {
				rpd.mkdirs();
			}
		}
		return this.receiveUploadDirectory;
	}
	
	/**
	 * @return the receiveUploadErrorDirectory
	 */
	public String getReceiveUploadErrorDirectory() {
		if (this.receiveUploadErrorDirectory != null) {
			// lazy create the directory
			File rpd = FileUtils.getFixedPath(this.receiveUploadErrorDirectory);
			if (false == rpd.exists()) {
				rpd.mkdirs();
			}
		}
		return this.receiveUploadErrorDirectory;
	}

	/**
	 * @return the receiveDownloadDirectory
	 */
	public String getReceiveDownloadDirectory() {
		if (this.receiveDownloadDirectory != null) {
			// lazy create the directory
			File rpd = FileUtils.getFixedPath(this.receiveDownloadDirectory);
			if (false == rpd.exists()) {
				rpd.mkdirs();
			}
		}
		return this.receiveDownloadDirectory;
	}
	
	/**
	 * @return the receiveDownloadErrorDirectory
	 */
	public String getReceiveDownloadErrorDirectory() {
		if (this.receiveDownloadErrorDirectory != null) {
			// lazy create the directory
			File rpd = FileUtils.getFixedPath(this.receiveDownloadErrorDirectory);
			if (false == rpd.exists()) {
				rpd.mkdirs();
			}
		}
		return this.receiveDownloadErrorDirectory;
	}

	/**
	 * @return the httpReceiveTaskEnabled
	 * @see #httpReceiveTaskEnabled
	 */
	public boolean isHttpReceiveTaskEnabled() {
		return this.httpReceiveTaskEnabled;
	}

	/**
	 * Create a new MessageFilter or retrieve one from the cache that has the 
	 * right type of class.
	 */
	public MessageFilter createMessageFilter(MessageSpec messageSpec) {
		Parameters.checkNullPointer(messageSpec, MessageSpec.class, STRINGS[84]);
		// check the 'classname' setting to determine which filter to use
		String classname = messageSpec.getMessageFilter();
		if (classname == null) {
			classname = STRINGS[69];
		}
		MessageFilter currentFilter = (MessageFilter)this.filters.get(messageSpec);
		
		// create it if not cached
		if (currentFilter == null) {
			try {
				Class clazz = Class.forName(classname);
				Constructor constructor = clazz.getConstructor(new Class[] { MessageSpec.class });
				currentFilter = (MessageFilter)constructor.newInstance(new Object[] { messageSpec });
				this.filters.put(messageSpec, currentFilter);
			} catch (Exception e) {
				if (Debug.isDebugMode(this)) {
					Debug.debug(STRINGS[55], e);
				}
				// if an error is thrown, use a default message filter
				currentFilter = new DefaultMessageFilter(messageSpec);
				this.filters.put(messageSpec, currentFilter);
			}
		}
		
		return currentFilter;
	}
	
	public MessageProcessor createMessageProcessor(MessageSpec messageSpec) {
		Parameters.checkNullPointer(messageSpec, MessageSpec.class, STRINGS[52]);
		// see if the processor exists in the cache
		MessageProcessor messageProcessor = (MessageProcessor)this.processors.get(messageSpec);
		
		if (messageProcessor != null && isSharingProcessor()) {
			return messageProcessor; // just return the cached processor
		} 
		
		try {
			// no processor in the cache for the messagespec, so create one
			String classname = messageSpec.getMessageProcessor();
			if (false == classname.startsWith(STRINGS[32])) {
				classname = STRINGS[124] + classname;
			}
			
			Class clazz = Class.forName(classname);
			Constructor constructor = clazz.getConstructor(new Class[] { MessageSpec.class });
			messageProcessor = (MessageProcessor)constructor.newInstance(new Object[] { messageSpec });
			
			//check converter
			if (messageSpec.isConvertToPdfEnabled()) {
				
				String deprocessConverterClass = messageSpec.getPostDeprocessConverter();
				
				if (StringUtils.isBlank(deprocessConverterClass)) {
					throw new ConfigurationException(STRINGS[96] + messageSpec.getApplicationType() + STRINGS[83]);
				}
				
				try {
					Class convertClass = Class.forName(deprocessConverterClass);
					IConverter deprocessConverter = (IConverter) convertClass.newInstance();
					messageProcessor.setPostDeprocessConverter(deprocessConverter);
				} catch (Exception e) {
					throw new ConfigurationException(STRINGS[146] +
							messageSpec.getApplicationType() + STRINGS[13] + deprocessConverterClass + "", e);
				}
			}
			
			// post-process converter
			String postProcessConverter = messageSpec.getPostProcessConverter();
			if (StringUtils.isNotBlank(postProcessConverter)) {
				try {
					Class convertClass = Class.forName(postProcessConverter);
					messageProcessor.setPostProcessConverter((IConverter) convertClass.newInstance());
				} catch (Exception e) {
					throw new ConfigurationException(STRINGS[94] +
							postProcessConverter + STRINGS[2] + messageSpec.getApplicationType() + "", e);
				}
			}
			
			String preValidationConverterClass = messageSpec.getIncomingPreValidationConverter();
			
			if (StringUtils.isNotBlank(preValidationConverterClass)){
				try {
					Class convertClass = Class.forName(preValidationConverterClass);
					messageProcessor.setIncomingPreValidationConverter((IConverter) convertClass.newInstance());
				} catch (Exception e) {
					throw new ConfigurationException(STRINGS[11] +
							preValidationConverterClass + STRINGS[65] + messageSpec.getApplicationType() + "", e);
				}
			}
			
			this.processors.put(messageSpec, messageProcessor);

		} catch (Exception e) {
			throw new ConstructionException(STRINGS[46] + messageSpec.getMessageProcessor(), e);
		}
		return messageProcessor;
	}
	
	private class UserListener implements UserProfileListener {
		
		private static final String[] listenerPrefixes;

		static {
			String[] decoded = new String[2];
			decodeStrings(decoded, 0, "", 12, 22, new int[] { 50, 61, 94, 66, 62, 71, 47 });
			listenerPrefixes = decoded;
		}
		
		@Override
		public void onProfileChanged(ProfileEvent event) {
			// scan the changes and determine if we should reload the messagespec settings
			boolean reloadSettings = false;
			boolean reloadMessageSpecs = false;
			for (Iterator iterator = event.getChangedSettings().iterator(); iterator.hasNext();) {
				String setting = ((String)iterator.next()).toLowerCase();
				if (reloadMessageSpecs == false && setting.startsWith(listenerPrefixes[0])) {
					reloadMessageSpecs = true;
				} else if (reloadSettings == false && setting.startsWith(listenerPrefixes[1])) {
					reloadSettings = true;
				}
				
				if (reloadSettings && reloadMessageSpecs) {
					break;
				}
			}
			
			if (reloadMessageSpecs || reloadSettings) {
				applySettings(reloadMessageSpecs, reloadSettings);
			}
		}

		@Override
		public void onUserLoggedOn(UserProfileEvent event) {
		}

		@Override
		public void onUserLoggedOff(UserProfileEvent event) {
		}
	}
	
	private static class AdminMessageSpec extends MessageSpec {
		
		private static final String[] adminSpecKeys;

		static {
			String[] decoded = new String[21];
			int[] mask = new int[] { 49, 51, 109, 57, 68, 114, 41 };
			int count = decodeStrings(decoded, 0, "", 9, 58, mask);
			decodeStrings(decoded, count, "", 18, 77, mask);
			adminSpecKeys = decoded;
		}

		public AdminMessageSpec(String name, MessageSpecManager messageSpecManager, Properties properties) {
			super(name, messageSpecManager);
			setRecipient(properties.getProperty(adminSpecKeys[0]));
			setApplicationType(name);
			setMessageFilter(properties.getProperty(adminSpecKeys[3]));
			setMessageProcessor(properties.getProperty(adminSpecKeys[9]));
			setFilterParameters(PropertiesUtils.getPropertyList(properties, adminSpecKeys[13], ""));
			setProcessorParameters(PropertiesUtils.getPropertyList(properties, adminSpecKeys[12], ""));
			setAcknowledgementDirectory(properties.getProperty(adminSpecKeys[16]));
			setAcknowledgementErrorDirectory(properties.getProperty(adminSpecKeys[4]));
			setDeprocessArchiveDirectory(properties.getProperty(adminSpecKeys[8]));
			setDeprocessDirectory(properties.getProperty(adminSpecKeys[14]));
			setDeprocessErrorDirectory(properties.getProperty(adminSpecKeys[6]));
			setProcessArchiveDirectory(properties.getProperty(adminSpecKeys[7]));
			setProcessDirectory(properties.getProperty(adminSpecKeys[15]));
			setProcessErrorDirectory(properties.getProperty(adminSpecKeys[2]));
			setAcknowledgementEnabled(PropertiesUtils.getBooleanProperty(properties, adminSpecKeys[5], false));
			setCompressionEnabled(PropertiesUtils.getBooleanProperty(properties, adminSpecKeys[1], true));
			setDeprocessArchiveEnabled(PropertiesUtils.getBooleanProperty(properties, adminSpecKeys[20], true));
			setEncryptionEnabled(PropertiesUtils.getBooleanProperty(properties, adminSpecKeys[17], true));
			setPrefixEnabled(PropertiesUtils.getBooleanProperty(properties, adminSpecKeys[11], false));
			setProcessArchiveEnabled(PropertiesUtils.getBooleanProperty(properties, adminSpecKeys[10], true));
			setDeprocessArchiveDays(PropertiesUtils.getIntProperty(properties, adminSpecKeys[18], 14));
			setProcessArchiveDays(PropertiesUtils.getIntProperty(properties, adminSpecKeys[19], 14));
		}
		
		/*
		 * @see nz.co.aldazo.hms2.messaging.MessageSpec#isAdminMessageSpec()
		 */
		@Override
		public boolean isAdminMessageSpec() {
			return true;
		}
	}
	
	/**
	 * Return whether a cached processor is reused by createMessageProcessor
	 */
	public boolean isSharingProcessor() {
		return sharingProcessor;
	}

	/**
	 * Set whether a cached processor is reused by createMessageProcessor
	 */
	public void setSharingProcessor(boolean sharingProcessor) {
		this.sharingProcessor = sharingProcessor;
	}
	
	public static String username = null;

}
