package nz.co.aldazo.hms2.processor;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.util.zip.DataFormatException;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.connection.global.ConnectionClient;
import nz.co.aldazo.hms2.connection.global.response.LookupMessagingCapabilityResponse;
import nz.co.aldazo.hms2.connection.global.response.MessagingConstant;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.FileSizeRestrictionException;
import nz.co.aldazo.hms2.exception.HMSException;
import nz.co.aldazo.hms2.exception.InvalidEDIAccountException;
import nz.co.aldazo.hms2.exception.LDAPLookupException;
import nz.co.aldazo.hms2.exception.LookupException;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.exception.UnknownMailboxException;
import nz.co.aldazo.hms2.messaging.AcknowledgementProxy;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.Messaging;
import nz.co.aldazo.hms2.security.EncryptorFactory;
import nz.co.aldazo.hms2.security.IEncryptor;

import org.apache.commons.lang.StringUtils;

/**
 * Provides HMS2 message processing services for incoming and outgoing HMS2 EDI
 * messages. HMS2 message processing services includes message validation,
 * encryption and compression of outgoing messages and related deprocessing
 * services (decryption and decompression) for incoming messages.
 * 
 * Subclasses provide the application specific processing, deprocessing and
 * acknowledgement creation.
 */
public abstract class MessageProcessor {

	private static final String nullProxyMessage;

	private static final String debugSuffix;

	public static final int PROCESS_LEVEL_VALIDATION_ONLY = 0;
	public static final int PROCESS_LEVEL_VALIDATION_AND_COMPRESSION = 1;
	public static final int PROCESS_LEVEL_FULL = 2;

	public static final int DEPROCESS_LEVEL_DECRYPTION_ONLY = 1;
	public static final int DEPROCESS_LEVEL_DECRYPTION_AND_DECOMPRESSION = 2;
	public static final int DEPROCESS_XSP_LEVEL_DECOMPRESSION = 1;
	public static final int DEPROCESS_XSP_LEVEL_DECRYPTION = 2;
	public static final int DEPROCESS_LEVEL_FULL = 3;

	public static final String SENDING_FACILITY = "";
	public static final String RECEIVING_FACILITY = "";

	protected MessageSpec messageSpec;

	protected ConnectionClient connectionClient;

	protected UserProfile userProfile;

	private int processLevel;

	private IConverter postDeprocessConverter;

	private IConverter postProcessConverter;

	private IConverter outgoingPostValidationConverter;

	private IConverter incomingPreValidationConverter;

	private long maxContentSize;

	private long maxContentSize64bits;

	private boolean sizeCheckEnabled;

	private static final String[] strings;

	/* Decodes the message texts used by this class. */
	static {
		String[] decoded = new String[35];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		setMode(0);
		int segmentLength = '6';
		int position = -1;
		int key = 114;
		boolean secondPart = false;
		while (true) {
			position++;
			char[] chars = encoded.substring(position,
					position + segmentLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 55;
					break;
				case 1:
					mask = 115;
					break;
				case 2:
					mask = 101;
					break;
				case 3:
					mask = 32;
					break;
				case 4:
					mask = 92;
					break;
				case 5:
					mask = 40;
					break;
				default:
					mask = 21;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);

			decoded[count++] = new String(chars).intern();

			position += segmentLength;
			if (position < length) {
				segmentLength = encoded.charAt(position);
				continue;
			}

			if (secondPart) {
				break;
			}

			encoded = "";
			length = encoded.length();
			segmentLength = '3';
			position = -1;
			key = 90;
			secondPart = true;
		}
		strings = decoded;
		debugSuffix = decoded[18];
		nullProxyMessage = decoded[15];
	}

	/**
	 * @param messageSpec Creates message processor instance for the given
	 * messageSpec.
	 */
	public MessageProcessor(MessageSpec messageSpec) {

		this(messageSpec, PROCESS_LEVEL_FULL);
	}

