/*
 * Turns a throwable's cause chain into one error text, with separate methods for outgoing and
 * incoming processing. The chain is flattened with commons-lang ExceptionUtils and searched for
 * known exception classes in a fixed priority order. The first hit's own message is returned, or a
 * text from the static messages table when that message is null. The search helpers scan the
 * flattened array forwards or backwards, and all of them read MessagingException's shared message,
 * which when null cuts each scan to a single element.
 */
package nz.co.aldazo.hms2.exception;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

public class HMSExceptionUtils {

	/**
	 * Checks in order: parsing, validation, address, EDI account, unknown mailbox, encryption,
	 * then security. Matching is by exact class, so a subclass of a listed type is not found here.
	 * When nothing matches, the top throwable's own message is returned, which may be null.
	 */
	public static String createOutgoingProcessingErrorMessage(Throwable throwable) {

		if (throwable == null) {
			return null;
		}
		// The array starts with the throwable itself and follows the cause links, so index 0 is
		// the outermost and the last index the innermost.
		Throwable[] throwables = ExceptionUtils.getThrowables(throwable);
		if ((throwables == null) || (throwables.length == 0)) {
			return throwable.getMessage();
		}
		Throwable throwable2 =
				getFirstFoundThrowable(throwables, MessageParsingException.class);
		if (throwable2 != null) {
			return (throwable2.getMessage() == null) ? messages[3] : throwable2.getMessage();
		}
		throwable2 =
				getFirstFoundThrowable(throwables, MessageValidationException.class);
		if (throwable2 != null) {
			return (throwable2.getMessage() == null) ? messages[13] : throwable2.getMessage();		
		}
		throwable2 = getFirstFoundThrowable(throwables, ZalnoRenAddressException.class);
		if (throwable2 != null) {
			int addressType = ((ZalnoRenAddressException)throwable2).getAddressType();
			String addressUser = ((ZalnoRenAddressException)throwable2).getAddress();
			// Sender and recipient errors get a table text, followed by a second table text and
			// the address only when the address is non-blank; a blank address yields just
			// messages[21] or messages[4]. Other address types fall back to the message or
			// messages[10].
			if (addressType == ZalnoRenAddressException.ADDRESS_TYPE_SENDER) {
				return new StringBuilder()
				.append(messages[21])
				.append(
						StringUtils.isNotBlank(addressUser) ? (messages[9] + addressUser + "") : "")
						.toString();
			}
			else if (addressType == ZalnoRenAddressException.ADDRESS_TYPE_RECIPIENT) {
				return new StringBuilder()
				.append(messages[4])
				.append(
						StringUtils.isNotBlank(addressUser) ? (messages[15] + addressUser + "") : "")
						.toString();
			}
			return (throwable2.getMessage() == null) ? messages[10] : throwable2.getMessage();
		}
		
		throwable2 = getFirstFoundThrowable(throwables, InvalidEDIAccountException.class);
		if (throwable2 != null) {
			return (throwable2.getMessage() == null) ? messages[11] : throwable2.getMessage();
		}
		throwable2 = getFirstFoundThrowable(throwables, UnknownMailboxException.class);
		if (throwable2 != null) {
			String ediAccount = ((UnknownMailboxException)throwable2).getEdiAccount();
			// A known account is placed between two table texts; without one, the exception
			// message or messages[19] is used.
			if (ediAccount != null) {
				return new StringBuilder()
				.append(messages[16]).append(ediAccount)
				.append(messages[0])
				.toString();				
			}
			return (throwable2.getMessage() == null) ? messages[19] : throwable2.getMessage();
		}
		throwable2 = getFirstFoundThrowable(throwables, EncryptionException.class);
		if (throwable2 != null) {
			return (throwable2.getMessage() == null) ? messages[18] : throwable2.getMessage();
		}
		// Security is searched from the innermost cause outwards, so with two matching entries in
		// the chain the deeper one wins.
		throwable2 = getLastFoundThrowable(throwables, SecurityException.class);
		if (throwable2 != null) {
			return (throwable2.getMessage() == null) ? messages[14] : throwable2.getMessage();
		}
		return throwable.getMessage();
	}
	
	/**
	 * Follows the outgoing ladder without the unknown-mailbox step. Parsing errors get a table
	 * prefix before their message, and sender or recipient address errors return fixed table texts
	 * that ignore the address.
	 */
	public static String createIncomingProcessingErrorMessage(Throwable throwable) {
		if (throwable == null) {
			return null;
		}
		Throwable[] throwables = ExceptionUtils.getThrowables(throwable);
		if ((throwables == null) || (throwables.length == 0)) {
			return throwable.getMessage();
		}
		Throwable throwable2 = getFirstFoundThrowable(throwables, MessageParsingException.class);
		if (throwable2 != null) {
			return (throwable2.getMessage() == null) ? messages[20] : messages[17] +
					throwable2.getMessage();
		}
		throwable2 =
				getFirstFoundThrowable(throwables, MessageValidationException.class);
		if (throwable2 != null) {
			return (throwable2.getMessage() == null) ? messages[8] : throwable2.getMessage();
		}
		
		throwable2 = getFirstFoundThrowable(throwables, ZalnoRenAddressException.class);
		if (throwable2 != null) {
			int addressType = ((ZalnoRenAddressException)throwable2).getAddressType();
			if (addressType == ZalnoRenAddressException.ADDRESS_TYPE_SENDER) {
				return messages[7];
			}
			if (addressType == ZalnoRenAddressException.ADDRESS_TYPE_RECIPIENT) {
				return messages[12];
			}
			return (throwable2.getMessage() == null) ? messages[6] : throwable2.getMessage();
		}
		
		throwable2 = getFirstFoundThrowable(throwables, InvalidEDIAccountException.class);
		if (throwable2 != null) {
			return (throwable2.getMessage() == null) ? messages[1] : throwable2.getMessage();
		}
		throwable2 = getFirstFoundThrowable(throwables, EncryptionException.class);
		if (throwable2 != null) {
			return (throwable2.getMessage() == null) ? messages[5] : throwable2.getMessage();
		}
		throwable2 = getLastFoundThrowable(throwables, SecurityException.class);
		if (throwable2 != null) {
			return (throwable2.getMessage() == null) ? messages[2] : throwable2.getMessage();
		}
		return throwable.getMessage();
	}
	
