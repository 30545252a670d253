package nz.co.aldazo.hms2.processor;

import com.orion.symphonia3.MessageElement;
import com.orion.symphonia3.ValidationErrorCollection;

import nz.co.aldazo.hms2.exception.HMSExceptionUtils;
import nz.co.aldazo.hms2.exception.MessageValidationException;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;

/**
 * Base of the processors of structured (HL7 style, segment based) messages: parses
 * the content into a message element tree, validates it, and builds the negative
 * acknowledgements from the tree. HL7 messages end their segments with a carriage
 * return and split fields with '|' and components with '^'.
 */
public abstract class StructuredMessageProcessor extends StructuredMessageBaseProcessor {

	public StructuredMessageProcessor(MessageSpec spec) {
		super(spec);
	}

	/** @return true when the message is itself an acknowledgement (which is never acknowledged) */
	protected abstract boolean isAcknowledgement(MessageElement message);

	/** Builds the negative acknowledgement of a message from the errors found in it; null for none. */
	protected abstract MessageElement createNackMessage(MessageElement message, ValidationErrorCollection errors,
			MessageProxy proxy) throws Exception;

	/** Builds the negative acknowledgement of a message from an error text; null for none. */
	protected abstract MessageElement createNackMessage(MessageElement message, String errorText, MessageProxy proxy)
			throws Exception;

	/** Parses the content of a message. */
	protected MessageElement parseMessage(String content) throws ProcessingException {
		try {
			// Splits segments at CR, fields at '|' and components at '^'. Only runtime failures
			// are wrapped.
			return MessageElement.parse(content, '\r', '|', '^');
		} catch (RuntimeException e) {
			throw new ProcessingException("Unable to parse the message", e);
		}
	}

	/**
	 * @throws MessageValidationException with the errors found in the message
	 */
	protected void validateMessage(MessageElement message) throws MessageValidationException {
		ValidationErrorCollection errors = message.validate();
		if (errors.count() > 0) {
			// The exception text names only the first error; the whole collection travels with it
			// for the acknowledgement.
			throw new MessageValidationException(errors.item(0).getPath() + ": " + errors.item(0).getError(), errors);
		}
	}

	@Override
	public byte[] createNackMessage(MessageProxy proxy, Exception failReason, boolean rawOutgoingFlag)
			throws ProcessingException {
		try {
			MessageElement message = parseMessage(new String(proxy.getContent()));
			// An acknowledgement is never answered with another one, so two systems cannot
			// acknowledge each other's acknowledgements without end.
			if (isAcknowledgement(message)) {
				return null;
			}
			MessageElement nack;
			// Validation errors fill the acknowledgement from the error collection. Any other
			// failure becomes a text, worded for outgoing or incoming processing.
			if (failReason instanceof MessageValidationException
					&& ((MessageValidationException) failReason).getSymphonia3ValidationError() != null) {
				nack = createNackMessage(message,
						((MessageValidationException) failReason).getSymphonia3ValidationError(), proxy);
			} else if (rawOutgoingFlag) {
				nack = createNackMessage(message, HMSExceptionUtils.createOutgoingProcessingErrorMessage(failReason),
						proxy);
			} else {
				nack = createNackMessage(message, HMSExceptionUtils.createIncomingProcessingErrorMessage(failReason),
						proxy);
			}
			// Null from the subclass means no acknowledgement is sent.
			return nack == null ? null : nack.getValue().getBytes();
		} catch (ProcessingException e) {
			// Rethrown as is, so a parse failure is not wrapped a second time.
			throw e;
		} catch (Exception e) {
			throw new ProcessingException("Unable to create the negative acknowledgement", e);
		}
	}

	@Override
	public byte[] createValidationErrorNackMessage(MessageProxy proxy) throws ProcessingException {
		// A parse failure propagates as its own ProcessingException.
		MessageElement message = parseMessage(new String(proxy.getContent()));
		ValidationErrorCollection errors = message.validate();
		// No acknowledgement when the message validates or is itself an acknowledgement.
		if (errors.count() == 0 || isAcknowledgement(message)) {
			return null;
		}
		try {
			MessageElement nack = createNackMessage(message, errors, proxy);
			return nack == null ? null : nack.getValue().getBytes();
		} catch (Exception e) {
			throw new ProcessingException("Unable to create the negative acknowledgement", e);
		}
	}
}
