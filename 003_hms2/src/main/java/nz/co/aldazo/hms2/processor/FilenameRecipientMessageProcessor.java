package nz.co.aldazo.hms2.processor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;

/**
 * Takes the recipient of an outgoing message from its file name: the part before
 * the first '_' or '.', mapped to a mailbox by the mapping file that the filename
 * recipient mapping tool writes (lower case name = mailbox), or used as the
 * mailbox when the mapping has no entry for it. Processor parameters: the option,
 * then the mapping file.
 */
public class FilenameRecipientMessageProcessor extends GenericMessageProcessor {

	private static final String PARAMETER_OPTION = "filename";

	private final Properties mappings = new Properties();

	public FilenameRecipientMessageProcessor(MessageSpec spec) {
		super(spec);
		String[] parameters = spec.getProcessorParameters();
		// Without a mapping file, every name is used as the mailbox as it stands.
		if (parameters != null && parameters.length > 1 && parameters[1] != null) {
			InputStream in = null;
			try {
				Properties loaded = new Properties();
				in = new FileInputStream(new File(parameters[1]));
				loaded.load(in);
				for (Iterator i = loaded.entrySet().iterator(); i.hasNext();) {
					Map.Entry entry = (Map.Entry) i.next();
					// Both sides are lower-cased so that the lookup on the lower-cased file name
					// matches whatever case the file used.
					mappings.setProperty(((String) entry.getKey()).toLowerCase(), ((String) entry.getValue()).toLowerCase());
				}
			} catch (IOException e) {
				if (Debug.isDebugMode(this)) {
					Debug.debug("Unable to read the filename recipient mappings " + parameters[1], e);
				}
				// An unreadable mapping file stops the processor from being created instead of
				// leaving names unmapped.
				throw new IllegalArgumentException("Unable to read the filename recipient mappings " + parameters[1], e);
			} finally {
				if (in != null) try { in.close(); } catch (IOException e) {}
			}
		}
	}

	@Override
	public void doProcess(MessageProxy proxy) throws ProcessingException {
		// Responses keep their recipient, and only new messages are addressed by file name.
		if (proxy.getResponseTo() == null) {
			String filename = new File(proxy.getFilename()).getName().toLowerCase();
			int end = filename.length();
			// The name ends at the first '_' or first '.', whichever comes earlier, so
			// "Lab01_result.hl7" gives "lab01". A separator at position 0 is skipped, so "_x.txt"
			// gives "_x".
			for (char separator : new char[] {'_', '.'}) {
				int index = filename.indexOf(separator);
				if (index > 0 && index < end) {
					end = index;
				}
			}
			String name = filename.substring(0, end);
			// A name not in the mapping is taken as the mailbox itself.
			proxy.setRecipient(mappings.getProperty(name, name));
		}
		super.doProcess(proxy);
	}

	public static String getParameterOption() {
		return PARAMETER_OPTION;
	}
}
