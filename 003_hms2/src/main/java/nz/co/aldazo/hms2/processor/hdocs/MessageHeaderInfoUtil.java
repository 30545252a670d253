/*
 * Converts MessageHeaderInfo objects to and from XML bytes with JAXB and copies header and
 * acknowledgement values onto a MessageProxy. populateMessageProxy walks the header and skips null
 * parts and blank strings, so the proxy keeps whatever it already had for those fields. It
 * converts the creation time from one date pattern to another and handles the acknowledgement
 * last. The marshaller property and both date patterns come from a static string table that the
 * class initializer builds once.
 */
package nz.co.aldazo.hms2.processor.hdocs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import nz.co.aldazo.hms2.exception.HMSException;
import nz.co.aldazo.hms2.exception.ZalnoRenAddressException;
import nz.co.aldazo.hms2.messaging.MessageProxy;

import org.apache.commons.lang.StringUtils;

public class MessageHeaderInfoUtil{
	protected static final String DATETIME_FORMAT = "";
	private static final String[] strings;

	/**
	 * Builds a fresh JAXBContext on every call and parses the whole byte array; malformed XML
	 * surfaces as a JAXBException.
	 */
	public MessageHeaderInfo toMessageHeaderInfo(byte[] messageHeaderInfo) throws JAXBException {
		JAXBContext context = JAXBContext.newInstance(MessageHeaderInfo.class);
		Unmarshaller unmarshaller = context.createUnmarshaller();
		final ByteArrayInputStream inputStream = new ByteArrayInputStream(messageHeaderInfo);
		final MessageHeaderInfo info = (MessageHeaderInfo)unmarshaller.unmarshal(inputStream);
		return info;
	}

	public byte[] fromMessageHeaderInfo(MessageHeaderInfo messageHeaderInfo) throws JAXBException {
		final JAXBContext context = JAXBContext.newInstance(MessageHeaderInfo.class);
		final Marshaller marshaller = context.createMarshaller();
		final boolean initialized = MessageHeaderInfo.getInitialized();
		marshaller.setProperty(strings[3], strings[1]);
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		marshaller.marshal(messageHeaderInfo, stream);
		final byte[] info = stream.toByteArray();
		if(!initialized) {
			int counter = HMSException.getCounter();
			counter++;
			HMSException.setCounter(counter);
		}
		return info;
	}

	/**
	 * A null header returns at once, which leaves the proxy untouched and the acknowledgement
	 * unread. When useNameAsAddress is true, the sender and recipient aliases receive the same
	 * names as the addresses.
	 */
	public void populateMessageProxy(MessageProxy proxy, MessageHeaderInfo messageHeaderInfo, boolean useNameAsAddress) throws ZalnoRenAddressException, ParseException {
		final Header header = messageHeaderInfo.getMessageHeader();

		if(header == null)
			return;

		if(header.getSendingFacility() != null) {
			final String senderAddress = header.getSendingFacility().getName();

			proxy.setSenderAddress(senderAddress);
			if(useNameAsAddress)
				proxy.setSenderAlias(senderAddress);
		}

		if(header.getReceivingFacility() != null) {
			final String recipientAddress = header.getReceivingFacility().getName();

			proxy.setRecipientAddress(recipientAddress);
			if(useNameAsAddress)
				proxy.setRecipientAlias(recipientAddress);
		}

		// Only the sending application's name is copied; the receiving application is not read
		// here.
		if(header.getSendingApplication() != null)
			proxy.setSendingApplication(header.getSendingApplication().getName());

		if(StringUtils.isNotBlank(header.getMessageID()))
			proxy.setMessageID(header.getMessageID());

		// A MessageType element can be present without text, so both the element and its
		// description are checked.
		if(header.getMessageType() != null && StringUtils.isNotBlank(header.getMessageType().getDescription()))
			proxy.setMessageType(header.getMessageType().getDescription());

		if(StringUtils.isNotBlank(header.getBusinessTransactionID()))
			proxy.setBusinessTxId(header.getBusinessTransactionID());

		if(StringUtils.isNotBlank(header.getProcessingID()))
			proxy.setProcessingId(header.getProcessingID());

		// Runs after the fields above, so if this throws a ParseException those fields are already
		// set on the proxy.
		if(StringUtils.isNotBlank(header.getCreationDateTime()))
			setMessageProxyCreationDateTime(proxy, header.getCreationDateTime());

		if(messageHeaderInfo.getAcknowledgement() != null) applyAcknowledgement(proxy, messageHeaderInfo.getAcknowledgement());
	}

	/**
	 * Parses with the pattern in strings[2] and reformats with the one in strings[0]. New
	 * formatters are made per call because SimpleDateFormat is not thread-safe. Text whose
	 * beginning does not match the pattern throws ParseException.
	 */
	public void setMessageProxyCreationDateTime(MessageProxy proxy, String creationDateTime) throws ParseException {
		SimpleDateFormat messageHeaderDateFormatter = new SimpleDateFormat(strings[2]);
		Date createDateTime = messageHeaderDateFormatter.parse(creationDateTime);
		SimpleDateFormat messageProxyDateFormatter = new SimpleDateFormat(strings[0]);
		proxy.setCreationDateTime(messageProxyDateFormatter.format(createDateTime));
	}

	/**
	 * Maps the originating message ID to responseTo and the acknowledgement code to otherInfo,
	 * each only when it is not blank.
	 */
	private void applyAcknowledgement(MessageProxy proxy, Acknowledgement ack) {
		if(StringUtils.isNotBlank(ack.getOriginatingMessageID()))
			proxy.setResponseTo(ack.getOriginatingMessageID());
		if(StringUtils.isNotBlank(ack.getAcknowledgementCode()))
			proxy.setOtherInfo(ack.getAcknowledgementCode());
	}

	static {
		// Decodes the packed string table: each segment is prefixed by its length and XOR-masked
		String[] decoded = new String[4];
		// Uses the same scheme as FileHandler's table, with its own key, seven mask values and
		// starting lengths for the two packed blocks.
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int segmentLength = 14;
		int key = 113;
		int position = -1;
		boolean secondBlock = false;
		while(true) {
			position++;
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch(index % 7) {
					case 0:
						mask = 105;
						break;
					case 1:
						mask = 108;
						break;
					case 2:
						mask = 62;
						break;
					case 3:
						mask = 65;
						break;
					case 4:
						mask = 45;
						break;
					case 5:
						mask = 118;
						break;
					default:
						mask = 55;
						break;
				}
				chars[index] = (char)(chars[index] ^ (key ^ mask));
				index++;
			} while(index < chars.length);
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			if(position < packedLength) {
				segmentLength = packed.charAt(position);
				continue;
			}
			if(secondBlock)
				break;
			packed = "";
			packedLength = packed.length();
			segmentLength = 21;
			key = 98;
			position = -1;
			secondBlock = true;
		}
		// strings is final and assigned only here, after both blocks are decoded.
		strings = decoded;
	}
}