	/**
	 * @param messageSpec
	 * @param processLevel
	 * 
	 *        Processing level: the numeric value of the depth to which
	 *        processing will proceed.
	 */
	public MessageProcessor(MessageSpec messageSpec, int processLevel) {

		Parameters.checkNullPointer(messageSpec, MessageSpec.class, strings[29]);

		this.messageSpec = messageSpec;
		this.processLevel = processLevel;

		this.userProfile = messageSpec.getMessageSpecManager().getUserProfile();

		/*
		 * The profile's max file size is used when the messageSpec sets none.
		 */
		long defaultMaxFileSize = Utils.getLongValue(
				userProfile.getProfileSetting(strings[11]),
				2097152L);

		sizeCheckEnabled = Utils.getBooleanValue(
				userProfile.getProfileSetting(strings[4]),
				true);

		long maxFileSize = messageSpec.getMaxFileSize();

		maxContentSize64bits = messageSpec.getMaxFileSizeFor64bits();

		maxContentSize = maxFileSize == 0 ? defaultMaxFileSize : maxFileSize;
	}

	public IConverter getPostDeprocessConverter() {

		return postDeprocessConverter;
	}

	public void setPostDeprocessConverter(IConverter postDeprocessConverter) {

		this.postDeprocessConverter = postDeprocessConverter;
	}

	public void setConnectionClient(ConnectionClient dxClient) {

		this.connectionClient = dxClient;
	}

	public void setProcessLevel(int processLevel) {

		this.processLevel = processLevel;
	}

	public int getProcessLevel() {

		return processLevel;
	}

	public MessageSpec getMessageSpec() {

		return messageSpec;
	}

	/**
	 * Releases the references held by this processor.
	 */
	public void clear() {

		messageSpec = null;
		userProfile = null;
		connectionClient = null;
	}

	/**
	 * Processes (validation/compression/encryption) a given PROXY outgoing
	 * message according to the process level defined for the given
	 * messageProcessor.
	 * 
	 * @param proxy
	 *            MessageProxy
	 * 
	 * @throws CommunicationException
	 * @throws ConnectionException
	 * @throws ProcessingException
	 */
	public void process(MessageProxy proxy) throws CommunicationException,
			ConnectionException, ProcessingException {

		process(proxy, processLevel);
	}

	/**
	 * Processes a given PROXY outgoing message according to the given process
	 * level.
	 * 
	 * @param proxy
	 * @param processLevel
	 * @throws CommunicationException
	 * @throws ConnectionException
	 * @throws ProcessingException
	 */
	public void process(MessageProxy proxy, int processLevel)
			throws CommunicationException, ConnectionException,
			ProcessingException {

		Parameters.checkNullPointer(proxy, MessageProxy.class, nullProxyMessage);

		/*
		 * Create and store the copy of the clear content before any further
		 * processing.
		 */
		if (proxy.getContent() != null) {
			proxy.setClearOriginalContent(proxy.getContent().clone());
		}

		/* Validate the packaged message content */
		if (processLevel >= PROCESS_LEVEL_VALIDATION_ONLY) {
			validate(proxy);
		}

		if (sizeCheckEnabled) {
			enforceSizeLimit(proxy);
		}

		if (outgoingPostValidationConverter != null) {
			outgoingPostValidationConverter.convert(userProfile, proxy);
		}

		boolean isCompressed = false;

		/* Compress the packaged, validated message content */
		if (processLevel >= PROCESS_LEVEL_VALIDATION_AND_COMPRESSION) {
			isCompressed = compressIfEnabled(proxy);
		}

		if (processLevel >= PROCESS_LEVEL_FULL) {
			if (!MessagingConstant.MessagingType.HTTP.toString().equals(
					proxy.getMessagingInterface()))
				checkRecipientMailbox(proxy, userProfile, connectionClient);
				
			encryptContent(proxy);
			if (!isCompressed) {
				compressForXsp(proxy);
			}
		}

		setOutgoingFilename(proxy);

		if (postProcessConverter != null) {
			postProcessConverter.convert(userProfile, proxy);
		}
	}

