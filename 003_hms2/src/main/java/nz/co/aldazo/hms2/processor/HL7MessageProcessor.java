package nz.co.aldazo.hms2.processor;

import com.orion.symphonia3.MessageElement;
import com.orion.symphonia3.ValidationErrorCollection;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.processor.hl7.HL7v22PlusNackMessage;

/**
 * Processes HL7 v2 messages: the recipient is the receiving facility (MSH-6), the
 * message type and ID come from MSH-9 and MSH-10; negative acknowledgements are
 * HL7 ACK messages with MSA and ERR segments.
 */
public class HL7MessageProcessor extends StructuredMessageProcessor {

	/** MSH fields, counted from 0 after the segment name (MSH-1, the field separator, is not a field here). */
	private static final int SENDING_FACILITY = 2;
	/**
	 * Each index is the MSH field number less 2: MSH-6 is 4, MSH-9 is 7 and MSH-10 is 8. Index 0
	 * is MSH-2, the encoding characters.
	 */
	private static final int RECEIVING_FACILITY = 4;
	private static final int MESSAGE_TYPE = 7;
	private static final int MESSAGE_CONTROL_ID = 8;

	public HL7MessageProcessor(MessageSpec spec) {
		super(spec);
	}

	/** The MSH field holds the encoding characters, which are no field of the parsed segment. */
	private static MessageElement mshField(MessageElement message, int index) {
		return message.getElementAt("MSH").getElementAt(index);
	}

	@Override
	protected boolean isAcknowledgement(MessageElement message) {
		// Any message type whose value starts with "ACK" counts as an acknowledgement.
		return mshField(message, MESSAGE_TYPE).getValue().startsWith("ACK");
	}

	@Override
	public void readMessageHeader(MessageProxy proxy) {
		try {
			// This is best effort: an unparsable message leaves the type and ID unset and is only
			// logged. doProcess parses again and validates.
			MessageElement message = parseMessage(new String(proxy.getContent()));
			// The type keeps its encoded components, while the control ID is the plain value.
			proxy.setMessageType(mshField(message, MESSAGE_TYPE).getEncodedValue());
			proxy.setMessageID(mshField(message, MESSAGE_CONTROL_ID).getValue());
		} catch (Exception e) {
			if (Debug.isDebugMode(this)) {
				Debug.debug("Unable to read the HL7 header", e);
			}
		}
	}

	@Override
	protected void doProcess(MessageProxy proxy) throws ProcessingException, CommunicationException,
			ConnectionException {
		// Responses are passed on unparsed and keep their addressing.
		if (proxy.getResponseTo() != null) {
			return;
		}
		MessageElement message = parseMessage(new String(proxy.getContent()));
		validateMessage(message);
		proxy.setMessageType(mshField(message, MESSAGE_TYPE).getEncodedValue());
		proxy.setMessageID(mshField(message, MESSAGE_CONTROL_ID).getValue());
		try {
			// The receiving facility, with its encoded components, names the recipient.
			setMessageProxyRecipient(new Name(mshField(message, RECEIVING_FACILITY).getEncodedValue()), proxy);
		} catch (nz.co.aldazo.hms2.exception.ZalnoRenAddressException e) {
			throw new ProcessingException("Invalid receiving facility in " + proxy.getFilename(), e);
		}
	}

	@Override
	protected void doDeprocess(MessageProxy proxy) throws ProcessingException {
		MessageElement message = parseMessage(new String(proxy.getContent()));
		proxy.setMessageType(mshField(message, MESSAGE_TYPE).getEncodedValue());
	}

	/** Creates the ACK message answering the given message, with its MSH filled in. */
	private MessageElement createAcknowledgement(MessageElement message) {
		// Segments are separated by CR, the HL7 v2 segment terminator.
		MessageElement ack = new MessageElement("ACK", '\r', '|', '^');
		MessageElement msh = ack.getElementAt("MSH");
		msh.getElementAt(0).setEncodedValue("^~\\&");
		// The facilities are swapped so the ACK goes back to the original sender.
		msh.getElementAt(SENDING_FACILITY).setEncodedValue(mshField(message, RECEIVING_FACILITY).getEncodedValue());
		msh.getElementAt(RECEIVING_FACILITY).setEncodedValue(mshField(message, SENDING_FACILITY).getEncodedValue());
		msh.getElementAt(MESSAGE_TYPE).setValue("ACK");
		// The control ID is the current time in milliseconds, so two ACKs made in the same
		// millisecond share one ID.
		msh.getElementAt(MESSAGE_CONTROL_ID).setValue(String.valueOf(System.currentTimeMillis()));
		// MSA-2 carries the control ID of the message being acknowledged.
		ack.getElementAt("MSA").getElementAt(1).setValue(mshField(message, MESSAGE_CONTROL_ID).getValue());
		// This access only makes the ERR segment exist after MSA, ready for the error details.
		ack.getElementAt("ERR");
		return ack;
	}

	@Override
	protected MessageElement createNackMessage(MessageElement message, ValidationErrorCollection errors,
			MessageProxy proxy) {
		return new HL7v22PlusNackMessage(message, createAcknowledgement(message)).createNack(errors);
	}

	@Override
	protected MessageElement createNackMessage(MessageElement message, String errorText, MessageProxy proxy) {
		return new HL7v22PlusNackMessage(message, createAcknowledgement(message)).createNack(errorText);
	}
}
