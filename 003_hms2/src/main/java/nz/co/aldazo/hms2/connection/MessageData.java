package nz.co.aldazo.hms2.connection;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Properties;

import nz.co.aldazo.hms2.Parameters;

public class MessageData
{
	private String service;
	private String filename;
	private String sender;
	private String sendingApplication;
	private String recipient;
	private String recipientAlias;
	/** The size of the compressed data */
	private int size;
	/** The size of the uncompressed data */
	private int uncompressedSize;
	private String messageType;
	private String messageID;
	private String otherInfo;
	private String responseID;
	private String sessionID;
	private String dotNet;
	private boolean gatewayRouted;
	public static final String DOTNET_JMS = "";
	public static final String DOTNET_LARGE_FILE = "";
	
	public void setService(String service)
	{
		if (service == null)
			this.service = "";
		else
			this.service = service;
	}
	
	public String getService()
	{
		return service;
	}
	
	public void setFilename(String filename)
	{
		if (filename == null)
			this.filename = "";
		else
			this.filename = filename;
	}
	
	public String getFilename()
	{
		return this.filename;
	}
	
	public void setSender(String sender)
	{
		if (sender == null)
			this.sender = "";
		else
			this.sender = sender;
	}
	
	public String getSender()
	{
		return this.sender;
	}

	public void setRecipient(String recipient)
	{
		if (recipient == null)
			this.recipient = "";
		else
			this.recipient = recipient;
	}
	
	public String getRecipient()
	{
		return recipient;
	}
	
	public void setSize(int size)
	{
		if (size < 0)
			this.size = 0;
		else
			this.size = size;
	}
	
	public int getSize()
	{
		return size;
	}

	public void setUncompressedSize(int sizeBytes)
	{
		if (sizeBytes < 0)
			this.uncompressedSize = 0;
		else
			this.uncompressedSize = sizeBytes;
	}
	
	public int getUncompressedSize()
	{
		return uncompressedSize;
	}
	
	public void setMessageType(String messageType)
	{
		if (messageType == null)
			this.messageType = "";
		else
			this.messageType = messageType;
	}
	
	public String getMessageType()
	{
		return messageType;
	}
	
	public void setMessageID(String messageID)
	{
		if (messageID == null)
			this.messageID = "";
		else
			this.messageID = messageID;
	}
	
	public void setSendingApplication(String sendingApplication)
	{
		if (sendingApplication == null)
			this.sendingApplication = "";
		else
			this.sendingApplication = sendingApplication;
	}
	
	public String getSendingApplication()
	{
		return sendingApplication;
	}
	
	public void setRecipientAlias(String recipientAlias)
	{
		if (recipientAlias == null)
			this.recipientAlias = "";
		else
			this.recipientAlias = recipientAlias;
	}
	
	public String getRecipientAlias()
	{
		return recipientAlias;
	}
	
	public String getMessageID()
	{
		return messageID;
	}
	
	public void setSessionID(String sessionID)
	{
		if (sessionID == null)
			this.sessionID = "";
		else
			this.sessionID = sessionID;
	}
	
	public String getSessionID()
	{
		return sessionID;
	}
	
	public void setOtherInfo(String otherInfo)
	{
		if (otherInfo == null)
			this.otherInfo = "";
		else
			this.otherInfo = otherInfo;
	}
	
	public String getOtherInfo()
	{
		return otherInfo;
	}

	public void setResponseID(String responseID)
	{
		if (responseID == null)
			this.responseID = "";
		else
			this.responseID = responseID;
	}
	
	public String getResponseID()
	{
		return this.responseID;
	}
	
	public String getDotNet()
	{
		if (dotNet == null)
			return "";
		else
			return this.dotNet;
	}
	
	public void setDotNet(String dotNet)
	{
		this.dotNet = dotNet;
	}

	public boolean isGatewayRouted()
	{
		return gatewayRouted;
	}

	public void setGatewayRouted(boolean gatewayRouted)
	{
		this.gatewayRouted = gatewayRouted;
	}

	public String getEncodedContent() throws UnsupportedEncodingException
	{
		try
		{
			return URLEncoder.encode(fieldKeys[2] + service 
					+ fieldKeys[14] + filename 
					+ fieldKeys[12] + sender 
					+ fieldKeys[0] + sendingApplication
					+ fieldKeys[24] + recipient
					+ fieldKeys[10] + recipientAlias
					+ fieldKeys[26] + size
					+ fieldKeys[21] + uncompressedSize
					+ fieldKeys[31] + messageType
					+ fieldKeys[32] + messageID
					+ fieldKeys[3] + otherInfo
					+ fieldKeys[25] + responseID
					+ fieldKeys[30] + sessionID
					+ fieldKeys[28] + (gatewayRouted ? fieldKeys[22] : fieldKeys[29])
					+ fieldKeys[16] + getDotNet(), fieldKeys[33]);
		}
		catch (UnsupportedEncodingException e)
		{
			throw keepEncodingException(e);
		}
	}
	
	public void setEncodedContent(String encodedContent) throws IOException, UnsupportedEncodingException
	{
	    Parameters.checkNullPointer(encodedContent, String.class, fieldKeys[6]);
	    String content = URLDecoder.decode(encodedContent, fieldKeys[18]);
	    Properties properties = new Properties();
	    properties.load(new StringReader(content));
	    service = properties.getProperty(fieldKeys[19]);
	    filename = properties.getProperty(fieldKeys[1]);
	    sender = properties.getProperty(fieldKeys[11]);
	    sendingApplication = properties.getProperty(fieldKeys[4]);
	    recipient = properties.getProperty(fieldKeys[7]);
	    recipientAlias = properties.getProperty(fieldKeys[5]);
	    size = Integer.parseInt(properties.getProperty(fieldKeys[17]));
	    uncompressedSize = Integer.parseInt(properties.getProperty(fieldKeys[20]));
	    messageType = properties.getProperty(fieldKeys[15]);
	    messageID = properties.getProperty(fieldKeys[13]);
	    otherInfo = properties.getProperty(fieldKeys[8]);
	    responseID = properties.getProperty(fieldKeys[9]);
	    sessionID = properties.getProperty(fieldKeys[23]);
	    gatewayRouted = Boolean.valueOf(properties.getProperty(fieldKeys[34]));
	    dotNet = properties.getProperty(fieldKeys[27]);
	}

	private static UnsupportedEncodingException keepEncodingException(UnsupportedEncodingException e)
	{
		return e;
	}
	
	private static final String[] fieldKeys;

	static
	{
		// The strings are stored as length-prefixed segments, each masked with a key and a rotating table.
		String[] decoded = new String[35];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char segmentLength = '\u0014';
		int position = -1;
		int key = 36;
		boolean lastPart = false;
		while (true)
		{
			position++;
			char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
			int index = 0;
			do
			{
				int mask;
				switch (index % 7)
				{
					case 0:
						mask = 120;
						break;
					case 1:
						mask = 22;
						break;
					case 2:
						mask = 29;
						break;
					case 3:
						mask = 103;
						break;
					case 4:
						mask = 13;
						break;
					case 5:
						mask = 76;
						break;
					default:
						mask = 62;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			}
			while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((position += segmentLength) < encodedLength)
			{
				segmentLength = encoded.charAt(position);
				continue;
			}
			if (lastPart)
				break;
			encoded = "";
			encodedLength = "".length();
			segmentLength = '\u0005';
			position = -1;
			key = 38;
			lastPart = true;
		}
		fieldKeys = decoded;
	}
}
