package nz.co.aldazo.hms2.messaging;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.connection.global.response.MessagingConstant;
import nz.co.aldazo.hms2.encryption.SealedObject;
import nz.co.aldazo.hms2.processor.MessageSender;

import org.apache.commons.lang.StringUtils;

/**
 * Routing, content and processing metadata for one message. It travels over JMS through toMessage
 * and fromMessage and is also stored by Java serialization. The transient fields (expiry,
 * encryption certificate and clear original content) are not stored, and expiry is recomputed when
 * an instance is deserialized.
 */
public class MessageProxy implements Serializable {
    /**
     * The value for original message Content.
     */
    public static final String ORIGINAL_MESSAGE = "ORIG";

    /**
     * The value for acknowledgement message content.
     */
    public static final String ACKNOWLEDGEMENT_MESSAGE = "ACK";

    /**
     * The key for sender client version.
     */
    public static final String SENDER_CLIENT_VERSION = "senderClientVersion";

    /**
     * The default date time format for message creation date.
     */
    public static final String DEFAULT_CREATION_DATE_TIME_PATTERN = "yyyyMMddHHmmss";

    /**
     * Serial version uid
     */
    static final long serialVersionUID = -6309246350290485130L;

    /**
     * Date format
     */
    private static final SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Message expiry time in milliseconds.
     */
    private transient long expiry;

    /**
     * Default message expiry time in milliseconds:
     * <ul>
     * <li>2592000000 (30 days)</li>
     * </ul>
     */
    private static final long DEFAULT_PENDING_MESSAGE_EXPIRY = 2592000000L;

    /**
     * Extended message stucture to Message Proxy. This data is persisted along with Message Proxy.
     */
    private ExtendedMessageStructure extMessageStructure;

    /**
     * Fields below are used to specify routing information
     */
    private String sender;
    private String senderAddress;
    private boolean overwriteSenderAddressEnabled = true; // if true sender address can be overwritten on recipient location.
    private String recipient;
    private String recipientAddress;
    /**
     * Transient, so this is null after deserialization and has to be set again before use.
     */
    private transient X509Certificate encryptionCertificate;
    private String senderClientVersion;
    private String signer;

    /**
     * Fields below are used to specify content specific infomation
     */
    private byte[] content;

    private transient byte[] clearOriginalContent; // Original content to be archived. Not persisted.
    private byte[] originalContent; // Message proxy original content after archival. encoded
    private boolean originalContentHashed; // Whether original content is hashed or not.

    /**
     * Set by setContent to content.length, or to -1 when content is null. fromMessage replaces it
     * with the "contentSize" property, so it can differ from the length of the content it holds.
     */
    private int contentSize; // encoded size
    private int uncompressedContentSize;

    /**
     * Fields below are used for extracting information from HL7 content
     */
    private String messageID;
    private String payloadId; // applicable for edifact
    private boolean ackPayload; // applicable for edifact
    private String businessTxId;
    private String sessionID;
    private String responseTo;
    private String applicationType;
    private String messageType;
    /**
     * Always ORIGINAL_MESSAGE: every constructor sets it, and nothing else assigns it. The
     * "contentType" JMS property is separate and holds otherInfo or messageType.
     */
    private final String contentType;
    private String loincCode;
    private String messagingInterface = MessagingConstant.MessagingType.JMS.toString();
    private String encryptionInterface = MessagingConstant.EncryptionType.HMS.toString();
    private String otherInfo;
    private String filename;

    private String sendingApplication;
    private String recipientAlias;
    private String senderAlias;
    private String serviceCategory;

    /**
     * New instances start with these flags on. fromMessage sets encryption, compression and
     * acknowledgement to false when a property is missing, and validationEnabled is never sent
     * over JMS.
     */
    private boolean encryptionEnabled = true;
    private boolean validationEnabled = true;
    private boolean compressionEnabled = true;
    private boolean acknowledgementEnabled = true;
    private String encryptionType;
    private byte[] digest;
    private SealedObject sealedSessionKey;
    private byte[] signature;

    /**
     * Whether the message is routed through a gateway.
     */
    private boolean gatewayRouted;

    /**
     * Optional mailbox used for recipient lookup instead of the recipient field
     * in MessageProxy.
     */
    private String recipientLookupMailbox;

    /**
     * Optional mailbox used for gateway lookup.
     */
    private String gatewayLookupMailbox;

    private int attempts;
    private long timestamp;
    private String creationDateTime;
    private String processingId;
    private int processedLevel;
    private int deprocessedLevel;