	void enforceSizeLimit(MessageProxy proxy) throws CommunicationException,
			ConnectionException, ProcessingException {

		long size = proxy.getUncompressedContentSize();

		if (size <= this.maxContentSize)
			/* proceed if size <= max size */
			return;

		/* refuse a size above the 64 bit limit, and a size above the max
		 * size for a recipient that doesn't accept the 64 bit limit */
		if (size > this.maxContentSize64bits || !this.checkHmsLookup(proxy.getRecipient())) {
			String errorMessage = strings[10]
					+ size
					+ strings[28]
					+ this.maxContentSize
					+ strings[7]
					+ this.messageSpec.getApplicationType()
					+ strings[21]
					+ proxy.getRecipient()
					+ strings[2];

			Exception ex = new FileSizeRestrictionException(errorMessage);

			throw new ProcessingException(
					strings[22], ex);
		}
	}

	/**
	 * Looks up whether the recipient accepts messages up to the 64 bit
	 * size limit.
	 */
	private boolean checkHmsLookup(String recipient) 
			throws CommunicationException, ConnectionException {

		try {

			if (connectionClient == null) {
				if (Debug.isDebugMode(this)) {
					Debug.debug(getClass().getName() + strings[24]);
				}

				connectionClient = new ConnectionClient();
			}

			connectionClient.openConnection();

			String hmsName = DotNetNaming.fromDotNetName(recipient);

			return connectionClient.send64bitsHmsLookupRequest(userProfile,
					hmsName);

		} catch (LookupException le) {
			throw new CommunicationException(
					strings[17]
							+ recipient + "", le);
		} finally {

			if (connectionClient != null) {
				connectionClient.closeConnection();
			}
		}
	}

	/**
	 * Sets filename for outgoing message according to pre-set filename
	 * extension.
	 * 
	 * @param proxy
	 */
	private void setOutgoingFilename(MessageProxy proxy) {
		String filename = proxy.getFilename();

		int flag = getMode();

		if (StringUtils.isBlank(filename)) {
			filename = Messaging.createSessionID();
		}

		if (StringUtils.isNotBlank(messageSpec.getOutgoingFilenameExtension())) {
			if (!filename.contains("")) {
				filename += ""
						+ messageSpec.getOutgoingFilenameExtension();
				if (flag == 0) {
					proxy.setFilename(filename);
					return;
				}
			}

			if (filename.endsWith("")) {
				filename += messageSpec.getOutgoingFilenameExtension();
			}
		}
		proxy.setFilename(filename);
	}

	/**
	 * Sets filename for incoming message according to pre-set filename
	 * extension.
	 * 
	 * @param proxy MessageProxy
	 */
	private void setIncomingFilename(MessageProxy proxy) {

		String filename = proxy.getFilename();
		int fixed = getFlagValue();

		if (StringUtils.isBlank(filename)) {
			filename = Messaging.createSessionID();
		}

		if (StringUtils.isNotBlank(messageSpec.getIncomingFilenameExtension())) {
			if (!filename.contains("")) {
				filename += ""
						+ messageSpec.getIncomingFilenameExtension();
				if (fixed != 0) {
					proxy.setFilename(filename);
					return;
				}
			}

			if (filename.endsWith("")) {
				filename += messageSpec.getIncomingFilenameExtension();
			}
		}

		proxy.setFilename(filename);
	}

	/**
	 * This mehtod reads an incoming message header information into
	 * MessageProxy properties.
	 * @param proxy MessageProxy
	 */
	public abstract void readMessageHeader(MessageProxy proxy);

