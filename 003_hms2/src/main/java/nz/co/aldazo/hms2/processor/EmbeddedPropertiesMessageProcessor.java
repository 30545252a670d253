package nz.co.aldazo.hms2.processor;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.exception.MessageParsingException;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;

/**
 * A message processor which is configurable to extract a number of
 * "properties" embedded in the content of a message.
 * 
 * Each property is applied to a message header, and can optionally be
 * removed from the message content.
 */
public class EmbeddedPropertiesMessageProcessor extends GenericMessageProcessor {

	/** Property start tags (uppercase). */
	private byte[][] upperStartTokens;
	/** Property start tags (lowercase). */
	private byte[][] lowerStartTokens;
	/** Property end tags (uppercase). */
	private byte[][] upperEndTokens;
	/** Property end tags (lowercase). */
	private byte[][] lowerEndTokens;

	/**
	 * How to treat the property in the content that goes on to the next
	 * step. True to strip the property, false to leave the content unchanged.
	 */
	private boolean[] stripProperty;
	/** The names of the headers the extracted properties are applied to. */
	private String[] propertyNames;

	/** The count of property name/start tag/end tag sets specified. */
	private int entryCount;

	private static final String[] lookupStrings;

	/* Decode the lookup strings. */
	static {
		String[] strings = new String[15];
		int offset = 0;
		String[] encoded = { "", "" };
		char[] firstLengths = { '\t', '\u0004' };
		int[] keys = { 83, 72 };
		for (int pass = 0; pass < encoded.length; pass++) {
			String s = encoded[pass];
			char c = firstLengths[pass];
			int d = -1;
			while (true) {
				d++;
				char[] b = s.substring(d, d + c).toCharArray();
				int i = 0;
				do {
					b[i] ^= (keys[pass] ^ ((i % 7 == 0) ? 38 : ((i % 7 == 1) ? 41
							: ((i % 7 == 2) ? 86 : ((i % 7 == 3) ? 106
									: ((i % 7 == 4) ? 51 : ((i % 7 == 5) ? 102
											: 93)))))));
					i++;
				} while (i < b.length);
				strings[offset++] = new String(b).intern();
				if ((d += c) < s.length()) {
					c = s.charAt(d);
				} else {
					break;
				}
			}
		}
		lookupStrings = strings;
	}

	/** The parameter editor that supports this processor. */
	private static ParameterEditor cachedParameterEditor;


	/**
	 * Create a processor that matches the parameters on the given spec
	 * 
	 * @param spec
	 *            the spec containing the parameters for the processor
	 */
	public EmbeddedPropertiesMessageProcessor(MessageSpec spec) {
		super(spec);

		String[] params = spec.getProcessorParameters();

		/* Discard a leading marker parameter if present. */
		if (params != null
				&& params.length > 0
				&& params[0] != null
				&& (params[0].equalsIgnoreCase(lookupStrings[3]) 
				|| params[0].equalsIgnoreCase(lookupStrings[10]))) {
			String[] newParams = new String[params.length - 1];
			for (int i = 1; i < params.length; i++) {
				newParams[i - 1] = params[i];
			}
			params = newParams;
		}

		if (params != null && params.length > 0) {
			if (params[0] == null || params[0].equals("")) {
				/* No count given: derive it from the number of parameters. */
				entryCount = (params.length - 1) / 4;
			} else {
				entryCount = Integer.valueOf(params[0]).intValue();
			}
		}

		/* Prepare token size arrays properly. */
		upperStartTokens = new byte[entryCount][];
		lowerStartTokens = new byte[entryCount][];
		upperEndTokens = new byte[entryCount][];
		lowerEndTokens = new byte[entryCount][];
		stripProperty = new boolean[entryCount];
		propertyNames = new String[entryCount];
		for (int i = 0, j = 1, l = 2, m = 3, n = 4; i < entryCount
				&& params != null && params.length > entryCount * 4; i++, j += 4, l += 4, m += 4, n += 4) {
			/* Replace line break markers in the tags. */
			params[j] = replaceLineBreakMarkers(params[j]);
			params[l] = replaceLineBreakMarkers(params[l]);

			if (params[j] == null || params[j].equals("")) {
				upperStartTokens[i] = "".getBytes();
				lowerStartTokens[i] = "".getBytes();
			} else {
				upperStartTokens[i] = params[j].toUpperCase().getBytes();
				lowerStartTokens[i] = params[j].toLowerCase().getBytes();
			}
			upperEndTokens[i] = params[l].toUpperCase().getBytes();
			lowerEndTokens[i] = params[l].toLowerCase().getBytes();
			if (params[m] != null
					&& params[m].equalsIgnoreCase(lookupStrings[9])) {
				stripProperty[i] = false;
			} else {
				stripProperty[i] = true;
			}
			if (params[n] == null && params[m].equals("")) {
				propertyNames[i] = lookupStrings[8];
			} else {
				propertyNames[i] = params[n];
			}
		}
	}