    private URL outgoingArchiveUrl;
    private URL incomingArchiveUrl;
    private URL temporaryProcessingUrl;

    private MessageSender messageSender;

    /**
     * Message property versions for backward compatibility.
     */
    private static final int OLD_VERSION = 0;
    /**
     * fromMessage picks the property layout with getVersion. NEW_VERSION reads applicationType,
     * messageType and otherInfo. INTERIM_VERSION reads the "_interim" names. OLD_VERSION reads
     * "messageType" as the application type and "contentType" as the message type.
     */
    private static final int INTERIM_VERSION = 1;
    private static final int NEW_VERSION = 2;

    /**
     * Creates a new MessageProxy object.
     */
    public MessageProxy() {
        // The client version and the expiry come from SystemProfile. A missing or non-numeric
        // "messageproxy.pending.expiry" setting, or any other exception, falls back to the 30-day
        // default.
        acknowledgementEnabled = true;
        contentType = ORIGINAL_MESSAGE;
        senderClientVersion = SystemProfile.getProductFullVersion();

        try {
            expiry = Long.parseLong(SystemProfile.getProfileSetting("messageproxy.pending.expiry"));
        } catch (Exception e) {
            expiry = DEFAULT_PENDING_MESSAGE_EXPIRY;
        }
    }

    /**
     * Uses the 30-day default without reading the profile setting.
     */
    public MessageProxy(String version) {
        acknowledgementEnabled = true;
        contentType = ORIGINAL_MESSAGE;
        senderClientVersion = version;
        expiry = DEFAULT_PENDING_MESSAGE_EXPIRY;
    }

    /**
     * expiry is in milliseconds and is not checked. With 0, the message counts as expired as soon
     * as the clock passes timestamp.
     */
    public MessageProxy(String version, long expiry) {
        acknowledgementEnabled = true;
        contentType = ORIGINAL_MESSAGE;
        senderClientVersion = version;
        this.expiry = expiry;
    }

    /**
     * Set the mailbox address of the sender. The address is stored in lower case.
     * @param mailbox The registration owner mailbox
     */
    public void setSender(String mailbox) {
        // Null is kept as null. fromMessage assigns the field directly, so a received sender is
        // not lower-cased.
        this.sender = mailbox == null ? null : mailbox.toLowerCase();
    }

    /**
     * Get the sender mailbox address.
     */
    public String getSender() {
        return sender;
    }

    /**
     * Get the sender alias.
     *
     * @return The sender alias.
     */
    public String getSenderAlias() {
        return senderAlias;
    }

    /**
     * Set the sender alias.
     *
     * @param senderAlias The sender alias e.g. TC.
     */
    public void setSenderAlias(String senderAlias) {
        this.senderAlias = senderAlias;
    }

    public void setSenderClientVersion(String senderClientVersion) {
        this.senderClientVersion = senderClientVersion;
    }

    public String getSenderClientVersion() {
        return senderClientVersion;
    }

    public String getBusinessTxId() {
        return businessTxId;
    }

    public void setBusinessTxId(String businessTxId) {
        this.businessTxId = businessTxId;
    }

    /**
     * Set the sending application field.
     */
    public void setSendingApplication(String app) {
        this.sendingApplication = app;
    }

    /**
     * Get the sending application field.
     */
    public String getSendingApplication() {
        return sendingApplication;
    }

    /**
     * Set the recipient's alias (recipient's application type, usually a client name)
     */
    public void setRecipientAlias(String alias) {
        this.recipientAlias = alias;
    }

    /**
     * Get the recipient's alias (recipient's application type, usually a client name)
     */
    public String getRecipientAlias() {
        return recipientAlias;
    }

    /**
     * Set the mailbox address of the recipient. The address is stored in lower case.
     * @param mailbox The registration owner mailbox
     */
    public void setRecipient(String mailbox) {
        // Same rule as setSender: null is kept, and fromMessage bypasses the lower-casing.
        this.recipient = mailbox == null ? null : mailbox.toLowerCase();
    }

    /**
     * Get the recipient mailbox address.
     */
    public String getRecipient() {
        return recipient;
    }

    /**
     * Set the mailbox address of the signer which is the sender of this message.
     * @param mailbox The registration owner mailbox
     */
    public void setSigner(String mailbox) {
        // Unlike sender and recipient, the signer is stored exactly as given.
        signer = mailbox;
    }

    /**
     * Get the mailbox address of the signer.
     */
    public String getSigner() {
        return signer;
    }