	/**
	 * Method for checking the validity of Recipient mailbox id. The content of
	 * the Recipient field must be valid according to EDI accounting rules and
	 * must be found in the HMS service directory.
	 * 
	 * @param proxy
	 * @param profile
	 * @param dxClient
	 * @throws CommunicationException
	 * @throws ConnectionException
	 * @throws ProcessingException
	 */
	public static void checkRecipientMailbox(MessageProxy proxy,
			UserProfile profile, ConnectionClient dxClient)
			throws CommunicationException, ConnectionException,
			ProcessingException {
		String mailbox = proxy.getRecipient();

		if (StringUtils.isBlank(mailbox)) {
			throw new ProcessingException(
					strings[12]);
		}

		try {
			DotNetNaming.validateEDIAccount(mailbox);

			if (!mailbox.startsWith(strings[32])) {
				proxy.setRecipient(DotNetNaming.toDotNetName(mailbox));
			}

			lookupMailboxRecipient(proxy.getRecipient(), profile, dxClient);

		} catch (InvalidEDIAccountException ie) {
			throw new ProcessingException(
					strings[8]
							+ mailbox
							+ strings[6],
					ie);
		} catch (CommunicationException e) {
			throw e;
		} catch (ConnectionException e) {
			throw e;
		} catch (Exception e) {
			throw new ProcessingException(
					strings[3], e);
		}
	}

	/**
	 * Kind of stub method for message processor implementation that may
	 * need to add validation before message is compressed.
	 * 
	 * @param proxy MessageProxy
	 * @throws ProcessingException
	 * @throws CommunicationException
	 * @throws ConnectionException
	 */
	public void validate(MessageProxy proxy) throws ProcessingException,
			CommunicationException, ConnectionException {

		if (proxy.getContent() != null) {
			proxy.setUncompressedContentSize(proxy.getContent().length);
		}

		doProcess(proxy);
	}

	/**
	 * Method for compressing and encrypting an outgoing messgae proxy content.
	 * 
	 * @param proxy MessageProxy
	 * @throws ProcessingException
	 */
	public void compressAndEncrypt(MessageProxy proxy)
			throws ProcessingException {
		compressIfEnabled(proxy);
		encryptContent(proxy);
	}

	/**
	 * Method that needs to be implemented by the subclasses to perform post
	 * packagin validations.
	 * 
	 * @param proxy MessageProxy
	 * @throws ProcessingException
	 * @throws CommunicationException
	 * @throws ConnectionException
	 */
	protected abstract void doProcess(MessageProxy proxy)
			throws ProcessingException, CommunicationException,
			ConnectionException;

	/**
	 * Decrypt and decompress incoming HMS2 message.
	 * 
	 * @param proxy MessageProxy
	 * @throws CommunicationException
	 * @throws ConnectionException
	 */
	public void deprocess(MessageProxy proxy)
			throws ProcessingException, CommunicationException,
			ConnectionException {

		int flag = MessageProcessor.getMode();

		Parameters.checkNullPointer(proxy, MessageProxy.class, nullProxyMessage);

		/*
		 * Convert incoming sender name to .NET name.
		 */
		String incomingSender = proxy.getSender();

		if (!proxy.isGatewayRouted()) {
			incomingSender = DotNetNaming.toDotNetName(incomingSender);
			proxy.setSender(incomingSender);
		}

		/* Decrypt and decompress the content */
		if (MessagingConstant.EncryptionType.XSP.toString().equals(
				proxy.getEncryptionInterface())) {
			decompressAndDecrypt(proxy);
			if (flag != 0) {
				decryptAndDecompress(proxy);
			}
		} else {
			decryptAndDecompress(proxy);
		}

		/*
		 * Copy the clear content after decompression before any further
		 * processing.
		 */
		proxy.setClearOriginalContent(proxy.getContent().clone());

		if (incomingPreValidationConverter != null) {
			incomingPreValidationConverter.convert(userProfile, proxy);
		}

		/* Complete the deprocessing of the message content */
		if (proxy.getDeprocessedLevel() < DEPROCESS_LEVEL_FULL) {
			doDeprocess(proxy);

			if (proxy.getContent() != null) {
				proxy.setUncompressedContentSize(proxy.getContent().length);
			}

			proxy.setDeprocessedLevel(DEPROCESS_LEVEL_FULL);
		}

		if (postDeprocessConverter != null) {
			postDeprocessConverter.convert(userProfile, proxy);
		}

		setIncomingFilename(proxy);
	}

