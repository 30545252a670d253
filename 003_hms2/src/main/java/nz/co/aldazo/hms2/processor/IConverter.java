package nz.co.aldazo.hms2.processor;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.messaging.MessageProxy;

/**
 * Converts the content of a message at one of the stages of its processing
 * (outgoing after validation, after processing; incoming before validation,
 * after deprocessing). The message spec names the converter class; it is created
 * through its no-argument constructor.
 */
public interface IConverter {

	/**
	 * Converts the message in place.
	 *
	 * @param userProfile the user the message belongs to
	 * @param proxy the message
	 * @throws ProcessingException when the content can't be converted
	 */
	public void convert(UserProfile userProfile, MessageProxy proxy) throws ProcessingException;
}
