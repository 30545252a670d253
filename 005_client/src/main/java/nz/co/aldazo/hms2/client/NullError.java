package nz.co.aldazo.hms2.client;

public class NullError implements IError {

	private static final String[] strings;

	@Override
	public String getMessage() {
		return strings[1];
	}

	@Override
	public Exception getException() {
		return new Exception();
	}

	@Override
	public String getErrorCode() {
		return strings[0];
	}

	@Override
	public boolean isNull() {
		return true;
	}

	// Strings are stored XOR-masked in one packed part; each entry is prefixed by its length.
	static {
		String[] decoded = new String[2];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u000f';
		int position = -1;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int key;
				switch (index % 7) {
				case 0:
					key = 59;
					break;
				case 1:
					key = 21;
					break;
				case 2:
					key = 109;
					break;
				case 3:
					key = 78;
					break;
				case 4:
					key = 28;
					break;
				case 5:
					key = 31;
					break;
				default:
					key = 28;
					break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			break;
		}
		strings = decoded;
	}

}