	/**
	 * Decrypt and decompress an incoming message.
	 * 
	 * @param proxy MessageProxy
	 * @throws CommunicationException
	 * @throws ConnectionException
	 * @throws ProcessingException
	 */
	public void decryptAndDecompress(MessageProxy proxy)
			throws CommunicationException, ConnectionException,
			ProcessingException {

		Parameters.checkNullPointer(proxy, MessageProxy.class, nullProxyMessage);

		try {
			/* Decrypt */
			if (proxy.isEncryptionEnabled()) {
				if (proxy.getDeprocessedLevel() < DEPROCESS_LEVEL_DECRYPTION_ONLY) {
					decryptContent(proxy);
					proxy
							.setDeprocessedLevel(DEPROCESS_LEVEL_DECRYPTION_ONLY);
				}
			}
		} catch (CommunicationException e) {
			throw e;
		} catch (ConnectionException e) {
			throw e;
		} catch (Exception e) {
			// Log the exception with corresponding stack trace
			if (Debug.isDebugMode(this)) {
				Debug.debug(strings[14], e);
			}

			throw new ProcessingException(
					strings[9],
					e);
		}

		try {
			/* Decompress */
			if (proxy.isCompressionEnabled()) {
				if (proxy.getDeprocessedLevel() < DEPROCESS_LEVEL_DECRYPTION_AND_DECOMPRESSION) {
					decompressContent(proxy);
					proxy
							.setDeprocessedLevel(DEPROCESS_LEVEL_DECRYPTION_AND_DECOMPRESSION);
				}
			}
		} catch (Exception e) {
			// Log the exception with corresponding stack trace
			if (Debug.isDebugMode(this)) {
				Debug.debug(strings[16], e);
			}

			throw new ProcessingException(
					strings[25],
					e);
		}
	}

	/**
	 * Decompresses and decrypt an incoming XSP message.
	 * 
	 * @param proxy MessageProxy
	 * @throws ProcessingException
	 */
	public void decompressAndDecrypt(MessageProxy proxy)
			throws ProcessingException {

		/* Decompress */
		try {

			if (proxy.isCompressionEnabled()) {
				if (proxy.getDeprocessedLevel() < DEPROCESS_XSP_LEVEL_DECOMPRESSION) {
					decompressContent(proxy);
					proxy
							.setDeprocessedLevel(DEPROCESS_XSP_LEVEL_DECOMPRESSION);
				}
			}
		} catch (Exception e) {
			// Log the exception with corresponding stack trace
			if (Debug.isDebugMode(this)) {
				Debug.debug(strings[13], e);
			}

			throw new ProcessingException(
					strings[0],
					e);
		}

		try {
			/* Decrypt */
			if (proxy.isEncryptionEnabled()) {
				if (proxy.getDeprocessedLevel() < DEPROCESS_XSP_LEVEL_DECRYPTION) {
					decryptContent(proxy);
					proxy
							.setDeprocessedLevel(DEPROCESS_XSP_LEVEL_DECRYPTION);
				}
			}
		} catch (Exception e) {
			// Log the exception with corresponding stack trace
			if (Debug.isDebugMode(this)) {
				Debug.debug(strings[19],
						e);
			}

			throw new ProcessingException(
					strings[34], e);
		}
	}

	/**
	 * stub method for subclasses to perform the rest of the message
	 * de-processing.
	 * 
	 * @param proxy MessageProxy
	 * @throws ProcessingException
	 * @throws CommunicationException
	 * @throws ConnectionException
	 */
	protected abstract void doDeprocess(MessageProxy proxy)
			throws ProcessingException, CommunicationException,
			ConnectionException;

	/**
	 * Method which constructs a positive outgoing acknowledgement for the
	 * incoming MessageProxy.
	 * 
	 * @param proxy MessageProxy
	 * @return AcknowledgementProxy
	 * @throws ProcessingException
	 * 
	 */
	public AcknowledgementProxy createAcknowledgement(MessageProxy proxy)
	throws ProcessingException {
		
		if (!proxy.isAcknowledgementEnabled())
			return null;

		if (proxy.getResponseTo() != null)
			return null;

		return doCreateAcknowledgement(proxy);
	}

