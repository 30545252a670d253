package nz.co.aldazo.hms2.processor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import com.orion.symphonia3.MessageElement;
import com.orion.symphonia3.ValidationErrorCollection;

import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;

import org.apache.commons.lang.StringUtils;

/**
 * Base of the processors of flat file messages: one segment a line, fields split
 * by '|' and components by '^'. Processor parameters: the message definition
 * (PCF), then optionally the segment terminator written out.
 */
public abstract class FlatFileMessageProcessor extends StructuredMessageProcessor {

	/** Segment terminator written when the processor parameters name none. */
	public static final String DEFAULT_OUTPUT_SEGMENT_DELIMITER = "\r\n";

	/** Format of the date/time fields. */
	protected DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	public FlatFileMessageProcessor(MessageSpec spec) {
		super(spec);
	}

	/**
	 * @param definition the message definition (first processor parameter)
	 * @return the segment terminator written for messages of that definition
	 */
	public static String getDefaultOutputSegmentDelimiterFor(String definition) {
		// Every definition gets the same terminator.
		return DEFAULT_OUTPUT_SEGMENT_DELIMITER;
	}

	/**
	 * Flat file messages have no header apart from their content, which
	 * doProcess and doDeprocess read.
	 */
	@Override
	public void readMessageHeader(MessageProxy proxy) {
	}

	/** @return the message definition named by the processor parameters */
	protected String getPCF0() {
		String[] parameters = messageSpec.getProcessorParameters();
		// This is null when the spec has no processor parameters.
		return parameters != null && parameters.length > 0 ? parameters[0] : null;
	}

	/** @return the message definition of this processor */
	protected String getPCF() {
		return getPCF0();
	}

	@Override
	protected MessageElement parseMessage(String content) throws ProcessingException {
		try {
			// Segments are split on '\n', so content with other line ends goes through addNewLines
			// first. Parser runtime failures become a ProcessingException.
			return MessageElement.parse(content, '\n', '|', '^');
		} catch (RuntimeException e) {
			throw new ProcessingException("Unable to parse the " + getPCF() + " message", e);
		}
	}

	/** Creates an empty message whose segments are made as they are filled in. */
	protected MessageElement createMessage(String name) {
		return new MessageElement(name, '\n', '|', '^');
	}

	/**
	 * Ends every segment of the content with a line feed, whatever line ends it had.
	 */
	protected byte[] addNewLines(byte[] content) {
		// CRLF is replaced before a lone CR, so "A\r\nB\rC" becomes "A\nB\nC\n" without doubled
		// line ends. Both conversions use the platform's default charset.
		String text = new String(content).replace("\r\n", "\n").replace('\r', '\n');
		if (!text.endsWith("\n")) {
			text += "\n";
		}
		return text.getBytes();
	}

	/** @return the text of the first error, for a negative acknowledgement */
	protected String createErrorMessage(ValidationErrorCollection errors, MessageElement message) {
		// When no errors are listed, a generic text names the message instead.
		if (errors == null || errors.count() == 0) {
			return "The " + message.getName() + " message is invalid";
		}
		return "Segment " + errors.item(0).getSegmentNumber() + " " + errors.item(0).getPath() + ": "
				+ errors.item(0).getError();
	}

	/**
	 * Gives an address field of the header the namespace of the mailbox when it has none:
	 * the mailbox's alias from the connection server, else the mailbox itself.
	 *
	 * @param header the header segment
	 * @param index the address field, from 0
	 * @param mailbox the mailbox the address belongs to
	 */
	protected void checkNamespaceAlias(MessageElement header, int index, String mailbox)
			throws ConnectionException, CommunicationException {
		// The namespace is component 0 of the address field.
		MessageElement namespace = header.getElementAt(index).getElementAt(0);
		// A namespace already given is kept, and a blank mailbox leaves the field unchanged.
		if (StringUtils.isBlank(namespace.getValue()) && StringUtils.isNotBlank(mailbox)) {
			String alias = lookupAlias(mailbox);
			namespace.setValue(alias != null ? alias : DotNetNaming.fromDotNetName(mailbox));
		}
	}
}