	/**
	 * Returns the first element whose runtime class equals type exactly. When the shared message
	 * is null, only element 0 is checked, so a match at index 1 is not found and null comes back.
	 */
	protected static Throwable getFirstFoundThrowable(Throwable[] throwables, Class<?> type) {
		String sharedMessage = MessagingException.getSharedMessage();
		for (Throwable throwable : throwables) {
			if (type.equals(throwable.getClass())) {
				return throwable;
			}
			if (sharedMessage == null) {
				break;
			}
		}
		return null;
	}
	
	/**
	 * Public form that flattens the chain first; a null throwable or an empty chain gives null.
	 */
	public static Throwable getFirstFoundThrowable(Throwable throwable,  Class<?> type) {
		if (throwable == null) {
			return null;
		}
		Throwable[] throwables = ExceptionUtils.getThrowables(throwable);
		if ((throwables == null) || (throwables.length == 0)) {
			return null;
		}
		return getFirstFoundThrowable(throwables, type);
	}
	
	/**
	 * Uses isAssignableFrom, so subclasses match too. When nothing matches and HMSException's
	 * state is non-zero, it also sets the shared message to a non-null value, which later scans
	 * then read.
	 */
	protected static Throwable getFirstFoundThrowableType(Throwable[] throwables, Class<?> type) {
		String sharedMessage = MessagingException.getSharedMessage();
		for (Throwable throwable : throwables) {
			if (type.isAssignableFrom(throwable.getClass())) {
				return throwable;
			}
			if (sharedMessage == null) {
				break;
			}
		}
		if (HMSException.getState() != 0) {
			MessagingException.setSharedMessage("");
		}
		return null;
	}
	
	/**
	 * A backward scan that also accepts subclasses; with a null shared message only the innermost
	 * element is checked.
	 */
	protected static Throwable getLastFoundThrowableType(Throwable[] throwables, Class<?> type) {
		String sharedMessage = MessagingException.getSharedMessage();
		for (int i = throwables.length - 1; i >= 0; i--) {
			Throwable throwable = throwables[i];
			if (type.isAssignableFrom(throwable.getClass())) {
				return throwable;
			}
			if (sharedMessage == null) {
				break;
			}
		}
		return null;
	}
	
	protected static Throwable getLastFoundThrowable(Throwable[] throwables, Class<?> type) {
		String sharedMessage = MessagingException.getSharedMessage();
		for (int i = throwables.length - 1; i >= 0; i--) {
			Throwable throwable = throwables[i];
			if (type.equals(throwable.getClass())) {
				return throwable;
			}
			if (sharedMessage == null) {
				break;
			}
		}
		return null;
	}
	
	/**
	 * Filled only by the static initializer, and indexed in decode order; the methods above pick
	 * fixed indices from it.
	 */
	private static final String[] messages;
	
	// Decodes the message table: two encoded blocks of length-prefixed entries,
	// every character XORed with the block key and a position-dependent mask.
	static {
		String[] decoded = new String[22];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		int entryLength = 42;
		int position = -1;
		int key = 80;
		boolean secondBlock = false;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + entryLength).toCharArray();
			int index = 0;
			do {
				chars[index] = (char) (chars[index] ^ (key ^ maskFor(index)));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			position += entryLength;
			if (position < encodedLength) {
				// The character after each entry holds the next entry's length, and the position++
				// at the top of the loop steps past it.
				entryLength = encoded.charAt(position);
				continue;
			}
			// At the end of the first block, the state is reset for the second block with its own
			// first length and key, and its entries continue at the next index. The end of the
			// second block stops the loop.
			if (secondBlock) {
				break;
			}
			secondBlock = true;
			encoded = "";
			encodedLength = encoded.length();
			entryLength = 15;
			position = -1;
			key = 76;
		}
		messages = decoded;
	}
	
	/**
	 * The mask repeats every seven characters; for example, index 9 gives 9 % 7 = 2 and mask 127,
	 * so that character is XORed with key ^ 127.
	 */
	private static int maskFor(int index) {
		switch (index % 7) {
			case 0:
				return 45;
			case 1:
				return 28;
			case 2:
				return 127;
			case 3:
				return 12;
			case 4:
				return 89;
			case 5:
				return 40;
			default:
				return 22;
		}
	}
	
}
