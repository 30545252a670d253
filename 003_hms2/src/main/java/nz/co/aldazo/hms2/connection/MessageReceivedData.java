package nz.co.aldazo.hms2.connection;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.exception.HMSException;

/**
 * Class to store information about a Message Received.
 */
public class MessageReceivedData {

	private String service;
	private String filename;
	private String sender;

	private String sendingApplication;
	private String recipient;
	private String recipientAlias;
	private int size;
	private int uncompressedSize;
	private String messageType;
	private String messageID;

	private String otherInfo;
	private String responseID;
	private String sessionID;
	private String receivedSessionID;
	private String dotNet;

	static final long serialVersionUID = -6_913_415_673_821_132_478L;

	public static final String DOTNET_JMS = ""; //$NON-NLS-1$

	public static final String DOTNET_LARGE_FILE = ""; //$NON-NLS-1$

	private static final String[] propertyKeys;

	// Decodes the property keys from two encoded strings made of length-prefixed chunks.
	static {
		String[] keys = new String[31];
		int count = 0;
		String encoded = ""; //$NON-NLS-1$
		int encodedLength = "".length(); //$NON-NLS-1$
		int chunkLength = 9;
		int position = -1;
		int key = 63;
		boolean secondPart = false;
		while (true) {
			position++;
			char[] cs = encoded.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 73;
						break;
					case 1:
						mask = 111;
						break;
					case 2:
						mask = 91;
						break;
					case 3:
						mask = 80;
						break;
					case 4:
						mask = 7;
						break;
					case 5:
						mask = 102;
						break;
					default:
						mask = 115;
						break;
				}
				cs[index] = (char) (cs[index] ^ (key ^ mask));
				index++;
			} while (index < cs.length);
			keys[count++] = new String(cs).intern();
			if ((position += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (secondPart) {
				break;
			}
			encoded = ""; //$NON-NLS-1$
			encodedLength = "".length(); //$NON-NLS-1$
			chunkLength = 16;
			position = -1;
			key = 8;
			secondPart = true;
		}
		propertyKeys = keys;
	}

	/**
	 * @return the service
	 */
	public String getService() { return service; }
	/**
	 * @param service the service to set
	 */
	public void setService(String service) {
		HMSException[] errors = Timer.getErrors();
		if (null == service) {
			this.service = ""; //$NON-NLS-1$
			if (errors == null) {
				return;
			}
		}
		this.service = service;
	}

	/**
	 * @return the filename
	 */
	public String getFilename() { return filename; }
	/**
	 * @param filename the filename to set
	 */
	public void setFilename(String filename) {
		HMSException[] errors = Timer.getErrors();
		if (null == filename) {
			this.filename = ""; //$NON-NLS-1$
			if (errors == null) {
				return;
			}
		}
		this.filename = filename;
	}

	/**
	 * @return the sender
	 */
	public String getSender() { return sender; }
	/**
	 * @param sender the sender to set
	 */
	public void setSender(String sender) {
		HMSException[] errors = Timer.getErrors();
		if (null == sender) {
			this.sender = ""; //$NON-NLS-1$
			if (errors == null) {
				return;
			}
		}
		this.sender = sender;
	}

	/**
	 * @return the sendingApplication
	 */
	public String getSendingApplication() { return sendingApplication; }
	/**
	 * @param sendingApplication the sendingApplication to set
	 */
	public void setSendingApplication(String sendingApplication) {
		HMSException[] errors = Timer.getErrors();
		if (null == sendingApplication) {
			this.sendingApplication = ""; //$NON-NLS-1$
			if (errors == null) {
				return;
			}
		}
		this.sendingApplication = sendingApplication;
	}

	/**
	 * @return the recipientAlias
	 */
	public String getRecipientAlias() { return recipientAlias; }
	/**
	 * @param recipientAlias the recipientAlias to set
	 */
	public void setRecipientAlias(String recipientAlias) {
		HMSException[] errors = Timer.getErrors();
		if (null == recipientAlias) {
			this.recipientAlias = ""; //$NON-NLS-1$
			if (errors == null) {
				return;
			}
		}
		this.recipientAlias = recipientAlias;
	}