	/** Clean up any resources used by this MessageProcessor. */
	@Override
	public void clear() {
		try {
			super.clear();
			upperStartTokens = null;
			lowerStartTokens = null;
			upperEndTokens = null;
			lowerEndTokens = null;
			stripProperty = null;
			propertyNames = null;
		} catch (Throwable e) {
			if (Debug.isDebugMode(this)) {
				Debug.debug(lookupStrings[1], e);
			}
		}
	}


	/**
	 * Replace each two-character line break marker with a carriage return or
	 * line feed.
	 * 
	 * @param text
	 *            the string to replace the markers in
	 * @return the string with the markers replaced
	 */
	private String replaceLineBreakMarkers(String text) {
		String replacements1[] = { lookupStrings[11], lookupStrings[6] };
		char replacements2[] = { '\r', '\n' };

		String findPropString = text;
		int foundAt;

		for (int j = 0; j < replacements1.length; j++) {
			while ((foundAt = findPropString.indexOf(replacements1[j])) != -1) {
				text = findPropString.substring(0, foundAt);
				text += replacements2[j];
				text += findPropString.substring(foundAt + 2);
				findPropString = text;
			}
		}

		return text;
	}


	/**
	 * Process the given MessageProxy.
	 * 
	 * @param proxy
	 *            the MessageProxy to process
	 * @throws ProcessingException
	 *             if a problem occurs while processing the proxy
	 */
	@Override
	public void doProcess(MessageProxy proxy) throws ProcessingException {
		if (proxy.getResponseTo() != null) {
			return;
		}

		MessageProxy mI;
		for (int i = 0; i < entryCount; i++) {
			PropertyAndContent propertyAndContent = extractProperty(proxy
					.getContent(), i);
			if (propertyAndContent != null) {
				mI = applyHeader(propertyNames[i], proxy, propertyAndContent.getProperty());
				mI.setContent(propertyAndContent.getContent());
			}
		}

		proxy.setMessageType(lookupStrings[13]);
		setMessageID(proxy);
	}


