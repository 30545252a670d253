/*
 * Holds the settings for one named update message: who receives it, its application type, which
 * processor handles it and with what parameters, the directories used for processing and
 * deprocessing and their error counterparts, and four on/off features. The name is checked and
 * fixed in the constructor; every other field is set and read through plain accessors. The class
 * is Serializable, so instances can be written out and read back with their field values.
 */
package nz.co.aldazo.hms2.client.update;

import java.io.Serializable;

import nz.co.aldazo.hms2.Parameters;

public class UpdateMessageSpec implements Serializable {
	/**
	 * The fixed serialVersionUID keeps streams written earlier readable after compatible field
	 * changes, but removing or retyping a field can still break reading them.
	 */
	private static final long serialVersionUID = -4135305353103129307L;
	private String name;
	private String recipient;
	private String applicationType;
	private String messageProcessor;
	private String[] processorParameters;
	private String processDirectory;
	private String processErrorDirectory;
	private String deprocessDirectory;
	private String deprocessErrorDirectory;
	/**
	 * All four flags start true, so a spec built from only a name has encryption, compression,
	 * acknowledgement and prefix on until a setter turns them off.
	 */
	private boolean encryptionEnabled = true;
	private boolean compressionEnabled = true;
	private boolean acknowledgementEnabled = true;
	private boolean prefixEnabled = true;
	
	/**
	 * The name is checked before it is stored and has no setter, so it cannot change later;
	 * nameEmptyMessage is ready here because the static block runs before any instance is built.
	 */
	public UpdateMessageSpec(String name) {
		Parameters.checkEmptyString(name, nameEmptyMessage);
		
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}
	
	public String getRecipient() {
		return recipient;
	}
	
	public void setApplicationType(String applicationType) {
		this.applicationType = applicationType;
	}
	
	public String getApplicationType() {
		return applicationType;
	}
	
	public void setMessageProcessor(String messageProcessor) {
		this.messageProcessor = messageProcessor;
	}
	
	public String getMessageProcessor() {
		return messageProcessor;
	}
	
	/**
	 * The array is stored as the same reference, so later changes the caller makes to it show up
	 * in this spec.
	 */
	public void setProcessorParameters(String[] processorParameters) {
		this.processorParameters = processorParameters;
	}
	
	/**
	 * The stored array itself is returned, so a caller that edits it changes this spec's
	 * parameters.
	 */
	public String[] getProcessorParameters() {
		return processorParameters;
	}
	
	public void setProcessDirectory(String processDirectory) {
		this.processDirectory = processDirectory;
	}
	
	public String getProcessDirectory() {
		return processDirectory;
	}
	
	public void setProcessErrorDirectory(String processErrorDirectory) {
		this.processErrorDirectory = processErrorDirectory;
	}
	
	public String getProcessErrorDirectory() {
		return processErrorDirectory;
	}
	
	public void setDeprocessDirectory(String deprocessDirectory) {
		this.deprocessDirectory = deprocessDirectory;
	}
	
	public String getDeprocessDirectory() {
		return deprocessDirectory;
	}
	
	public void setDeprocessErrorDirectory(String deprocessErrorDirectory) {
		this.deprocessErrorDirectory = deprocessErrorDirectory;
	}
	
	public String getDeprocessErrorDirectory() {
		return deprocessErrorDirectory;
	}
	
	public void setEncryptionEnabled(boolean encryptionEnabled) {
		this.encryptionEnabled = encryptionEnabled;
	}
	
	public boolean isEncryptionEnabled() {
		return encryptionEnabled;
	}
	
	public void setCompressionEnabled(boolean compressionEnabled) {
		this.compressionEnabled = compressionEnabled;
	}
	
	public boolean isCompressionEnabled() {
		return compressionEnabled;
	}
	
	public void setAcknowledgementEnabled(boolean acknowledgementEnabled) {
		this.acknowledgementEnabled = acknowledgementEnabled;
	}
	
	public boolean isAcknowledgementEnabled() {
		return acknowledgementEnabled;
	}
	
	public void setPrefixEnabled(boolean prefixEnabled) {
		this.prefixEnabled = prefixEnabled;
	}
	
	public boolean isPrefixEnabled() {
		return prefixEnabled;
	}
	
	// Text is stored encoded, each character XOR-ed with a 7-value mask
	private static final String nameEmptyMessage;
	
	static {
		char[] chars = "".toCharArray();
		
		int index = 0;
		do {
			int mask;
			switch (index % 7) {
				case 0:
					mask = 78;
					break;
				case 1:
					mask = 120;
					break;
				case 2:
					mask = 3;
					break;
				case 3:
					mask = 75;
					break;
				case 4:
					mask = 12;
					break;
				case 5:
					mask = 9;
					break;
				default:
					mask = 111;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
			index++;
		} while (index < chars.length);
		
		// intern() makes the decoded text share the pooled instance of any equal string.
		nameEmptyMessage = new String(chars).intern();
	}
}