    /**
     * Set the message content
     */
    public void setContent(byte[] content) {
        this.content = content;

        // An empty array gives 0 and a null array gives -1, so -1 marks absent content.
        if (content != null) {
            contentSize = content.length;
        } else {
            contentSize = -1;
        }
    }

    /**
     * Set the uncompressed message content size
     */
    public void setUncompressedContentSize(int uncompressedContentSize) {
        this.uncompressedContentSize = uncompressedContentSize;
    }

    /**
     * Get the message content
     */
    public byte[] getContent() {
        return content;
    }

    /**
     * Kept for compatibility; the content size is taken from the content.
     * @param contentSize ignored
     */
    public void setContentSize(int contentSize) {
        // ignore contentSize.
    }

    /**
     * Get the message content size
     */
    public int getContentSize() {
        return contentSize;
    }

    /**
     * Get the uncompressed message content size
     */
    public int getUncompressedContentSize() {
        return uncompressedContentSize;
    }

    /**
     * Set the unique ID of this message
     */
    public void setMessageID(String id) {
        messageID = id;
    }

    /**
     * Get the message's unique ID
     */
    public String getMessageID() {
        return messageID;
    }

    /**
     * Set the session ID. This ID is used for sending an acknowledgement
     * @param id ID of the received message
     */
    public void setSessionID(String id) {
        sessionID = id;
    }

    /**
     * Get the session ID of this message
     */
    public String getSessionID() {
        return sessionID;
    }

    /**
     * Set the message responsible for, meaning that this message is in order
     * to have a result of a previous message
     * @param id ID of the message it is responding to
     */
    public void setResponseTo(String id) {
        responseTo = id;
    }

    /**
     * Get the message which this message is responding to
     */
    public String getResponseTo() {
        return responseTo;
    }

    /**
     * Set the application type of this message
     */
    public void setApplicationType(String type) {
        applicationType = type;
    }

    /**
     * Gets the application type of this message
     */
    public String getApplicationType() {
        return applicationType;
    }

    /**
     * Set the message type of this message
     */
    public void setMessageType(String type) {
        messageType = type;
    }

    /**
     * Gets the message type of this message
     */
    public String getMessageType() {
        return messageType;
    }

    /**
     * Set other basic information
     */
    public void setOtherInfo(String info) {
        otherInfo = info;
    }

    /**
     * Get other basic information
     */
    public String getOtherInfo() {
        return otherInfo;
    }

    /**
     * Set the filename of this message
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * Get the filename of this message
     */
    public String getFilename() {
        return filename;
    }

    /**
     * Encryption flag
     */
    public void setEncryptionEnabled(boolean enable) {
        encryptionEnabled = enable;
    }

    /**
     * Encryption flag
     */
    public boolean isEncryptionEnabled() {
        return encryptionEnabled;
    }

    /**
     * Compression flag
     */
    public void setCompressionEnabled(boolean enable) {
        compressionEnabled = enable;
    }

    /**
     * Compression flag
     */
    public boolean isCompressionEnabled() {
        return compressionEnabled;
    }

    /**
     * Acknowledgement flag
     */
    public void setAcknowledgementEnabled(boolean enable) {
        acknowledgementEnabled = enable;
    }

    /**
     * Acknowledment flag
     */
    public boolean isAcknowledgementEnabled() {
        return acknowledgementEnabled;
    }

    /**
     * Set the encryption type of this message
     */
    public void setEncryptionType(String type) {
        encryptionType = type;
    }

    /**
     * Get the encryption type of this message
     */
    public String getEncryptionType() {
        return encryptionType;
    }

    /**
     * Set the service category
     */
    public void setServiceCategory(String serviceCategory) {
        this.serviceCategory = serviceCategory;
    }

    /**
     * Get the service category
     */
    public String getServiceCategory() {
        return serviceCategory;
    }

    /**
     * Set the encrypted session key
     */
    public void setSealedSessionKey(SealedObject sealedSessionKey) {
        this.sealedSessionKey = sealedSessionKey;
    }

    /**
     * Get the encrypted session key
     */
    public SealedObject getSealedSessionKey() {
        return sealedSessionKey;
    }

    /**
     * Set the signature of this message
     */
    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    /**
     * Get the signature of this message
     */
    public byte[] getSignature() {
        return signature;
    }

