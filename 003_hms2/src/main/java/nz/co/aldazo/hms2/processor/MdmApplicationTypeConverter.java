package nz.co.aldazo.hms2.processor;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.messaging.MessageProxy;

/**
 * Gives an HL7 document message (MDM) the MDM application type, whatever message
 * spec it arrived under, so that it is handled as a document: the message type
 * (MSH-9) of the content decides.
 */
public class MdmApplicationTypeConverter implements IConverter {

	/**
	 * Compared with the start of MSH-9, so "MDM^T02" and a bare "MDM" both match.
	 */
	public static final String MDM = "MDM";

	public void convert(UserProfile userProfile, MessageProxy proxy) throws ProcessingException {
		if (proxy.getContent() == null) {
			return;
		}
		String text = new String(proxy.getContent());
		int start = text.indexOf("MSH");
		// The character after "MSH" is the field delimiter (MSH-1), so at least four characters
		// are needed from the start.
		if (start == -1 || text.length() < start + 4) {
			return;
		}
		// Only the first line is split. Because the delimiter is MSH-1, fields[0] is "MSH" and
		// MSH-9 is fields[8].
		String[] fields = text.substring(start).split("[\r\n]", 2)[0]
				.split(java.util.regex.Pattern.quote(String.valueOf(text.charAt(start + 3))), -1);
		if (fields.length > 8 && fields[8].startsWith(MDM)) {
			proxy.setApplicationType(MDM);
		}
	}
}
