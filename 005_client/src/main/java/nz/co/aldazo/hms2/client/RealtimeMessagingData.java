package nz.co.aldazo.hms2.client;

/**
 * A simple class used for passing realtime messaging data around the system. The properties
 * can be get and set.
 */
public class RealtimeMessagingData {
	private String sender;
	private String recipient;		
	private String applicationType;
	private String filename;
	private byte[] content;
	private long timeout;

	// Allows the setting of the name of the sender
	public void setSender(String sender) {
		this.sender = sender;
	}

	// Gets the sender
	public String getSender() {
		return sender;
	}

	// Allows the setting of the name of the recipient
	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	// Gets the recipient
	public String getRecipient() {
		return recipient;
	}
	
	// Allows the setting of the application type
	public void setApplicationType(String applicationType) {
		this.applicationType = applicationType;
	}

	// Gets the application type
	public String getApplicationType() {
		return applicationType;
	}

	// Allow the setting of the filename
	public void setFilename(String filename) {
		this.filename = filename;
	}

	// Gets the filename
	public String getFilename() {
		return filename;
	}

	// Allows the setting of the content itself
	public void setContent(byte[] content) {
		this.content = content;
	}

	// Gets the content itself
	public byte[] getContent() {
		return content;
	}

	// Allow the setting of the timeout
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	// Gets the timeout
	public long getTimeout() {
		return timeout;
	}
}