    /**
     * Convert this message to JMS message.
     * @param message The message (an ObjectMessage)
     * @throws JMSException on an underlying JMS error
     */
    public void toMessage(Message message) throws JMSException {
        // The message is cast to ObjectMessage below, so it must be one.
        Parameters.checkNotInstanceOf(message, ObjectMessage.class, "message");

        if (sender != null) {
            message.setStringProperty("sender", sender);
        }

        if (recipient != null) {
            message.setStringProperty("recipient", recipient);
        }

        if (signer != null) {
            message.setStringProperty("signer", signer);
        }

        // Skipped when null or empty, and fromMessage then reads the version as null.
        if (StringUtils.isNotEmpty(this.getSenderClientVersion())) {
            message.setStringProperty(SENDER_CLIENT_VERSION, this.getSenderClientVersion());
        }

        ((ObjectMessage)message).setObject(new MessageContent(content, sealedSessionKey, signature));
        // Content, session key and signature travel together in the object body. The two sizes
        // travel as properties, and the receiver takes them from there.
        message.setIntProperty("contentSize", contentSize);
        message.setIntProperty("uncompressedContentSize", uncompressedContentSize);

        // Side effect: an unset or empty ID is generated and kept in this object, so getMessageID
        // and later calls see the same ID.
        if (messageID == null || messageID.equals("")) {
            messageID = createMessageID();
        }

        message.setStringProperty("messageID", messageID);

        if (sessionID != null) {
            message.setStringProperty("sessionID", sessionID);
        }

        if (responseTo != null) {
            message.setStringProperty("responseTo", responseTo);
        }

        // These three properties are set for backward compatibility (interim version)
        if (applicationType != null) {
            // The "applicationType" property itself is never written here. fromMessage therefore
            // reads messages produced by this method as INTERIM_VERSION when applicationType is
            // set, and as OLD_VERSION otherwise.
            message.setStringProperty("applicationType_interim", applicationType);
        }

        if (messageType != null) {
            message.setStringProperty("messageType_interim", messageType);
        }

        if (otherInfo != null) {
            message.setStringProperty("otherInfo_interim", otherInfo);
        }

        // These properties are set for backward compatibility (old version)
        if (applicationType != null) {
            // The old layout reuses names. "messageType" holds applicationType, and "contentType"
            // holds otherInfo, or messageType when otherInfo is null.
            message.setStringProperty("messageType", applicationType);
        }

        if (otherInfo != null) {
            message.setStringProperty("contentType", otherInfo);
        } else if (messageType != null) {
            message.setStringProperty("contentType", messageType);
        }

        if (filename != null) {
            message.setStringProperty("filename", filename);
        }

        // Always written, unlike the string properties, so the receiver sees the real values
        // rather than its false fallback.
        message.setBooleanProperty("encryptionEnabled", encryptionEnabled);
        message.setBooleanProperty("compressionEnabled", compressionEnabled);
        message.setBooleanProperty("acknowledgementEnabled", acknowledgementEnabled);

        if (encryptionType != null) {
            message.setStringProperty("encryptionType", encryptionType);
        }

        message.setBooleanProperty("gatewayRouted", gatewayRouted);

        if (sendingApplication != null) {
            message.setStringProperty("sendingApplication", sendingApplication);
        }

        if (recipientAlias != null) {
            message.setStringProperty("recipientAlias", recipientAlias);
        }

        if (senderAlias != null) {
            message.setStringProperty("senderAlias", senderAlias);
        }

        if(this.businessTxId != null) {
            message.setStringProperty("businessTxId", this.businessTxId);
        }

        if(this.processingId != null) {
            message.setStringProperty("processingId", this.processingId);
        }
    }