	/**
	 * Overrideable method which constructs a positive outgoing acknowledgement
	 * for the incoming MessageProxy.
	 * 
	 * @param proxy MessageProxy
	 * @return AcknowledgementProxy
	 * @throws ProcessingException
	 */
	protected abstract AcknowledgementProxy doCreateAcknowledgement(
			MessageProxy proxy) throws ProcessingException;

	/**
	 * Compresses the content if compression is enabled; compression is only
	 * kept enabled for the HMS encryption interface.
	 * 
	 * @param proxy MessageProxy
	 * @return boolean
	 * @throws ProcessingException
	 */
	private boolean compressIfEnabled(MessageProxy proxy)
	throws ProcessingException {

		Parameters
		.checkNullPointer(proxy, MessageProxy.class, nullProxyMessage);

		boolean result = true;

		try {
			if (!MessagingConstant.EncryptionType.HMS.toString().equals(
					proxy.getEncryptionInterface())) {
				proxy.setCompressionEnabled(false);
			}

			if (proxy.isCompressionEnabled()) {
				byte[] compressedContent = FileUtils.compress(proxy
						.getContent());

				proxy.setContent(compressedContent);
			} else {
				result = false;
			}

		} catch (Exception e) {
			if (Debug.isDebugMode(this)) {
				Debug.debug(strings[1],
						e);
			}
			throw new ProcessingException(
					strings[20], e);
		}

		return result;
	}

	/**
	 * Compresses the content when the XSP encryption interface is used or
	 * compression is enabled.
	 * 
	 * @param proxy MessageProxy
	 * @throws ProcessingException
	 */
	private void compressForXsp(MessageProxy proxy)
			throws ProcessingException {

		Parameters
		.checkNullPointer(proxy, MessageProxy.class, strings[23]);

		try {

			if (MessagingConstant.EncryptionType.XSP.toString().equals(
					proxy.getEncryptionInterface()))
				proxy.setCompressionEnabled(true);

			if (proxy.isCompressionEnabled()) {
				byte[] compressed = FileUtils.compress(proxy
						.getContent());
				proxy.setContent(compressed);
			}
		} catch (Exception e) {
			if (Debug.isDebugMode(this)) {
				Debug.debug(strings[27],
						e);
			}
			throw new ProcessingException(
					strings[31], e);
		}
	}

	/**
	 * Decompresses the message content.
	 * 
	 * @param proxy MessageProxy
	 * @throws DataFormatException
	 * @throws IOException
	 */
	private void decompressContent(MessageProxy proxy)
			throws DataFormatException, IOException {

		byte[] decompressedContent = FileUtils
				.decompress(proxy.getContent());
		proxy.setContent(decompressedContent);
	}

	/**
	 * encrypt an outgoing message.
	 * 
	 * @param proxy MessageProxy
	 * @throws ProcessingException
	 */
	private void encryptContent(MessageProxy proxy)
			throws ProcessingException {

		IEncryptor encryptor;

		try {
			if (proxy.isEncryptionEnabled()) {
				encryptor = (new EncryptorFactory()).createEncryptor(proxy
						.getEncryptionInterface());

				encryptor.encrypt(proxy, userProfile);
			}
		} catch (Exception e) {
			throw new ProcessingException(
					strings[33], e);
		}
	}

	/**
	 * Decrypt an incoming message.
	 * 
	 * @param proxy MessageProxy
	 * @throws HMSException
	 */
	private void decryptContent(MessageProxy proxy) throws HMSException {

		IEncryptor encryptor;
		try {
			encryptor = (new EncryptorFactory()).createEncryptor(proxy
					.getEncryptionInterface());

		} catch (ClassNotFoundException e) {
			throw new ProcessingException(
					strings[9],
					e);
		} catch (InstantiationException e) {
			throw new ProcessingException(
					strings[9],
					e);
		} catch (IllegalAccessException e) {
			throw new ProcessingException(
					strings[9],
					e);
		}

		encryptor.decrypt(proxy, userProfile);
	}

