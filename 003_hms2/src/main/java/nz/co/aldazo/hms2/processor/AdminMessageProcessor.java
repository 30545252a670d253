package nz.co.aldazo.hms2.processor;

import nz.co.aldazo.hms2.messaging.AcknowledgementProxy;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;

/**
 * Base of the processors of administration messages (certificates, updates).
 * Administration messages carry their details in the message properties, not in
 * a header of their content, and are never answered with a raw negative
 * acknowledgement.
 */
public abstract class AdminMessageProcessor extends MessageProcessor {

	public AdminMessageProcessor(MessageSpec spec) {
		super(spec);
	}

	/**
	 * There is nothing to read here, because the details are already in the message properties.
	 */
	@Override
	public void readMessageHeader(MessageProxy proxy) {
	}

	@Override
	protected AcknowledgementProxy doCreateRawOutgoingNegativeAcknowledgement(MessageProxy proxy, Exception e) {
		// This returns null because administration messages get no raw negative acknowledgement.
		return null;
	}
}