    /**
     * Construct a MessageProxy object from the specified JMS message.
     * @param message The message (an ObjectMessage)
     */
    public void fromMessage(Message message) throws JMSException {
        Parameters.checkNotInstanceOf(message, ObjectMessage.class, "message");

        // A missing string property reads as null and overwrites any value already in this object.
        sender = message.getStringProperty("sender");
        recipient = message.getStringProperty("recipient");
        signer = message.getStringProperty("signer");
        senderClientVersion = message.getStringProperty(SENDER_CLIENT_VERSION);
        messageID = message.getStringProperty("messageID");
        sessionID = message.getStringProperty("sessionID");
        responseTo = message.getStringProperty("responseTo");

        // The layout depends only on which application type property is present; see getVersion.
        int version = this.getVersion(message);

        if (version == NEW_VERSION) {
            applicationType = message.getStringProperty("applicationType");
            messageType = message.getStringProperty("messageType");
            otherInfo = message.getStringProperty("otherInfo");
        } else if (version == INTERIM_VERSION) {
            applicationType = message.getStringProperty("applicationType_interim");
            messageType = message.getStringProperty("messageType_interim");
            otherInfo = message.getStringProperty("otherInfo_interim");
        } else {
            // In the old layout, otherInfo is set only when "contentType" is AA, AE or AR,
            // compared without case. Any other value leaves otherInfo as it was.
            applicationType = message.getStringProperty("messageType");
            messageType = message.getStringProperty("contentType");
            if (messageType != null &&
                    (messageType.equalsIgnoreCase("AA") || messageType.equalsIgnoreCase("AE") || messageType.equalsIgnoreCase("AR"))) {
                otherInfo = messageType;
            }
        }

        filename = message.getStringProperty("filename");
        // A missing flag reads as false, not as the true default of a new instance.
        encryptionEnabled = getBooleanProperty(message, "encryptionEnabled");
        compressionEnabled = getBooleanProperty(message, "compressionEnabled");
        acknowledgementEnabled = getBooleanProperty(message, "acknowledgementEnabled");
        encryptionType = message.getStringProperty("encryptionType");
        gatewayRouted = getBooleanProperty(message, "gatewayRouted");

        sendingApplication = message.getStringProperty("sendingApplication");
        recipientAlias = message.getStringProperty("recipientAlias");
        senderAlias = message.getStringProperty("senderAlias");

        businessTxId = message.getStringProperty("businessTxId");
        processingId = message.getStringProperty("processingId");

        MessageContent content = null;
        // The body is either a MessageContent or a byte array holding one in serialized form. Any
        // other type, or a failed deserialization, is rethrown as a JMSException that carries only
        // the original exception's message text.
        Object o = ((ObjectMessage)message).getObject();
        try {
            if (o instanceof MessageContent) {
                content = (MessageContent)o;
            } else {
                // otherwise the content arrives as a serialized byte array
                content = (MessageContent)FileUtils.deserialize((byte[])o);
            }
        } catch (Exception e) {
            throw new JMSException(e.getMessage());
        }

        this.content = content.content;
        sealedSessionKey = content.sealedSessionKey;
        signature = content.signature;

        // Read from properties after the body and not derived from it. A missing property yields
        // Integer.MIN_VALUE.
        contentSize = getIntProperty(message, "contentSize");
        uncompressedContentSize = getIntProperty(message, "uncompressedContentSize");
    }

    /**
     * Get version for backward compatibility.
     *
     * @return current version assume only OLD_VERSION, INTERIM_VERSION & NEW_VERSION.
     */
    private int getVersion(Message message) throws JMSException {
        // Checked newest first, so a message that carries both property names is read as
        // NEW_VERSION.
        if (message.getStringProperty("applicationType") != null) {
            return NEW_VERSION;
        } else if (message.getStringProperty("applicationType_interim") != null) {
            return INTERIM_VERSION;
        } else {
            return OLD_VERSION;
        }
    }

    /**
     * Set gateway routed message.
     */
    public void setGatewayRouted(boolean gatewayRouted) {
        this.gatewayRouted = gatewayRouted;
    }

    /**
     * Get whether the message is gateway routed or not.
     */
    public boolean isGatewayRouted() {
        return gatewayRouted;
    }

    /**
     * Set the gateway's look up mailbox.
     */
    public void setGatewayLookupMailbox(String mailbox) {
        gatewayLookupMailbox = mailbox;
    }

    /**
     * Get the gateway's look up mailbox.
     */
    public String getGatewayLookupMailbox() {
        return gatewayLookupMailbox;
    }

    /**
     * Set recipient look up mailbox.
     */
    public void setRecipientLookupMailbox(String mailbox) {
        recipientLookupMailbox = mailbox;
    }

    /**
     * Get recipient look mailbox.
     *
     * @return the look up mailbox.
     */
    public String getRecipientLookupMailbox() {
        return recipientLookupMailbox;
    }

    /**
     * Returns the number of times this message is sent.
     */
    public int getAttempts() {
        return attempts;
    }
    
    /**
     * Sets the attempt count
     */
    public void setAttempts(int count){
    	attempts = count;
    }

    /**
     * Returns the timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Get the message expiry date
     */
    public String getExpiryDate() {
        // expiry is in milliseconds, so with the default the result is 30 days after timestamp. It
        // is formatted in the JVM default time zone.
        Date date = new Date(timestamp + expiry);
        return DATEFORMAT.format(date);
    }

    /**
     * Sets the timestamp.
     */
    public void setTimestamp(long time) {
        timestamp = time;
    }

