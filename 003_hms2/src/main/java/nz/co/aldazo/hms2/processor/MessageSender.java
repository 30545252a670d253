package nz.co.aldazo.hms2.processor;

import java.io.Serializable;

/**
 * The sender of an outgoing message as the processor resolved it: the address
 * written in the message, the mailbox it was mapped to and the EDI account.
 */
public class MessageSender implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String senderAddress;

	private final String sender;

	private final String ediAccount;

	/**
	 * Stores the three values as given. Nothing is checked or changed, and null is kept.
	 */
	public MessageSender(String senderAddress, String sender, String ediAccount) {
		this.senderAddress = senderAddress;
		this.sender = sender;
		this.ediAccount = ediAccount;
	}

}
