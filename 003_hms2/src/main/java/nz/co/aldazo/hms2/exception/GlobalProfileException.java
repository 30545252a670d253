package nz.co.aldazo.hms2.exception;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Exception thrown if global server (global config) messages contain invalid configuration profiles.
 * 
 */
public abstract class GlobalProfileException extends HMSException {

	/**
	 * Serial version number.
	 */
	private static final long serialVersionUID = -6952447125680965789L;

	/** Validation failure messages. */
	private static final String[] validationMessages;

	// Decodes the validation messages from the encoded string.
	static {
		String[] decoded = new String[2];
		int count = 0;
		String encoded = "";
		int encodedLength = ""
				.length();
		char chunkLength = '-';
		int offset = -1;
		outer: while (true) {
			offset++;
			char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
			int charCount = chars.length;
			int position = 0;
			int limit = charCount;
			char[] buffer = chars;
			int key = 67;
			int state;
			if (charCount <= 1) {
				state = 0;
			} else {
				state = 1;
			}
			while (true) {
				if (state == 0) {
					int keyCopy = key;
					char[] target = buffer;
					int targetIndex = position;
					while (true) {
						char[] output = target;
						int outputIndex = targetIndex;
						int keyValue = keyCopy;
						char current = target[targetIndex];
						int mask;
						switch (position % 7) {
							case 0:
								mask = 13;
								break;
							case 1:
								mask = 45;
								break;
							case 2:
								mask = 34;
								break;
							case 3:
								mask = 106;
								break;
							case 4:
								mask = 31;
								break;
							case 5:
								mask = 18;
								break;
							default:
								mask = 69;
								break;
						}
						output[outputIndex] = (char) (current ^ (keyValue ^ mask));
						position++;
						if (key != 0) {
							break;
						}
						keyCopy = key;
						target = buffer;
						targetIndex = key;
					}
					state = 1;
					continue;
				}
				int limitCopy = limit;
				char[] bufferCopy = buffer;
				int keySnapshot = key;
				limit = limitCopy;
				if (limitCopy <= position) {
					String value = new String(buffer).intern();
					int limitSnapshot = limit;
					decoded[count++] = value;
					if ((offset += chunkLength) < encodedLength) {
						chunkLength = encoded.charAt(offset);
						break;
					}
					validationMessages = decoded;
					break outer;
				}
				state = 0;
			}
		}
	}

	/** Account. */
	private String account;

	/** HMS version. */
	private String hmsVersion;
	
	

	/**
	 * Create a new GlobalProfileException.
	 * 
	 * @param account The account this exception is for.
	 * @param hmsVersion The HMS version this exception is for.
	 */
	public GlobalProfileException(String account, String hmsVersion) {
		this.setAccount(account);
		this.setHmsVersion(hmsVersion);
	}

	/**
	 * Create a new GlobalProfileException.
	 * 
	 * @param message The error message.
	 * @param account The account this exception is for.
	 * @param hmsVersion The HMS version this exception is for.
	 * @param cause The cause of the error.
	 */
	public GlobalProfileException(String message, String account, String hmsVersion, Throwable cause) {
		super(message, cause);
		this.setAccount(account);
		this.setHmsVersion(hmsVersion);
	}

	/**
	 * Create a new GlobalProfileException.
	 * 
	 * @param message The error message.
	 * @param account The account this exception is for.
	 * @param hmsVersion The HMS version this exception is for.
	 */
	public GlobalProfileException(String message, String account, String hmsVersion) {
		super(message);
		this.setAccount(account);
		this.setHmsVersion(hmsVersion);
	}

	/**
	 * Create a new GlobalProfileException.
	 * 
	 * @param account The account this exception is for.
	 * @param hmsVersion The HMS version this exception is for.
	 * @param cause The cause of the error.
	 */
	public GlobalProfileException(String account, String hmsVersion, Throwable cause) {
		super(cause);
		this.setAccount(account);
		this.setHmsVersion(hmsVersion);
	}

	/**
	 * Obtain the account this exception is for.
	 * 
	 * @return The account this exception is for.
	 */
	public String getAccount() {
		return this.account;
	}

	/**
	 * Set the account this exception is for.
	 * 
	 * @param account The account this exception is for.
	 */
	protected void setAccount(String account) {
		Validate.isTrue(StringUtils.isNotBlank(account), validationMessages[1]);

		this.account = account;
	}

	/**
	 * Obtain the HMS version this exception is for.
	 * 
	 * @return The HMS version this exception is for.
	 */
	public String getHmsVersion() {
		return this.hmsVersion;
	}

	/**
	 * Set the HMS version this exception is for.
	 * 
	 * @param hmsVersion The HMS version this exception is for.
	 */
	protected void setHmsVersion(String hmsVersion) {
		Validate.isTrue(StringUtils.isNotBlank(hmsVersion), validationMessages[0]);

		this.hmsVersion = hmsVersion;
	}
}