    /**
     * Returns true if the message has expired.
     */
    public boolean expired() {
        long currentTime = System.currentTimeMillis();
        // The comparison is strict, so at exactly timestamp + expiry the message has not yet
        // expired. For example, timestamp 1,000 with the 30-day default counts as expired from
        // 2,592,001,001 ms on. With timestamp unset (0), the message expires 30 days after the
        // epoch.
        if (timestamp + expiry < currentTime) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Create a messageID
     */
    public static synchronized String createMessageID() {
        // Busy-waits until the millisecond clock moves past the value read on entry, and returns
        // that new millisecond. Because the method is synchronized on the class, a call that
        // starts at 1000 returns 1001, and the next call returns at least 1002. IDs from this JVM
        // therefore do not repeat while the clock does not go back.
        long start = System.currentTimeMillis();
        long end = System.currentTimeMillis();

        while (end == start) {
            end = System.currentTimeMillis();
        }

        return String.valueOf(end);
    }

    /**
     * Get the int property. If case the property is not set, return the no value.
     * This is to allow that to provide backward compatibility.
     *
     * @return The int.MIN_VALUE is returned if the key is not found.
     */
    private int getIntProperty(Message message, String property) {
        // A missing or non-numeric property throws here. Any exception yields Integer.MIN_VALUE,
        // which callers must read as "not set" rather than as a size.
        try {
            return message.getIntProperty(property);
        } catch (Exception e) {
            // The property is not set.
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Get the boolean property. If case the property is not set, return the default false value.
     * This is to allow that to provide backward compatibility.
     *
     * @return the value if found, if the value is not found return false.
     */
    private boolean getBooleanProperty(Message message, String property) {
        // Any exception yields false, so the caller cannot tell an absent or unreadable flag from
        // a false one.
        try {
            return message.getBooleanProperty(property);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String toString() {
        // content is appended as the array's identity string, not its bytes. sessionID and the
        // boolean and int fields are printed without quotes.
        return getClass().getName() +
            "[sender=" + (sender == null ? "null" : "\"" +  sender + "\"") +
            ",senderAlias=" + (senderAlias == null ? "null" : "\"" +  senderAlias + "\"") +
            ",sendAddress=" + (senderAddress == null ? "null" : "\"" + senderAddress + "\"") +
            ",sendingApplication=" + (sendingApplication  == null ? "null" : "\"" + sendingApplication + "\"") +
            ",recipient=" + (recipient == null ? "null" : "\"" +  recipient + "\"") +
            ",recipientAddress=" + (recipientAddress == null ? "null" : "\"" + recipientAddress + "\"") +
            ",recipientAlias=" + (recipientAlias == null ? "null" : "\"" +  recipientAlias + "\"") +
            ",signer=" + (signer == null ? "null" : "\"" + signer + "\"") +
            ",content=" + content +
            ",contentSize=" + contentSize +
            ",sessionID=" + sessionID +
            ",messageID=" + (messageID == null ? "null" : "\"" + messageID + "\"") +
            ",businessTxId=" + (businessTxId == null ? "null" : "\"" + businessTxId + "\"") +
            ",responseTo=" + (responseTo == null ? "null" : "\"" + responseTo + "\"") +
            ",applicationType=" + (applicationType == null ? "null" : "\"" + applicationType + "\"") +
            ",serviceCategory=" + (serviceCategory == null ? "null" : "\"" + serviceCategory + "\"") +
            ",messageType=" + (messageType == null ? "null" : "\"" + messageType + "\"") +
            ",loincCode=" + (loincCode == null ? "null" : "\"" + loincCode + "\"") +
            ",contentType=" + (contentType == null ? "null" : "\"" + contentType + "\"") +
            ",otherInfo=" + (otherInfo == null ? "null" : "\"" + otherInfo + "\"") +
            ",filename=" + (filename == null ? "null" : "\"" + filename + "\"") +
            ",processingId=" + (processingId == null ? "null" : "\"" + processingId + "\"") +
            ",creationDateTime=" + (creationDateTime == null ? "null" : "\"" + creationDateTime + "\"") +
            ",encryptionEnabled=" + encryptionEnabled +
            ",compressionEnabled=" + compressionEnabled +
            ",acknowledgementEnabled=" + acknowledgementEnabled +
            ",gatewayRouted=" + gatewayRouted +
            "]";
    }

    /**
     * Get {@link MessageSender}
     */
    public MessageSender getMessageSender() {
        return messageSender;
    }

    /**
     * Set Message Sender.
     */
    public void setMessageSender(MessageSender messageSender) {
        this.messageSender = messageSender;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // expiry is transient, so default deserialization leaves it at 0. It is recomputed here
        // from the profile setting, not taken from the instance that was written.
        in.defaultReadObject();
        try {
            expiry = Long.parseLong(SystemProfile.getProfileSetting("messageproxy.pending.expiry"));
        } catch (Exception e) {
            expiry = DEFAULT_PENDING_MESSAGE_EXPIRY;
        }
    }

    /**
     * The JMS object body. Its fields and serialVersionUID must stay stable, or bodies already
     * sent or stored can no longer be deserialized.
     */
    private static class MessageContent implements Serializable {
        /**
         * Serial Version UID
         */
        static final long serialVersionUID = 1832932538376829382L;

        public byte[] content;
        public SealedObject sealedSessionKey;
        public byte[] signature;

        public MessageContent(byte[] content, SealedObject sealedSessionKey, byte[] signature) {
            this.content = content;
            this.sealedSessionKey = sealedSessionKey;
            this.signature = signature;
        }
    }

    /**
     * Get {@link ExtendedMessageStructure}
     *
     * @return the extended message structure.
     */
    public ExtendedMessageStructure getExtMessageStructure() {
        return this.extMessageStructure;
    }

    /**
     * Set {@link ExtendedMessageStructure}
     */
    public void setExtMessageStructure(ExtendedMessageStructure extMessageStructure) {
        this.extMessageStructure = extMessageStructure;
    }

    /**
     * Get message creation date time.
     * The default format for creation date time is {@link #DEFAULT_CREATION_DATE_TIME_PATTERN}
     *
     * @return the message creation datate time (formated according to {@link #DEFAULT_CREATION_DATE_TIME_PATTERN})
     *         null if the creationdate time is not set.
     */
    public String getCreationDateTime() {
        return this.creationDateTime;
    }

    /**
     * Set message creation date time.
     */
    public void setCreationDateTime(String creationDateTime) {
        this.creationDateTime = creationDateTime;
    }

    /**
     * Get the message processed level.
     *
     * @return the processed level.
     */
    public int getProcessedLevel() {
        return processedLevel;
    }

    /**
     * Set the message processed level (message processed successfully on that level)
     */
    public void setProcessedLevel(int processedLevel) {
        this.processedLevel = processedLevel;
    }

    /**
     * Get the message deprocessed level.
     *
     * @return the deProcessedLevel
     */
    public int getDeprocessedLevel() {
        return deprocessedLevel;
    }

    /**
     * Set the message deprocessed level.
     */
    public void setDeprocessedLevel(int deprocessedLevel) {
        this.deprocessedLevel = deprocessedLevel;
    }

    /**
     * Get the processing ID.
     *
     * @return the processing ID.
     */
    public String getProcessingId() {
        return this.processingId;
    }


    /**
     * Set the processing ID.
     */
    public void setProcessingId(String processingId) {
        this.processingId = processingId;
    }

/**
     * Set the original message before archiving the message via processing pipline
     */
    public void setClearOriginalContent(byte[] originalContent) {
        // Transient: this value is lost when the object is serialized, unlike originalContent.
        this.clearOriginalContent = originalContent;
    }

    /**
     * Get the original message before archiving the message via processing pipline.
     *
     * @return Original message.
     */
    public byte[] getClearOriginalContent() {
        return clearOriginalContent;
    }

    /**
     * Get the URL for the outgoing message archive.
     *
     * @return The URL for the outgoing message archive.
     */
    public URL getOutgoingArchiveUrl() {
        return outgoingArchiveUrl;
    }

    /**
     * Set the URL for the outgoing message archive.
     */
    public void setOutgoingArchiveUrl(URL url) {
        this.outgoingArchiveUrl = url;
    }

    /**
     * Get the URL for the incoming message archive.
     *
     * @return The URL for the incoming message archive.
     */
    public URL getIncomingArchiveUrl() {
        return incomingArchiveUrl;
    }

    /**
     * Set the URL for the incoming message archive.
     */
    public void setIncomingArchiveUrl(URL url) {
        this.incomingArchiveUrl = url;
    }

    /**
     * Get the temporary processing URL.
     *
     * @return The URL for the temporary processing.
     */
    public URL getTemporaryProcessingUrl() {
        return this.temporaryProcessingUrl;
    }

    /**
     * Set the temporary processing URL.
     *
     * @param url The URL for the temporary processing
     */
    public void setTemporaryProcessingUrl(URL url) {
        this.temporaryProcessingUrl = url;
    }

    /**
     * Get the hashed original message.
     *
     * @return The hashed original message.
     */
    public byte[] getOriginalContent() {
        return originalContent;
    }

    /**
     * Set the hashed original message.
     */
    public void setOriginalContent(byte[] hashedContent) {
        // Persisted with the object. Whether the bytes are a hash is recorded only by
        // originalContentHashed, which must be set to match.
        this.originalContent = hashedContent;
    }

    /**
     * Get the value indicating whether the original content is hashed or not.
     *
     * @return the hashed value.
     */
    public boolean isOriginalContentHashed() {
        return originalContentHashed;
    }

    /**
     * Set whether content is hashed or not.
     */
    public void setOriginalContentHashed(boolean hashedContent) {
        this.originalContentHashed = hashedContent;
    }

    /**
     * Get the loinc code, if one was present in the message.
     *
     * @return The LOINC code.
     */
    public String getLoincCode() {
        return this.loincCode;
    }

    /**
     * Set the loinc code.
     */
    public void setLoincCode(String loincCode) {
        this.loincCode = loincCode;
    }

    /**
     * Get the messaging interface.
     */
    public String getMessagingInterface() {
        return messagingInterface;
    }

    /**
     * Set messaging interface.
     */
    public void setMessagingInterface(String messagingInterface) {
        this.messagingInterface = messagingInterface;
    }

    /**
     * Set the sender address.
     *
     * @param senderAddress The sender address.
     */
    public void setSenderAddress(String senderAddress) {
        this.senderAddress = senderAddress;
    }

    /**
     * Get the sender address.
     *
     * @return The sender address.
     */
    public String getSenderAddress() {
        return this.senderAddress;
    }

    /**
     * Set the recipient address.
     *
     * @param id The recipient address
     */
    public void setRecipientAddress(String id) {
        this.recipientAddress = id;
    }

    /**
     * Get the recipient address.
     *
     * @return The recipient address.
     */
    public String getRecipientAddress() {
        return this.recipientAddress;
    }

    /**
     * Set the encryption certificate.
     */
    public void setEncryptionCertificate(X509Certificate certificate) {
        this.encryptionCertificate = certificate;
    }

    /**
     * Get the encryption certificate, which is used to encrypt the payload.
     *
     * @return The encryption certificate.
     */
    public X509Certificate getEncryptionCertificate() {
        return this.encryptionCertificate;
    }

    /**
     * @param validationEnabled the validationEnabled to set
     */
    public void setValidationEnabled(boolean validationEnabled) {
        this.validationEnabled = validationEnabled;
    }

    /**
     * @return the validationEnabled
     */
    public boolean isValidationEnabled() {
        return validationEnabled;
    }

    /**
     * Set the encryption interface.
     */
    public void setEncryptionInterface(String encryptionInterface) {
        this.encryptionInterface = encryptionInterface;
    }

    /**
     * Get the encryption interface.
     *
     * @return The encryption interface.
     */
    public String getEncryptionInterface() {
        return this.encryptionInterface;
    }

    /**
     * Set the digest value, which is used to verify the data has not been changed.
     */
    public void setDigest(byte[] digest) {
        this.digest = digest;
    }

    /**
     * Get the digest value.
     *
     * @return The digest value.
     */
    public byte[] getDigest() {
        return this.digest;
    }

    /**
     * Set the payload id, which is used for edifact.
     */
    public void setPayloadId(String payloadId) {
        this.payloadId = payloadId;
    }

    /**
     * Get the payload id, which is used for edifact.
     *
     * @return the payload id.
     */
    public String getPayloadId() {
        return this.payloadId;
    }

    /**
     * Set whether this is ACK payload.
     */
    public void setAckPayload(boolean ackPayload) {
        this.ackPayload = ackPayload;
    }

    /**
     * Get whether this is ACK payload.
     *
     * @return whether this is ACK payload or not.
     */
    public boolean isAckPayload() {
        return this.ackPayload;
    }

    /**
     * Get the value indicating whether sender address can be overwriiten for recipient folder/
     *
     * @return whether the sender address can be overwritten or not.
     */
    public boolean isOverwriteSenderAddressEnabled() {
        return this.overwriteSenderAddressEnabled;
    }

    /**
     * Set whether sender information can be overwritten on recipient MPI.
     */
    public void setOverwriteSenderAddressEnabled(boolean overwriteSenderAddressEnabled) {
        this.overwriteSenderAddressEnabled = overwriteSenderAddressEnabled;
    }
}