	/**
	 * @return the recipient
	 */
	public String getRecipient() { return recipient; }
	/**
	 * @param recipient the recipient to set
	 */
	public void setRecipient(String recipient) {
		HMSException[] errors = Timer.getErrors();
		if (null == recipient) {
			this.recipient = ""; //$NON-NLS-1$
			if (errors == null) {
				return;
			}
		}
		this.recipient = recipient;
	}

	/**
	 * @return the size
	 */
	public int getSize() { return size; }
	/**
	 * @param size the size to set
	 */
	public void setSize(int size) {
		HMSException[] errors = Timer.getErrors();
		if (size < 0) {
			this.size = 0;
			if (errors == null) {
				return;
			}
		}
		this.size = size;
	}

	/**
	 * @return the uncompressedSize
	 */
	public int getUncompressedSize() { return uncompressedSize; }
	/**
	 * @param uncompressedSize the uncompressedSize to set
	 */
	public void setUncompressedSize(int uncompressedSize) {
		HMSException[] errors = Timer.getErrors();
		if (uncompressedSize < 0) {
			this.uncompressedSize = 0;
			if (errors == null) {
				return;
			}
		}
		this.uncompressedSize = uncompressedSize;
	}

	/**
	 * @return the messageType
	 */
	public String getMessageType() { return messageType; }
	/**
	 * @param messageType the messageType to set
	 */
	public void setMessageType(String messageType) {
		HMSException[] errors = Timer.getErrors();
		if (null == messageType) {
			this.messageType = ""; //$NON-NLS-1$
			if (errors == null) {
				return;
			}
		}
		this.messageType = messageType;
	}

	/**
	 * @return the messageID
	 */
	public String getMessageID() { return messageID; }
	/**
	 * @param messageID the messageID to set
	 */
	public void setMessageID(String messageID) {
		HMSException[] errors = Timer.getErrors();
		if (null == messageID) {
			this.messageID = ""; //$NON-NLS-1$
			if (errors == null) {
				return;
			}
		}
		this.messageID = messageID;
	}

	/**
	 * @return the sessionID
	 */
	public String getSessionID() { return sessionID; }
	/**
	 * @param sessionID the sessionID to set
	 */
	public void setSessionID(String sessionID) {
		HMSException[] errors = Timer.getErrors();
		if (null == sessionID) {
			this.sessionID = ""; //$NON-NLS-1$
			if (errors == null) {
				return;
			}
		}
		this.sessionID = sessionID;
	}

	/**
	 * @return the receivedSessionID
	 */
	public String getReceivedSessionID() {
		if (null == receivedSessionID) {
			receivedSessionID = ""; //$NON-NLS-1$
		}
		return receivedSessionID;
	}
	/**
	 * @param receivedSessionID the receivedSessionID to set
	 */
	public void setReceivedSessionID(String receivedSessionID) {
		HMSException[] errors = Timer.getErrors();
		if (null == receivedSessionID) {
			this.receivedSessionID = ""; //$NON-NLS-1$
			if (errors == null) {
				return;
			}
		}
		this.receivedSessionID = receivedSessionID;
	}

	/**
	 * Return the additional information if any exists.
	 *
	 * @return the otherInfo
	 */
	public String getOtherInfo() { return otherInfo; }
	/**
	 * Set the additional information if required.
	 *
	 * @param otherInfo the otherInfo to set
	 */
	public void setOtherInfo(String otherInfo) {
		HMSException[] errors = Timer.getErrors();
		if (null == otherInfo) {
			this.otherInfo = ""; //$NON-NLS-1$
			if (errors == null) {
				return;
			}
		}
		this.otherInfo = otherInfo;
	}