	/**
	 * Extract an embedded property from a message according to the parameters
	 * previously given.
	 * 
	 * @param message
	 *            the message to extract the property from
	 * @param arrayIndex
	 *            the index of the property set to use
	 * @return the extracted property in a <code>PropertyAndContent</code>
	 *         object, with the bounding tags stripped off, together with the
	 *         message content (with the property removed if configured), or
	 *         null if the start tag is not found
	 * @throws MessageParsingException
	 *             if something goes wrong while extracting the property
	 * @see #PropertyAndContent
	 */
	private PropertyAndContent extractProperty(byte[] message, int arrayIndex) throws MessageParsingException {
		int startTokenPosition = -1;
		int endTokenPosition = -1;
		int i = 0;

		/* Start tag. */

		for (i = 0; i < message.length - upperStartTokens[arrayIndex].length + 1; i++) {
			startTokenPosition = i;
			boolean foundTag = true;
			for (int j = 0; j < lowerStartTokens[arrayIndex].length && foundTag; j++) {
				if (message[i + j] != lowerStartTokens[arrayIndex][j]
						&& message[i + j] != upperStartTokens[arrayIndex][j]) {
					foundTag = false;
				}
			}
			if (foundTag) {
				break;
			}
			startTokenPosition = -1;
		}
		if (startTokenPosition == -1) {
			return null;
		}

		i = startTokenPosition + lowerStartTokens[arrayIndex].length;
		int tokenLengthDifference = i;

		/* End tag. */
		for (; i < message.length - lowerEndTokens[arrayIndex].length + 1; i++) {
			endTokenPosition = i;
			boolean foundTag = true;
			for (int j = 0; j < lowerEndTokens[arrayIndex].length && foundTag; j++) {
				if (message[i + j] != lowerEndTokens[arrayIndex][j]
						&& message[i + j] != upperEndTokens[arrayIndex][j]) {
					foundTag = false;
				}
			}
			if (foundTag) {
				break;
			}
			endTokenPosition = -1;
		}
		if (endTokenPosition == -1) {
			throw new MessageParsingException(lookupStrings[14]);
		}
		if (endTokenPosition == tokenLengthDifference) {
			throw new MessageParsingException(lookupStrings[12]);
		}
		String propertyString = new String(message, tokenLengthDifference,
				(endTokenPosition - tokenLengthDifference)).trim();

		if (propertyString.equals("")) {
			throw new MessageParsingException(lookupStrings[5]);
		}

		if (stripProperty[arrayIndex]) {
			int lengthOfProperty = (endTokenPosition - tokenLengthDifference)
					+ lowerStartTokens[arrayIndex].length + lowerEndTokens[arrayIndex].length;
			byte[] newContent = new byte[message.length - lengthOfProperty];
			if (startTokenPosition != 0) {
				System.arraycopy(message, 0, newContent, 0,
						startTokenPosition);
			}
			if (startTokenPosition != message.length - lengthOfProperty) {
				System.arraycopy(message, startTokenPosition
						+ lengthOfProperty, newContent, startTokenPosition,
						message.length - (lengthOfProperty + startTokenPosition));
			}
			return new PropertyAndContent(propertyString, newContent);
		} else {
			return new PropertyAndContent(propertyString, message);
		}
	}


	/**
	 * Apply the given property to the header of the MessageProxy.
	 * 
	 * @param headerName
	 *            the name of the header field to apply the property to
	 * @param proxy
	 *            the MessageProxy to apply the property to
	 * @param propertyValue
	 *            the value of the property to apply
	 * @return the MessageProxy
	 */
	private MessageProxy applyHeader(String headerName, MessageProxy proxy,
			String propertyValue) {
		if (headerName.equalsIgnoreCase(lookupStrings[0])) {
			proxy.setRecipient(propertyValue);
		}
		if (headerName.equalsIgnoreCase(lookupStrings[4])) {
			if (!messageIDFromFilename) {
				proxy.setMessageID(propertyValue);
			}
		}
		if (headerName.equalsIgnoreCase(lookupStrings[7])) {
			proxy.setResponseTo(propertyValue);
		}

		return proxy;
	}


	/**
	 * Get the parameter option to display in the list of available message
	 * processors.
	 * 
	 * @return the parameter option to display in the list of available message
	 *         processors
	 */
	public static String getParameterOption() {
		return lookupStrings[2];
	}


	/**
	 * Get the parameter editor for the processor.
	 * 
	 * @return the parameter editor for the processor
	 */
	public static ParameterEditor getParameterEditor() {
		if (cachedParameterEditor == null) {
			cachedParameterEditor = new EmbeddedPropertiesParameterEditor();
		}
		return cachedParameterEditor;
	}


	/** Private internal class to allow the return of two values. */
	private static class PropertyAndContent {

		/** The property that was extracted. */
		private final String property;
		/** The (possibly modified) message that the property was extracted from. */
		private final byte[] content;


		/** Create a new PropertyAndContent object using the given values. */
		public PropertyAndContent(String property, byte[] content) {
			this.property = property;
			this.content = content;
		}


		public String getProperty() {
			return property;
		}


		public byte[] getContent() {
			return content;
		}

	}

}
