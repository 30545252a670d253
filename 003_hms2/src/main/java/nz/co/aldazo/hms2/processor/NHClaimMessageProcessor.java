/*
 * Routes each original claim message to one claims mailbox, taken from the second processor
 * parameter, then passes every message on to super.doProcess. The recipient is set first, so the
 * superclass runs with the claims mailbox already on the proxy; responses keep the recipient they
 * have.
 */
package nz.co.aldazo.hms2.processor;

import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;

/**
 * Sends health claim files to the claims mailbox named by the processor
 * parameters (the option, then the mailbox).
 */
public class NHClaimMessageProcessor extends GenericMessageProcessor {

	private static final String PARAMETER_OPTION = "nhclaim";

	private final String claimsMailbox;

	public NHClaimMessageProcessor(MessageSpec spec) {
		super(spec);
		String[] parameters = spec.getProcessorParameters();
		claimsMailbox = parameters != null && parameters.length > 1 ? parameters[1] : null;
	}

	@Override
	public void doProcess(MessageProxy proxy) throws ProcessingException {
		if (proxy.getResponseTo() == null) {
			if (claimsMailbox == null || claimsMailbox.trim().length() == 0) {
				throw new ProcessingException("No claims mailbox for " + messageSpec.getApplicationType());
			}
			// The mailbox is trimmed and lower-cased, so " Claims " and "claims" give the same
			// recipient.
			proxy.setRecipient(claimsMailbox.trim().toLowerCase());
		}
		super.doProcess(proxy);
	}

	public static String getParameterOption() {
		return PARAMETER_OPTION;
	}
}
