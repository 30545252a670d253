package nz.co.aldazo.hms2.processor;

import com.orion.symphonia3.MessageElement;
import com.orion.symphonia3.ValidationErrorCollection;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;

public class PITMessageProcessor extends StructuredMessageProcessor {

	public PITMessageProcessor(MessageSpec spec) {
		super(spec);
	}

	@Override
	protected boolean isAcknowledgement(MessageElement message) {
		return false;
	}

	@Override
	protected MessageElement createNackMessage(MessageElement message, ValidationErrorCollection collection,
			MessageProxy proxy) {
		return null;
	}

	@Override
	protected MessageElement createNackMessage(MessageElement me, String s, MessageProxy mp) throws Exception {
		return null;
	}

	@Override
	public void clear() {
		try {
			super.clear();
		} catch (Throwable e) {
			if (Debug.isDebugMode(this)) {
				Debug.debug(strings[2], e);
			}
		}
	}

	@Override
	public void readMessageHeader(MessageProxy proxy) {
	}

	@Override
	public void doProcess(MessageProxy proxy) throws ProcessingException {
		proxy.setMessageType(strings[0]);
	}

	@Override
	public void doDeprocess(MessageProxy proxy) throws ProcessingException {
		int flowFlag = MessageProcessor.getFlowFlag();
		String fileName = proxy.getFilename();

		if (fileName == null) {
			fileName = System.currentTimeMillis() + strings[1];
			proxy.setFilename(fileName);
			if (flowFlag != 0) {
				return;
			}
		}

		if (fileName.endsWith(strings[3])) {
			return;
		} else {
			String newFilename = fileName + strings[3];
			proxy.setFilename(newFilename);
		}
	}

	private static final String[] strings;

	// Decodes the packed string table used by this class.
	static {
		String[] s = new String[4];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char partLength = '\u0003';
		int position = -1;
		int seed = 55;
		boolean lastSet = false;

		while (true) {
			position++;
			char[] charSet = packed.substring(position, position + partLength).toCharArray();
			int index = 0;

			do {
				int xorKey;
				switch (index % 7) {
				case 0:
					xorKey = 88;
					break;
				case 1:
					xorKey = 22;
					break;
				case 2:
					xorKey = 26;
					break;
				case 3:
					xorKey = 49;
					break;
				case 4:
					xorKey = 75;
					break;
				case 5:
					xorKey = 49;
					break;
				default:
					xorKey = 10;
					break;
				}
				charSet[index] = (char) (charSet[index] ^ (seed ^ xorKey));
				index++;
			} while (index < charSet.length);

			s[count++] = new String(charSet).intern();

			if ((position += partLength) < packedLength) {
				partLength = packed.charAt(position);
				continue;
			}

			if (lastSet) {
				break;
			}

			packed = "";
			packedLength = packed.length();
			partLength = '7';
			position = -1;
			seed = 73;
			lastSet = true;
		}

		strings = s;
	}
}
