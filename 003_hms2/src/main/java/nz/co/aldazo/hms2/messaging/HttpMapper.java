package nz.co.aldazo.hms2.messaging;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import net.zalnoren.smd.hlkapi.messaging.HmsMessage;
import net.zalnoren.smd.hlkapi.messaging.HmsTransportResponse;

import nz.co.aldazo.hms2.connection.global.response.MessagingConstant;

/**
 * <code>HttpMapper</code>, maps the messages received from the HTTP messaging service to message
 * proxies, and message proxies to the messages it sends. An {@link HmsMessage} carries the same named properties as a JMS message (see
 * {@link MessageProxy#toMessage(javax.jms.Message)}) and the content.
 */
public final class HttpMapper
{
	/**
	 * Used for the digest of the content taken into a proxy.
	 */
	private static final String DIGEST_ALGORITHM = "SHA-256";

	private HttpMapper()
	{
	}

	/**
	 * Creates the proxy of a received message. With a body item list the content is taken into
	 * the proxy and added to the list; without one (null) only the message's properties are
	 * mapped, which is what a message whose content cannot be read still has.
	 *
	 * @param bodyItems list the content is added to, or null
	 */
	public static MessageProxy toMessageProxy(List bodyItems, HmsMessage message) throws NoSuchAlgorithmException
	{
		// Properties the message lacks stay null, and flags stay false.
		MessageProxy proxy = new MessageProxy();
		proxy.setSender(string(message, "sender"));
		proxy.setRecipient(string(message, "recipient"));
		proxy.setSigner(string(message, "signer"));
		proxy.setSenderClientVersion(string(message, MessageProxy.SENDER_CLIENT_VERSION));
		proxy.setMessageID(string(message, "messageID"));
		proxy.setSessionID(string(message, "sessionID"));
		proxy.setResponseTo(string(message, "responseTo"));
		proxy.setApplicationType(string(message, "applicationType"));
		proxy.setMessageType(string(message, "messageType"));
		proxy.setOtherInfo(string(message, "otherInfo"));
		proxy.setFilename(string(message, "filename"));
		proxy.setEncryptionEnabled(flag(message, "encryptionEnabled"));
		proxy.setCompressionEnabled(flag(message, "compressionEnabled"));
		proxy.setAcknowledgementEnabled(flag(message, "acknowledgementEnabled"));
		proxy.setEncryptionType(string(message, "encryptionType"));
		proxy.setGatewayRouted(flag(message, "gatewayRouted"));
		proxy.setSendingApplication(string(message, "sendingApplication"));
		proxy.setRecipientAlias(string(message, "recipientAlias"));
		proxy.setSenderAlias(string(message, "senderAlias"));
		proxy.setBusinessTxId(string(message, "businessTxId"));
		proxy.setProcessingId(string(message, "processingId"));
		// Always marked as HTTP, whatever the received message says.
		proxy.setMessagingInterface(MessagingConstant.MessagingType.HTTP.toString());
		if (bodyItems != null)
		{
			// The digest covers exactly the bytes stored in the proxy and added to the list.
			byte[] content = message.getContent();
			proxy.setContent(content);
			proxy.setDigest(MessageDigest.getInstance(DIGEST_ALGORITHM).digest(content));
			bodyItems.add(content);
		}
		return proxy;
	}

	/**
	 * Creates the negative acknowledgement, to the sender, of a received message that could not
	 * be mapped; its content is the error text.
	 */
	public static AcknowledgementProxy toAcknowledgementProxy(HmsMessage message, String errorText) throws NoSuchAlgorithmException
	{
		// No body item list is passed, so the content is never read. A message with unreadable
		// content can still be answered.
		MessageProxy original = toMessageProxy(null, message);
		// Encoded with the platform default charset.
		byte[] content = errorText.getBytes();
		AcknowledgementProxy acknowledgement = new AcknowledgementProxy();
		// Sender and recipient are swapped, so the negative acknowledgement goes back to whoever
		// sent the original.
		acknowledgement.setSender(original.getRecipient());
		acknowledgement.setRecipient(original.getSender());
		acknowledgement.setContent(content);
		acknowledgement.setApplicationType(original.getApplicationType());
		acknowledgement.setOtherInfo(AcknowledgementProxy.ACK_CODE_AE);
		// The filename is a freshly created message ID, not the original's filename.
		acknowledgement.setFilename(MessageProxy.createMessageID());
		acknowledgement.setResponseTo(original.getMessageID());
		// The negative acknowledgement asks for no acknowledgement of its own.
		acknowledgement.setAcknowledgementEnabled(false);
		acknowledgement.setMessagingInterface(MessagingConstant.MessagingType.HTTP.toString());
		acknowledgement.setAcknowledgementType(AcknowledgementProxy.ACK_TYPE_OUTGOING_NACK);
		return acknowledgement;
	}

	/**
	 * Creates the message to send for a proxy: an acknowledgement becomes a transport response.
	 * The properties are those {@link #toMessageProxy(List, HmsMessage)} reads; unset ones are
	 * left out.
	 */
	public static HmsMessage toHmsMessage(MessageProxy proxy)
	{
		// The subtype is what lets the receiver tell an acknowledgement from an ordinary message.
		HmsMessage message = proxy instanceof AcknowledgementProxy ? new HmsTransportResponse() : new HmsMessage();
		put(message, "sender", proxy.getSender());
		put(message, "recipient", proxy.getRecipient());
		put(message, "signer", proxy.getSigner());
		put(message, MessageProxy.SENDER_CLIENT_VERSION, proxy.getSenderClientVersion());
		put(message, "messageID", proxy.getMessageID());
		put(message, "sessionID", proxy.getSessionID());
		put(message, "responseTo", proxy.getResponseTo());
		put(message, "applicationType", proxy.getApplicationType());
		put(message, "messageType", proxy.getMessageType());
		put(message, "otherInfo", proxy.getOtherInfo());
		put(message, "filename", proxy.getFilename());
		// Flags are always written, as "true" or "false", so they read back unchanged through
		// flag.
		put(message, "encryptionEnabled", String.valueOf(proxy.isEncryptionEnabled()));
		put(message, "compressionEnabled", String.valueOf(proxy.isCompressionEnabled()));
		put(message, "acknowledgementEnabled", String.valueOf(proxy.isAcknowledgementEnabled()));
		put(message, "encryptionType", proxy.getEncryptionType());
		put(message, "gatewayRouted", String.valueOf(proxy.isGatewayRouted()));
		put(message, "sendingApplication", proxy.getSendingApplication());
		put(message, "recipientAlias", proxy.getRecipientAlias());
		put(message, "senderAlias", proxy.getSenderAlias());
		put(message, "businessTxId", proxy.getBusinessTxId());
		put(message, "processingId", proxy.getProcessingId());
		message.setContent(proxy.getContent());
		return message;
	}

	private static void put(HmsMessage message, String name, String value)
	{
		// Null values are left out, so they read back as null rather than as the text "null".
		if (value != null)
			message.setProperty(name, value);
	}

	private static String string(HmsMessage message, String name)
	{
		Object value = message.getProperty(name);
		return value == null ? null : value.toString();
	}

	private static boolean flag(HmsMessage message, String name)
	{
		Object value = message.getProperty(name);
		// Any case of "true" gives true. Anything else, for example "yes" or "1", gives false.
		return value != null && Boolean.valueOf(value.toString()).booleanValue();
	}
}