	/**
	 * @return the responseID
	 */
	public String getResponseID() { return responseID; }
	/**
	 * @param responseID the responseID to set
	 */
	public void setResponseID(String responseID) {
		HMSException[] errors = Timer.getErrors();
		if (null == responseID) {
			this.responseID = ""; //$NON-NLS-1$
			if (errors == null) {
				return;
			}
		}
		this.responseID = responseID;
	}

	/**
	 * @return the dotNet
	 */
	public String getDotNet() {
		if (null == dotNet) {
			return ""; //$NON-NLS-1$
		} else {
			return dotNet;
		}
	}

	/**
	 * @param dotNet the dotNet to set
	 */
	public void setDotNet(String dotNet) {
		this.dotNet = dotNet;
	}

	/**
	 * Returns a content string for this message received data,
	 * in the form read by {@link #setContent(String)}.
	 *
	 * @return the content of this object
	 */
	public String getContent() {
		return new StringBuilder()

		.append(MessageReceivedData.propertyKeys[18])
		.append(service)

		.append(MessageReceivedData.propertyKeys[3])
		.append(filename)

		.append(MessageReceivedData.propertyKeys[24])
		.append(sender)

		.append(MessageReceivedData.propertyKeys[22])
		.append(sendingApplication)

		.append(MessageReceivedData.propertyKeys[25])
		.append(recipient)

		.append(MessageReceivedData.propertyKeys[29])
		.append(recipientAlias)

		.append(MessageReceivedData.propertyKeys[17])
		.append(size)

		.append(MessageReceivedData.propertyKeys[9])
		.append(uncompressedSize)

		.append(MessageReceivedData.propertyKeys[8])
		.append(messageType)

		.append(MessageReceivedData.propertyKeys[27])
		.append(messageID)

		.append(MessageReceivedData.propertyKeys[2])
		.append(otherInfo)

		.append(MessageReceivedData.propertyKeys[7])
		.append(responseID)

		.append(MessageReceivedData.propertyKeys[6])
		.append(sessionID)

		.append(MessageReceivedData.propertyKeys[28])
		.append(receivedSessionID)

		.append(MessageReceivedData.propertyKeys[10])
		.append(getDotNet())

		.toString();
	}

	/**
	 * Sets the contents of this object from a properties formatted string.
	 *
	 * @param content the contents to set
	 * @throws IOException if the content cannot be read
	 */
	public void setContent(String content)
			throws IOException {
		Parameters.checkNullPointer(
				content, String.class, MessageReceivedData.propertyKeys[14]);

		Properties content0 = new Properties();
		content0.load(new StringReader(content));

		service = content0.getProperty(MessageReceivedData.propertyKeys[4]);
		filename = content0.getProperty(MessageReceivedData.propertyKeys[15]);
		sender = content0.getProperty(MessageReceivedData.propertyKeys[21]);
		sendingApplication = content0.getProperty
				(MessageReceivedData.propertyKeys[1]);
		recipient = content0.getProperty(MessageReceivedData.propertyKeys[0]);
		recipientAlias = content0.getProperty
				(MessageReceivedData.propertyKeys[26]);
		size = Integer.parseInt
				(content0.getProperty(MessageReceivedData.propertyKeys[5]));
		uncompressedSize = Integer.parseInt
				(content0.getProperty(MessageReceivedData.propertyKeys[16]));
		messageType = content0.getProperty(MessageReceivedData.propertyKeys[30]);
		messageID = content0.getProperty(MessageReceivedData.propertyKeys[19]);
		otherInfo = content0.getProperty(MessageReceivedData.propertyKeys[23]);
		responseID = content0.getProperty
				(MessageReceivedData.propertyKeys[12]);
		sessionID = content0.getProperty(MessageReceivedData.propertyKeys[20]);
		receivedSessionID = content0.getProperty
				(MessageReceivedData.propertyKeys[13]);
		dotNet = content0.getProperty(MessageReceivedData.propertyKeys[11]);
	}

}
