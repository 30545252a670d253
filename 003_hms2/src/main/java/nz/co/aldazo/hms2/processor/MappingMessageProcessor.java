package nz.co.aldazo.hms2.processor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;

import com.orion.symphonia3.MessageElement;
import com.orion.symphonia3.ValidationErrorCollection;

import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;

/**
 * Maps an outgoing flat file message into another message layout. Processor
 * parameters: the source definition, the mapping file, the target message name,
 * an unused slot, and the segment terminator written out. The mapping file is a
 * properties file of <code>target path = source path</code> entries, paths as
 * "SEGMENT[occurrence].field.component".
 */
public class MappingMessageProcessor extends FlatFileMessageProcessor {

	private final Properties mapping = new Properties();

	private final String targetName;

	private final String segmentTerminator;

	/** The message built from the last source message, until {@link #reset()}. */
	private MessageElement target;

	public MappingMessageProcessor(MessageSpec spec) {
		super(spec);
		String[] parameters = spec.getProcessorParameters();
		// The definition, mapping file and target are required, and the terminator is optional.
		if (parameters == null || parameters.length < 3) {
			throw new IllegalArgumentException("The mapping processor needs a definition, a mapping file and a target");
		}
		InputStream in = null;
		try {
			in = new FileInputStream(parameters[1]);
			mapping.load(in);
		} catch (IOException e) {
			throw new IllegalArgumentException("Unable to read the mapping file " + parameters[1], e);
		} finally {
			if (in != null) try { in.close(); } catch (IOException e) {}
		}
		targetName = parameters[2];
		// An empty fifth parameter falls back to the default, just like a missing one.
		segmentTerminator = parameters.length > 4 && parameters[4] != null && parameters[4].length() > 0
				? parameters[4] : getDefaultOutputSegmentDelimiterFor(parameters[0]);
	}

	/** Forgets the message built for the previous source message. */
	public void reset() {
		target = null;
	}

	@Override
	protected void doProcess(MessageProxy proxy) throws ProcessingException {
		if (proxy.getResponseTo() != null) {
			return;
		}
		// Line ends are made '\n' before parsing, because segments are split on '\n'.
		MessageElement source = parseMessage(new String(addNewLines(proxy.getContent())));
		validateMessage(source);
		target = createMessage(targetName);
		// Each entry copies one source value to one target path, and target segments are created
		// as they are set.
		for (Iterator i = mapping.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			String value;
			try {
				value = source.getElementAt((String) entry.getValue()).getValue();
			} catch (NoSuchElementException e) {
				continue; // nothing to map from a segment the message doesn't have
			}
			target.getElementAt((String) entry.getKey()).setValue(value);
		}
		// Segments are joined by '\n' inside and swapped for the terminator on output, which is
		// "\r\n" by default.
		proxy.setContent(target.getEncodedValue().replace("\n", segmentTerminator).getBytes());
		// The type becomes the target name, since the content is now that message.
		proxy.setMessageType(targetName);
	}

	@Override
	protected void doDeprocess(MessageProxy proxy) {
	}

	@Override
	public void readMessageHeader(MessageProxy proxy) {
	}

	@Override
	protected boolean isAcknowledgement(MessageElement message) {
		// Mapped messages are never treated as acknowledgements, and no nack is built for them.
		return false;
	}

	@Override
	protected MessageElement createNackMessage(MessageElement message, ValidationErrorCollection errors,
			MessageProxy proxy) {
		return null;
	}

	@Override
	protected MessageElement createNackMessage(MessageElement message, String errorText, MessageProxy proxy) {
		return null;
	}
}
