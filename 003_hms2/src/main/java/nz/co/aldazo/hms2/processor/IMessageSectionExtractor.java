package nz.co.aldazo.hms2.processor;

import nz.co.aldazo.hms2.exception.MessageStoreException;
import nz.co.aldazo.hms2.messaging.MessageProxy;

/**
 * Reads the part of an original message that is kept to answer it when the
 * whole message can't be used (too big, restricted, unreadable).
 */
public interface IMessageSectionExtractor {

	/**
	 * @param proxy the message, whose file is being processed
	 * @return the partial content of the original message
	 * @throws MessageStoreException when the message file can't be read
	 */
	public byte[] getPartialOriginalMessage(MessageProxy proxy) throws MessageStoreException;
}