	/**
	 * Lookup Account. 
	 * 
	 * @param mailbox
	 * @throws ConnectionException
	 * @throws CommunicationException
	 * @return
	 */
	protected String lookupAlias(String mailbox) throws ConnectionException,
	CommunicationException {

		try {

			if (connectionClient == null) {
				if (Debug.isDebugMode(this)) {
					Debug.debug(getClass().getName() + debugSuffix);
				}

				connectionClient = new ConnectionClient();
			}

			connectionClient.openConnection();

			return connectionClient.sendAliasLookupRequest(userProfile,
					mailbox);

		} catch (LDAPLookupException lle) {

			throw new CommunicationException(
					strings[26]
					+ mailbox + "", lle);

		} finally {

			if (connectionClient != null) {
				connectionClient.closeConnection();
			}
		}
	}

	/**
	 * Look up recipient mail-box.
	 * 
	 * @param mailbox
	 * @param profile
	 * @param dxClient
	 * @return
	 * @throws ConnectionException
	 * @throws CommunicationException
	 * @throws UnknownMailboxException
	 * @throws InvalidEDIAccountException
	 */
	private static String lookupMailboxRecipient(String mailbox,
			UserProfile profile, ConnectionClient dxClient)
	throws ConnectionException, CommunicationException,
	UnknownMailboxException, InvalidEDIAccountException {

		try {

			if (dxClient == null) {
				if (Debug.isDebugMode(MessageProcessor.class)) {
					Debug.debug(MessageProcessor.class.getName()
							+ debugSuffix);
				}

				dxClient = new ConnectionClient();
			}

			dxClient.openConnection();

			return dxClient.sendMailboxLookupRequest(profile, mailbox);

		} catch (LDAPLookupException lle) {
			throw new CommunicationException(
					strings[5]
					+ mailbox + "", lle);

		} finally {

			if (dxClient != null) {
				dxClient.closeConnection();
			}
		}
	}

	/**
	 * @param profile
	 * @param sender
	 * @param recipient
	 * @param aType
	 * @param fType
	 * @return LookupMessagingCapabilityResponse
	 * @throws CommunicationException
	 * @throws ConnectionException
	 * @throws CertificateEncodingException
	 */
	protected LookupMessagingCapabilityResponse lookupMessagingCapabilities(
			UserProfile profile, String sender, String recipient, String aType,
			String fType) throws CommunicationException, ConnectionException,
			CertificateEncodingException {

		return lookupMessagingCapabilities(profile, sender, recipient, aType,
				fType, null, null);
	}

	/**
	 * @param profile
	 * @param sender
	 * @param recipient
	 * @param aType
	 * @param fType
	 * @param transactionSetID
	 * @return LookupMessagingCapabilityResponse
	 * @throws CommunicationException
	 * @throws ConnectionException
	 * @throws CertificateEncodingException
	 */
	protected LookupMessagingCapabilityResponse lookupMessagingCapabilities(
			UserProfile profile, String sender, String recipient, String aType,
			String fType, String transactionSetID) throws CommunicationException,
			ConnectionException, CertificateEncodingException {

		return lookupMessagingCapabilities(profile, sender, recipient, aType,
				fType, transactionSetID, null);
	}

	/**
	 * @param profile
	 * @param sender
	 * @param recipient
	 * @param aType
	 * @param fType
	 * @param transactionSetID
	 * @param connectionClient
	 * @return LookupMessagingCapabilityResponse
	 * @throws CommunicationException
	 * @throws ConnectionException
	 * @throws CertificateEncodingException
	 */
	protected LookupMessagingCapabilityResponse lookupMessagingCapabilities(
			UserProfile profile, String sender, String recipient, String aType,
			String fType, String transactionSetID,
			ConnectionClient connectionClient) throws CommunicationException,
			ConnectionException, CertificateEncodingException {

		try {

			if (connectionClient == null) {
				if (Debug.isDebugMode(MessageProcessor.class)) {
					Debug.debug(MessageProcessor.class.getName()
							+ debugSuffix);
				}

				connectionClient = new ConnectionClient();
			}

			connectionClient.openConnection();

			return connectionClient.sendMessagingCapabilityLookup(profile,
					sender, recipient, aType, fType, transactionSetID);

		} catch (LookupException lle) {

			throw new CommunicationException(
					strings[30]
					+ sender + "", lle);

		} finally {

			if (connectionClient != null) {
				connectionClient.closeConnection();
			}
		}
	}

