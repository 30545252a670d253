package nz.co.aldazo.hms2.processor;

import java.net.URL;

import nz.co.aldazo.hms2.exception.MessageStoreException;
import nz.co.aldazo.hms2.messaging.MessageProxy;

/**
 * Base of the section extractors: finds the file the message is being processed
 * from and lets the subclass read the sections wanted out of it.
 */
public abstract class AbstractMessageSectionExtractor implements IMessageSectionExtractor {

	/**
	 * Reads the wanted sections of the message file.
	 *
	 * @param url the location of the message file
	 * @return the sections read
	 * @throws MessageStoreException when the file can't be read
	 */
	protected abstract byte[] readHeaderFromUrl(URL url) throws MessageStoreException;

	public byte[] getPartialOriginalMessage(MessageProxy proxy) throws MessageStoreException {
		// The temporary processing copy is preferred, and the outgoing archive copy is the
		// fallback.
		URL url = proxy.getTemporaryProcessingUrl();
		if (url == null) {
			url = proxy.getOutgoingArchiveUrl();
		}
		// With neither copy there is no file to read, so the call fails rather than returning
		// nothing.
		if (url == null) {
			throw new MessageStoreException("No message file for " + proxy.getFilename());
		}
		return readHeaderFromUrl(url);
	}
}