	/**
	 * @param converter
	 */
	public void setOutgoingPostValidationConverter(IConverter converter) {
		outgoingPostValidationConverter = converter;
	}

	/**
	 * @return IConverter
	 */
	public IConverter getOutgoingPostValidationConverter() {
		return outgoingPostValidationConverter;
	}

	/**
	 * @param converter
	 */
	public void setIncomingPreValidationConverter(IConverter converter) {
		incomingPreValidationConverter = converter;
	}

	/**
	 * @return IConverter
	 */
	public IConverter getIncomingPreValidationConverter() {
		return incomingPreValidationConverter;
	}

	/**
	 * @return IConverter
	 */
	public IConverter getPostProcessConverter() {
		return postProcessConverter;
	}

	/**
	 * @param converter
	 */
	public void setPostProcessConverter(IConverter converter) {
		postProcessConverter = converter;
	}

	/**
	 * @param proxy MessageProxy
	 * @return AcknowledgementProxy
	 * @throws ProcessingException
	 */
	public AcknowledgementProxy createNegativeAcknowledgement(MessageProxy proxy)
			throws ProcessingException {

		return createNegativeAcknowledgement(proxy, null);
	}

	/**
	 * @param proxy
	 * @param ex
	 * @return AcknowledgementProxy
	 * @throws ProcessingException
	 */
	public AcknowledgementProxy createNegativeAcknowledgement(
			MessageProxy proxy, Exception ex) throws ProcessingException {

		if (proxy.getResponseTo() != null
				&& proxy.getResponseTo().trim().length() != 0) {
			return null;
		}

		return doCreateNegativeAcknowledgement(proxy, ex);
	}

	/**
	 * @param contextProxy
	 * @param original
	 * @return AcknowledgementProxy
	 * @throws ProcessingException
	 */
	public AcknowledgementProxy createRawOutgoingNegativeAcknowledgement(
			MessageProxy contextProxy, Exception original)
			throws ProcessingException {
		if (contextProxy != null && contextProxy.getResponseTo() != null
				&& contextProxy.getResponseTo().trim().length() != 0) {
			return null;
		}

		return doCreateRawOutgoingNegativeAcknowledgement(contextProxy,
				original);
	}

	protected abstract AcknowledgementProxy doCreateNegativeAcknowledgement(
			MessageProxy contextProxy, Exception original)
			throws ProcessingException;

	protected abstract AcknowledgementProxy doCreateRawOutgoingNegativeAcknowledgement(
			MessageProxy contextProxy, Exception original)
			throws ProcessingException;

	private static int mode;

	public static void setMode(int mode) {
		MessageProcessor.mode = mode;
	}

	public static int getMode() {
		return mode;
	}

	/**
	 * Returns 66 when the mode is 0, otherwise 0.
	 */
	public static int getFlagValue() {
		if (getMode() == 0) {
			return 'B';
		} else {
			return 0;
		}
	}

	/**
	 * Returns 1 when the mode is 0, otherwise 0.
	 */
	public static int getContinueFlag() {
		return getMode() == 0 ? 1 : 0;
	}

	/**
	 * Returns 0 when the mode is 0, otherwise 1.
	 */
	public static int getStopFlag() {
		return getMode() == 0 ? 0 : 1;
	}

	/**
	 * Returns 1 when the mode is 0, otherwise 0.
	 */
	public static int getFlowFlag() {
		return getMode() == 0 ? 1 : 0;
	}
}
